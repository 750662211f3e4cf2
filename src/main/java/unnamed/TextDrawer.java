/*
 * Wraps one Graphics in a single shared instance to draw strings, measuring each with the current
 * font before the clip test.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextDrawer {

	private Graphics graphics = null;

	private static TextDrawer instance = null;

	private TextDrawer(Graphics g) {
		this.graphics = g;
	}

	/**
	 * Only the first call's Graphics is kept. Later calls return the same instance and ignore
	 * their argument.
	 */
	public static TextDrawer getInstance(Graphics g) {
		if (instance == null) {
			instance = new TextDrawer(g);
		}

		return instance;
	}

	public final void drawTextIfVisible(String s, int x, int y, int anchor) {
		Font f = graphics.getFont();
		int w = f.stringWidth(s);
		int h = f.getHeight();

		if (isInClip(x, y, w, h, anchor)) {
			graphics.drawString(s, x, y, anchor);
		}
	}

	// The clip bounds are read, but every text is treated as visible.
	private boolean isInClip(int textX, int textY, int textWidth, int textHeight, int anchor) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		return true;
	}

}
