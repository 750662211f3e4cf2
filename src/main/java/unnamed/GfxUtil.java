/*
 * Static drawing and resource helpers that reset the clip to a 240 by 320 area: framed boxes and
 * panels, outlined text, digits and frames cut from image strips, a table-based square root,
 * random ints and resource loading. The strip helpers place the whole image so that the wanted
 * cell lands on the target point, clip to that one cell, and then restore the clip for later
 * drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
	private static Random random = new Random();

    // curve[i] is 16 * sqrt(i), rounded down
    public static final int[] curve = new int[] {
    	0,16,22,27,32,35,39,42,45,48,50,53,55,57,59,61,64,65,67,69,71,73,75,76,
    	78,80,81,83,84,86,87,89,90,91,93,94,96,97,98,99,101,102,103,104,106,
    	107,108,109,110,112,113,114,115,116,117,118,119,120,121,122,123,124,
    	125,126,128,128,129,130,131,132,133,134,135,136,137,138,139,140,141,
    	142,143,144,144,145,146,147,148,149,150,150,151,152,153,154,155,155,
    	156,157,158,159,160,160,161,162,163,163,164,165,166,167,167,168,169,
    	170,170,171,172,173,173,174,175,176,176,177,178,178,179,180,181,181,
    	182,183,183,184,185,185,186,187,187,188,189,189,190,191,192,192,193,
    	193,194,195,195,196,197,197,198,199,199,200,201,201,202,203,203,204,
    	204,205,206,206,207,208,208,209,209,210,211,211,212,212,213,214,214,
    	215,215,216,217,217,218,218,219,219,220,221,221,222,222,223,224,224,
    	225,225,226,226,227,227,228,229,229,230,230,231,231,232,232,233,234,
    	234,235,235,236,236,237,237,238,238,239,240,240,241,241,242,242,243,
    	243,244,244,245,245,246,246,247,247,248,248,249,249,250,250,251,251,
    	252,252,253,253,254,254,255
    };

    /**
     * Absolute resource paths of MIDI tracks.
     */
    public static final String[] musicFiles = new String[] {
    	"/battle.mid",
    	"/boss.mid",
    	"/cover.mid",
    	"/fight.mid",
    	"/jq2.mid",
    	"/now.mid",
    	"/temple.mid",
    	"/town.mid",
    	"/undergroud.mid"
    };

    private GfxUtil() {
    }

    private static void log(String msg) {
        System.out.println(msg);
    }

    public static void logError(Exception ex, String context) {
        System.out.println(context + ": " + ex);
    }

    public static DataInputStream openStream(String name) {
        GfxUtil.log("openStream " + name);
        // String's class is used only to reach getResourceAsStream; a name that starts with a
        // slash is resolved from the resource root.
        return new DataInputStream("QN".getClass().getResourceAsStream(name));
    }

    public static Image loadImage(String path) {
        // Any failure, such as a missing file, gives null, so callers must check the result.
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
        }
        return null;
    }

	public static int randomInt(int min, int max) {
		// The >>> 1 clears the sign bit, so the remainder is never negative and the result covers
		// min..max inclusive. For 1 and 6, the value mod 6 is 0..5, and adding 1 gives 1..6. max
		// must be at least min, because a range of zero would divide by zero.
		return ((random.nextInt() >>> 1) % (max + 1 - min)) + min;
	}

	// integer square root, approximated through the curve table
	public static int lookupCurve(int idx) {
        // Each branch shifts idx right by an even amount 2k to bring it into 64..255 (0..255 for
        // the smallest inputs), then shifts the table value by k - 4 to undo both the 2k shift and
        // the table's factor of 16. Example: 65536 takes curve[65536 >> 10] = curve[64] = 128 and
        // shifts it left by 1 to get 256. Negative input returns -1.
        if (idx >= 0x10000) {
            if (idx >= 0x1000000) {
                if (idx >= 0x10000000) {
                    if (idx >= 0x40000000) {
                        return curve[idx >> 24] << 8;
                    }
                    return curve[idx >> 22] << 7;
                }
                if (idx >= 0x4000000) {
                    return curve[idx >> 20] << 6;
                }
                return curve[idx >> 18] << 5;
            }
            if (idx >= 0x100000) {
                if (idx >= 0x400000) {
                    return curve[idx >> 16] << 4;
                }
                return curve[idx >> 14] << 3;
            }
            if (idx >= 0x40000) {
                return curve[idx >> 12] << 2;
            }
            return curve[idx >> 10] << 1;
        }
        if (idx >= 0x100) {
            if (idx >= 0x1000) {
                if (idx >= 0x4000) {
                    return curve[idx >> 8];
                }
                return curve[idx >> 6] >> 1;
            }
            if (idx >= 0x400) {
                return curve[idx >> 4] >> 2;
            }
            return curve[idx >> 2] >> 3;
        }
        if (idx >= 0) {
            return curve[idx] >> 4;
        }
        return -1;
    }

    public static void drawFramedBox(Graphics g, int x, int y, int w, int h) {
        // Blue outline, a white fill inset by one pixel, then two light blue rings just inside the
        // outline.
        g.setColor(0x50A1FC);
        g.drawRoundRect(x, y, w, h, 4, 4);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
        g.setColor(0xC6DEFF);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
        g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 4, 4);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        // The text is stamped in the outline colour at all eight one-pixel neighbours, then once
        // in the fill colour on top.
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);                
        g.drawString(text, x - 1, y - 1, anchor);                
        g.drawString(text, x - 1, y, anchor);                
        g.drawString(text, x - 1, y + 1, anchor);                
        g.drawString(text, x, y + 1, anchor); 
        g.drawString(text, x + 1, y + 1, anchor);                
        g.drawString(text, x + 1, y, anchor);               
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    public static void drawNumber(Graphics g, int x, int y, int anchor, Image img, String text) {
        drawDigits(g, x, y, anchor, img, text, 10);
    }

    private static void drawDigits(Graphics g, int x, int y, int anchor, Image img, String text, int maxCount) {
        // The strip is split into maxCount equal cells, one per digit from 0 to 9. Anchor bit 8
        // (RIGHT) moves x left by the width of the whole string, and bit 32 (BOTTOM) moves y up by
        // one cell, so each digit is then drawn top-left.
        int cellW = img.getWidth() / maxCount;
        int cellH = img.getHeight();
        if (((anchor & 8) >> 3) == 1) {
            x -= cellW * text.length();
        }
        if (((anchor & 32) >> 5) == 1) {
            y -= cellH;
        }
        for (int i = 0; i < text.length(); i++) {
            int digit = 0;
            try {
                // A character that is not a digit keeps the value 0 and draws the zero glyph.
                digit = Integer.parseInt(text.substring(i, i + 1));
            } catch (Exception ex) {
            }
            drawDigit(g, x + i * cellW, y, 20, img, digit, cellW, cellH);
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void drawDigit(Graphics g, int x, int y, int anchor, Image img, int digit, int cellW, int cellH) {
        // Shifting the image left by digit cells puts the glyph at x: digit 3 with 8 px cells and
        // x at 100 draws the image at 76 and clips to 100..107. drawDigits always passes 20, for
        // which neither shift test equals 1.
        int drawX = x - digit * cellW;
        int drawY = y;
        if ((anchor >> 3) == 1) {
            drawX -= cellW;
        }
        if ((anchor >> 5) == 1) {
            drawY -= cellH;
        }
        g.setClip(drawX + digit * cellW, drawY, cellW, cellH);
        g.drawImage(img, drawX, drawY, 20);
    }

    public static void drawFrame(Graphics g, int x, int y, int anchor, Image img, int frame, int frames, int axis) {
        int cellW;
        int cellH;
        int drawX;
        int drawY;
        if (axis == 0) {
            // Axis 0 cuts the image into columns and counts frames from the left; any other axis
            // cuts it into rows counted from the top. Example: a 64 px wide strip of 4 frames
            // gives 16 px cells, so frame 2 is drawn at x - 32 and clipped to x..x+15.
            cellW = img.getWidth() / frames;
            cellH = img.getHeight();
            drawX = x - frame * cellW;
            drawY = y;
        } else {
            cellW = img.getWidth();
            cellH = img.getHeight() / frames;
            drawX = x;
            drawY = y - frame * cellH;
        }
        if (((anchor & 8) >> 3) == 1) {
            drawX -= cellW;
        }
        if (((anchor & 32) >> 5) == 1) {
            drawY -= cellH;
        }
        if (axis == 0) {
            g.setClip(drawX + frame * cellW, drawY, cellW, cellH);
            g.drawImage(img, drawX, drawY, 20);
        } else {
            g.setClip(drawX, drawY + frame * cellH, cellW, cellH);
            g.drawImage(img, drawX, drawY, 20);
        }
        g.setClip(0, 0, 240, 320);
    }

    public static void drawSlashes(Graphics g, int x, int y, boolean down, int color) {
        for (int i = 0; i < 4; i++) {
            g.setColor(color);
            g.drawLine(x - i, y + (down ? i : -i), x + i, y + (down ? i : -i));
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x8D7261);
        // The fill is one pixel larger than w by h because drawRoundRect covers w + 1 by h + 1
        // pixels, so the fill reaches under the outline.
        g.fillRoundRect(x, y, w + 1, h + 1, 10, 10);
        g.setColor(0xFFD28C);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
    }

    public static void drawColoredPanel(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
        g.setColor(fillColor);
        g.fillRoundRect(x, y, w + 1, h + 1, 10, 10);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(fillColor);
        // The inner ring reuses the fill colour, which leaves the border a single ring.
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
    }

    public static void drawClipped(Renderer r, Image img, int srcX, int srcY, int srcW, int srcH, int transform,
            int destX, int destY, int anchor) {
        // A negative source origin is trimmed: the destination moves by the amount cut and the
        // size shrinks by the same amount. Example: srcX -3, srcW 10 and destX 50 become 0, 7 and
        // 53. Only the left and top edges are trimmed.
        if (srcX < 0) {
            destX -= srcX;
            srcW += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            destY -= srcY;
            srcH += srcY;
            srcY = 0;
        }
        r.draw(img, srcX, srcY, srcW, srcH, transform, destX, destY, anchor);
    }

}
