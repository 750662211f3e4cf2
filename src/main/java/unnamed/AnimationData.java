/*
 * Loads a packed binary animation set, then draws and steps through its frames. load fills
 * parallel tables from one stream: part rectangles (an image index and a source area), frames
 * built from positioned parts, and animations as sequences of frame index and duration pairs.
 * advance moves a caller-owned int[4] cursor through one animation and refreshes its frame index
 * through getFrameIndex; the caller passes that index to draw. load must run before any other
 * method, because every table starts as null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AnimationData
{

    private String[] strings;
    /**
     * Five shorts per part: an index into the images array given to draw, then source x, y, width
     * and height.
     */
    private short[] partRects;
    /**
     * Four shorts per part placement: a flag byte, an index into partRects counted in whole parts,
     * an x offset and a y offset.
     */
    private short[][] frameParts;
    /**
     * Per animation, pairs of frame index and duration, where the duration is measured in advance
     * calls.
     */
    private short[][] frameTimings;
    /**
     * Four values per frame, left at zero when the frame's flag byte says none are stored.
     */
    private short[][] minOffsets;
    private short[][] maxOffsets;
    /**
     * Number of steps in each animation, which is half the length of its timings array.
     */
    private byte[] frameCounts;
    /**
     * Five bytes per animation: a nibble from the packed byte, then four optional values that stay
     * zero when they are absent.
     */
    private byte[] extraFlags;

    public final void load(String path)
        throws IOException
    {
        DataInputStream data = new DataInputStream(GameCanvas.getResource(path.getClass(), path));
        // In the header, each *Enc value picks the width of later values through readValue (0 is a
        // byte, 1 a short, anything else an int), while the counts are read as unsigned bytes or
        // shorts.
        int stringCount = readValue(data, 0, true);
        int partRectEnc = readValue(data, 0, true);
        int partRectCount = readValue(data, 1, true);
        int minOffsetEnc = readValue(data, 0, true);
        int frameCount = readValue(data, 1, true);
        int framePartEnc = readValue(data, 0, true);
        int timingEnc = readValue(data, 0, true);
        int animCount = readValue(data, 1, true);
        int extraEnc = readValue(data, 0, true);
        strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++)
        {
            strings[i] = data.readUTF();
        }

        partRects = new short[partRectCount * 5];
        for (int i = 0; i < partRectCount * 5; i++)
        {
            partRects[i] = (short)readValue(data, partRectEnc, true);
        }

        frameParts = new short[frameCount][];
        minOffsets = new short[frameCount][];
        maxOffsets = new short[frameCount][];
        for (int i = 0; i < frameCount; i++)
        {
            // A nonzero high nibble of this flag byte means four min values follow, and a nonzero
            // low nibble means four max values follow; both lists use minOffsetEnc.
            int minMaxFlags = readValue(data, 0, false);
            minOffsets[i] = new short[4];
            maxOffsets[i] = new short[4];
            if ((minMaxFlags >> 4 & 0xff) > 0)
            {
                for (int j = 0; j < 4; j++)
                {
                    minOffsets[i][j] = (short)readValue(data, minOffsetEnc, false);
                }

            }
            if ((minMaxFlags & 15) > 0)
            {
                for (int j = 0; j < 4; j++)
                {
                    maxOffsets[i][j] = (short)readValue(data, minOffsetEnc, false);
                }

            }
            int partCount = readValue(data, 1, true);
            frameParts[i] = new short[partCount * 4];
            for (int j = 0; j < partCount * 4; j++)
            {
                if (j % 4 == 0)
                {
                    // The first short of each part is its flag byte, read unsigned (0..255); the
                    // index and the two offsets use framePartEnc and are signed.
                    frameParts[i][j] = (short)readValue(data, 0, true);
                } else
                {
                    frameParts[i][j] = (short)readValue(data, framePartEnc, false);
                }
            }

        }

        frameTimings = new short[animCount][];
        frameCounts = new byte[animCount];
        extraFlags = new byte[animCount * 5];
        for (int i = 0; i < animCount; i++)
        {
            int c = readValue(data, 1, false);
            frameCounts[i] = (byte)c;
            frameTimings[i] = new short[c * 2];
            for (int j = 0; j < c; j++)
            {
                // The frame index uses timingEnc, while the duration is always one signed byte.
                frameTimings[i][j * 2] = (short)readValue(data, timingEnc, false);
                frameTimings[i][j * 2 + 1] = (short)readValue(data, 0, false);
            }

            // The high nibble goes straight into slot 0; a nonzero low nibble means four more
            // values follow, and otherwise slots 1..4 stay zero.
            int packedCounts = readValue(data, 0, false);
            extraFlags[i * 5 + 0] = (byte)((packedCounts & 0xf0) >> 4);
            if ((packedCounts & 0xf) != 0)
            {
                for (int j = 1; j < 5; j++)
                {
                    extraFlags[i * 5 + j] = (byte)readValue(data, extraEnc, false);
                }

            }
        }

        data.close();
        System.gc();
    }

    private static int readValue(DataInputStream data, int mode, boolean unsigned)
        throws IOException
    {
        // Mode 0 reads one byte, mode 1 a big-endian short, and any other mode a four-byte int,
        // for which unsigned is ignored. Example: the byte 0xFF reads as 255 unsigned and -1
        // signed.
        if (mode == 0)
        {
            if (unsigned)
            {
                return data.readUnsignedByte();
            }
            return data.readByte();
        }
        if (mode == 1)
        {
            if (unsigned)
            {
                return data.readUnsignedShort();
            }
            return data.readShort();
        } else
        {
            return data.readInt();
        }
    }

    public final int getFrameIndex(int animId, int frameOffset)
    {
        // Reads the even slot of the pair; the & 0xff turns a stored -1 into 255, so frame indices
        // range over 0..255.
        return frameTimings[animId][frameOffset << 1] & 0xff;
    }

    /**
     * Cursor layout: [0] current frame index, [1] animation id, [2] step in the sequence, [3]
     * ticks spent on that step. With a step duration of 3, the first two calls only count ticks,
     * and the third moves to the next step and resets the tick count.
     */
    public final boolean advance(int[] index, boolean cycle)
    {
        index[3]++;
        if (index[3] < frameTimings[index[1]][(index[2] << 1) + 1])
        {
            return false;
        }
        index[2]++;
        boolean ended = false;
        // Past the last step, cycle wraps back to step 0; otherwise the cursor stays on the last
        // step, so true is returned again each time that step's duration elapses.
        if (index[2] > frameCounts[index[1]] - 1)
        {
            if (cycle)
            {
                index[2] = 0;
            } else
            {
                index[2]--;
            }
            ended = true;
        }
        index[0] = getFrameIndex(index[1], index[2]);
        index[3] = 0;
        return ended;
    }

    public final void draw(Renderer r, Image[] images, int x, int y, int frameIndex, boolean flipX, boolean flipY)
    {
        short par[] = frameParts[frameIndex];
        int extra = 0;
        for (int i = 0; i < par.length; i += 4)
        {
            // Scales the stored part number to the start of its five-short record.
            int partIndex = par[i + 1] * 5;
            int flags = par[i] & 0xff;
            short image = partRects[partIndex];
            short drawX = partRects[partIndex + 1];
            short drawY = partRects[partIndex + 2];
            short drawW = partRects[partIndex + 3];
            short drawH = partRects[partIndex + 4];
            // A whole-sprite flip inverts each part's own flip bit (bit 0 for X, bit 1 for Y); bit
            // 2 turns on rotation.
            boolean flipPartX = flipX ^ (flags & 1) != 0;
            boolean flipPartY = flipY ^ (flags & 2) != 0;
            boolean rotate = (flags & 4) != 0;
            // Flipping the sprite mirrors the part offset around the anchor: with x at 100 and an
            // offset of 10, flipX places the part at 90.
            int px = flipX ? x - par[i + 2] : x + par[i + 2];
            int py = flipY ? y - par[i + 3] : y + par[i + 3];
            // Rotation swaps width and height to give the on-screen footprint; on a flipped axis
            // the top-left moves back by that extent, so the part ends at the mirrored point.
            short rectW = rotate ? drawH : drawW;
            short rectH = rotate ? drawW : drawH;
            int tx = px - (flipPartX ^ rotate ? rectW : 0);
            int ty = py - (flipPartY ? rectH : 0);
            int tf;
            int tt;
            if (rotate)
            {
                // The code passed is tf + tt. Without rotation, an X flip adds 2 and a Y flip adds
                // 1, so both together give 3. With rotation the base is 4, plus 1 when X is not
                // flipped and 2 when Y is flipped, so an unflipped rotated part gives 5.
                tf = (flipPartX ? 0 : 1) + (flipPartY ? 2 : 0);
                tt = 4;
            } else
            {
                tf = flipPartX ? 2 : 0;
                tt = flipPartY ? 1 : 0;
            }
            // The source rectangle is always the unrotated drawW by drawH, and the anchor passed
            // is 0.
            r.draw(images[image], drawX, drawY, drawW, drawH, tf + tt, tx, ty, 0);
        }

    }

}
