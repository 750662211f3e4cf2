/*
 * Axis-aligned rectangle in tile coordinates that carries trigger flags and four int parameters,
 * with overlap and containment tests and an outline drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileRect
{

    public int tileX;
    public int tileY;
    public int width;
    public int height;
    public boolean triggered;
    public boolean repeatable;
    public boolean playerInside;
    public int params[];
    public int triggerType;
    public static int counter = 0;

    public TileRect()
    {
        params = new int[4];
    }

    public final boolean overlapsRect(int x, int y, int w, int h)
    {
        // Edges are half-open, so rectangles that only touch do not overlap: a rectangle at tileX
        // 2 with width 3 covers tiles 2..4 and misses one that starts at x 5.
        if (tileX + width <= x || tileY + height <= y || tileX >= x + w || tileY >= y + h)
            return false;
        else
            return true;
    }

    public final boolean containsTile(int tx, int ty)
    {
        if (tx < tileX || tx >= tileX + width || ty < tileY || ty >= tileY + height)
            return false;
        else
            return true;
    }

    public final void drawOutline(Graphics g)
    {
        g.setColor(255, 0, 0);
        // Tiles are 16 px, and the outline is shifted by the TileMap camera position.
        g.drawRect(tileX * 16 - TileMap.cameraX() + 0, tileY * 16 - TileMap.cameraY() + 0, width * 16, height * 16);
    }

}
