/*
 * Loads a layered tile map and draws it through a camera. Layer 2 holds one byte per cell for
 * collision; the other layers hold shorts whose low 12 bits index a tile image and whose high 4
 * bits give a transform. In buffered mode the layers before the last, except layer 1, are painted
 * into an off-screen image that wraps around, and only newly exposed strips are repainted as the
 * camera scrolls; layer 1 is drawn on its own through renderOverlay. The expected order is load,
 * then initLayout, then createCamera, then updateCamera and render each frame. Most state is
 * static, so it is shared by every TileMap.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

    public static boolean buffered = true;
    /**
     * Indexed [layer][row][col].
     */
    private short[][][] tiles;
    public static Image[] tileImages;
    public static byte[] tileColumns;
    /**
     * Forces render to repaint the whole visible range into the buffer; initLayout sets it.
     */
    public static boolean dirty;
    public static int layerCount;
    public short[] layerRows;
    public short[] layerCols;
    public static byte[] tileWidths;
    public static byte[] tileHeights;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static Renderer painter;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int mapRows;
    public static int mapCols;
    public static int tileW;
    public static int tileH;
    public static int mapPixelW;
    public static int mapPixelH;
    public static int viewRows;
    public static int viewCols;
    /**
     * Inclusive tile range currently painted into the buffer, compared with the camera's range to
     * find which strips need painting.
     */
    public static int visMinX;
    public static int visMaxX;
    public static int visMinY;
    public static int visMaxY;
    public static int screenW;
    public static int screenH;
    public static int collisionRows;
    public static int collisionCols;
    public static int collisionTileW;
    public static int collisionTileH;
    public static int collisionPixelW;
    private String[] names;
    public static Mover camera;
    public static Actor target;

    /**
     * Reads the layer count, then for each layer its rows, columns, tile height and tile width,
     * then its cells row by row. A read error is printed and loading continues with what was read.
     * imagePaths must line up with the layers, because entry w uses layer w's tile width to get
     * its column count.
     */
    public final void load(String resourceName, String[] imagePaths)
    {
        try
        {
            DataInputStream stream = GfxUtil.openStream(resourceName);
            layerCount = stream.readUnsignedByte();
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileWidths = new byte[layerCount];
            tileHeights = new byte[layerCount];
            tiles = new short[layerCount][][];
            for (int l = 0; l < layerCount; l++)
            {
                layerRows[l] = stream.readShort();
                layerCols[l] = stream.readShort();
                tileHeights[l] = stream.readByte();
                tileWidths[l] = stream.readByte();
                tiles[l] = new short[layerRows[l]][layerCols[l]];
                for (int r = 0; r < layerRows[l]; r++)
                {
                    for (int c = 0; c < layerCols[l]; c++)
                    {
                        if (l == 2)
                        {
                            tiles[l][r][c] = stream.readByte();
                        }
                        else
                        {
                            tiles[l][r][c] = stream.readShort();
                        }
                    }
                }
            }
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        names = imagePaths;
        tileImages = new Image[imagePaths.length];
        tileColumns = new byte[tileImages.length];
        for (int w = 0; w < tileImages.length; w++)
        {
            tileImages[w] = loadImage(imagePaths[w]);
            tileColumns[w] = (byte)(tileImages[w].getWidth() / tileWidths[w]);
        }

    }

    /**
     * Loads each distinct path only once; a repeated path returns the first entry's image. It
     * returns null if the name is not in names.
     */
    private Image loadImage(String imgName)
    {

        for (int i = 0; i < names.length; i++)
        {
            if (imgName.equals(names[i]))
            {
                if (tileImages[i] != null)
                {
                    return tileImages[i];
                }
                tileImages[i] = GfxUtil.loadImage(imgName);
                return tileImages[i];
            }
        }
        return null;
    }

    /**
     * Layer 0 sets the drawing grid and layer 2 the collision grid. The buffer is the screen
     * rounded up to whole tiles plus one extra tile. With 16-pixel tiles this gives 256 by 336, or
     * 16 columns and 21 rows, enough for the inclusive tile range of any 240 by 320 view.
     */
    public final void initLayout()
    {
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        tileW = tileWidths[0];
        tileH = tileHeights[0];
        mapPixelW = mapCols * tileW;
        mapPixelH = mapRows * tileH;
        collisionRows = layerRows[2];
        collisionCols = layerCols[2];
        collisionTileW = tileWidths[2];
        collisionTileH = tileHeights[2];
        collisionPixelW = collisionCols * collisionTileW;
        screenW = 240;
        screenH = 320;
        bufferWidth = screenW + screenW % tileW;
        bufferWidth = (bufferWidth / tileW) * tileW + tileW;
        bufferHeight = screenH + screenH % tileH;
        bufferHeight = (bufferHeight / tileH) * tileH + tileH;
        viewRows = bufferHeight / tileH;
        viewCols = bufferWidth / tileW;
        if (buffered)
        {
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
            // Needs Game.getInstance() to be set, so this must run after the Game exists.
            painter = Game.getInstance().createRenderer(bufferGraphics);
        }
        dirty = true;
    }

    /**
     * Skipped entirely when GameCanvas.checkTable1() is true. The cleared fields are mostly
     * static, so every TileMap loses them.
     */
    public final void release()
    {
        if (GameCanvas.checkTable1())
        {
            return;
        }
        tiles = null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        tileWidths = null;
        tileHeights = null;
        buffer = null;
        bufferGraphics = null;
        painter = null;
    }

    /**
     * The screen is cleared to black first, so cells with no tile show black.
     */
    public final void render(Renderer areaPainter, Graphics gc)
    {
        gc.setColor(0);
        gc.fillRect(0, 0, 240, 320);
        int storeLeft = camera.getX() / tileW;
        int storeRight = (camera.getX() + screenW) / tileW;
        int storeTop = camera.getY() / tileH;
        int storeBottom = (camera.getY() + screenH) / tileH;
        if (buffered)
        {
            if (dirty)
            {
                visMinX = storeLeft;
                visMaxX = storeRight;
                visMinY = storeTop;
                visMaxY = storeBottom;
                repaintRegion(visMinX, visMinY, visMaxX, visMaxY);
                dirty = false;
            }
            else
            {
                // Paints only the columns that scrolled into view, using the new row range. The
                // vertical check below then uses the new column range, so a diagonal move also
                // fills the corner.
                if (storeLeft != visMinX || storeRight != visMaxX)
                {
                    if (storeRight > visMaxX)
                    {
                        repaintRegion(visMaxX + 1, storeTop, storeRight, storeBottom);
                    }
                    else
                    {
                        repaintRegion(storeLeft, storeTop, visMinX - 1, storeBottom);
                    }
                    visMinX = storeLeft;
                    visMaxX = storeRight;
                }
                if (storeTop != visMinY || storeBottom != visMaxY)
                {
                    if (storeBottom > visMaxY)
                    {
                        repaintRegion(storeLeft, visMaxY + 1, storeRight, storeBottom);
                    }
                    else
                    {
                        repaintRegion(storeLeft, storeTop, storeRight, visMinY - 1);
                    }
                    visMinY = storeTop;
                    visMaxY = storeBottom;
                }
            }
            // the buffer wraps around, so the visible area may come in up to four pieces
            int bufLeft = camera.getX() % bufferWidth;
            // Example with bufferWidth 256 and camera x 200: bufLeft is 200 and bufRight is 184,
            // so 56 columns come from 200 onward and 184 columns from 0, placed at screen x 56.
            // The trailing 20 equals Graphics.TOP | Graphics.LEFT.
            int bufTop = camera.getY() % bufferHeight;
            int bufRight = (camera.getX() + screenW) % bufferWidth;
            int bufBottom = (camera.getY() + screenH) % bufferHeight;
            if (bufRight > bufLeft)
            {
                if (bufBottom > bufTop)
                {
                    GfxUtil.drawClipped(areaPainter, buffer, bufLeft, bufTop, screenW, screenH, 0, 0, 0, 20);
                }
                else
                {
                    GfxUtil.drawClipped(areaPainter, buffer, bufLeft, bufTop, screenW, screenH - bufBottom, 0, 0, 0, 20);
                    GfxUtil.drawClipped(areaPainter, buffer, bufLeft, 0, screenW, bufBottom, 0, 0, 0 + screenH - bufBottom, 20);
                }
            }
            else if (bufBottom > bufTop)
            {
                GfxUtil.drawClipped(areaPainter, buffer, bufLeft, bufTop, screenW - bufRight, screenH, 0, 0, 0, 20);
                GfxUtil.drawClipped(areaPainter, buffer, 0, bufTop, bufRight, screenH, 0, 0 + screenW - bufRight, 0, 20);
            }
            else
            {
                GfxUtil.drawClipped(areaPainter, buffer, bufLeft, bufTop, screenW - bufRight, screenH - bufBottom, 0, 0, 0, 20);
                GfxUtil.drawClipped(areaPainter, buffer, bufLeft, 0, screenW - bufRight, bufBottom, 0, 0, 0 + screenH - bufBottom, 20);
                GfxUtil.drawClipped(areaPainter, buffer, 0, bufTop, bufRight, screenH - bufBottom, 0, 0 + screenW - bufRight, 0, 20);
                GfxUtil.drawClipped(areaPainter, buffer, 0, 0, bufRight, bufBottom, 0, 0 + screenW - bufRight, 0 + screenH - bufBottom, 20);
            }
        }
        else
        {
            // Without a buffer, every layer before the last except layer 1 is redrawn in full each
            // frame.
            for (int lay = 0; lay < layerCount - 1; lay++)
            {
                drawLayerNot1(areaPainter, camera.getX(), camera.getY(), screenW, screenH, lay);
            }

        }
    }

    public final void renderOverlay(Renderer areaPainter)
    {
        drawTiles(areaPainter, camera.getX(), camera.getY(), screenW, screenH, 1);
    }

    /**
     * Each cell goes to its column and row modulo viewCols and viewRows, which lets the buffer
     * wrap around. The painter is rebuilt from bufferGraphics on every call.
     */
    private void repaintRegion(int left, int top, int right, int bottom)
    {
        painter = Game.getInstance().createRenderer(bufferGraphics);
        for (int layer = 0; layer < layerCount - 1; layer++)
        {
            if (layer == 1)
            {
                continue;
            }
            for (int row = top; row <= bottom; row++)
            {
                for (int col = left; col <= right; col++)
                {
                    // Cells outside the map are filled black so old wrapped content does not show
                    // through.
                    if (row < 0 || row >= mapRows || col < 0 || col >= mapCols)
                    {
                        int dx = col % viewCols * tileW;
                        int dy = row % viewRows * tileH;
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(dx, dy, tileW, tileH);
                        continue;
                    }
                    // low 12 bits: tile index, high 4 bits: transform
                    int id = tiles[layer][row][col] & 0xfff;
                    int t = (tiles[layer][row][col] & 0xf000) >> 12;
                    int dx = col % viewCols * tileW;
                    int dy = row % viewRows * tileH;
                    // Source position in the layer's image: for example, id 5 with 8 tiles per
                    // image row gives sx 80 and sy 0 at 16-pixel tiles. An id of 4095, all 12 bits
                    // set, means no tile.
                    int sx = id % tileColumns[layer] * tileW;
                    int sy = id / tileColumns[layer] * tileH;
                    if (id != 4095)
                    {
                        painter.draw(tileImages[layer], sx, sy, tileW, tileH, t, dx, dy, 0);
                    }
                }

            }

        }

    }

    /**
     * Draws one layer straight to the screen, clamping the tile range to the map so edge cells
     * never index outside the array.
     */
    private void drawTiles(Renderer areaPainter, int px, int py, int vw, int vh, int layer)
    {
        int startCol = px / tileW;
        int endCol = (px + vw) / tileW;
        int startRow = py / tileH;
        int endRow = (py + vh) / tileH;
        if (startRow < 0)
        {
            startRow = 0;
        }
        if (endRow >= mapRows)
        {
            endRow = mapRows - 1;
        }
        if (startCol < 0)
        {
            startCol = 0;
        }
        if (endCol >= mapCols)
        {
            endCol = mapCols - 1;
        }
        for (int row = startRow; row <= endRow; row++)
        {
            for (int col = startCol; col <= endCol; col++)
            {
                int id = tiles[layer][row][col] & 0xfff;
                int t = (tiles[layer][row][col] & 0xf000) >> 12;
                int dx = col * tileW - px;
                int dy = row * tileH - py;
                int sx = id % tileColumns[layer] * tileW;
                int sy = id / tileColumns[layer] * tileH;
                if (id != 4095)
                {
                    areaPainter.draw(tileImages[layer], sx, sy, tileW, tileH, t, 0 + dx, 0 + dy, 0);
                }
            }

        }

    }

    /**
     * Same as drawTiles, but layer 1 is refused because renderOverlay draws it separately.
     */
    private void drawLayerNot1(Renderer areaPainter, int px, int py, int vw, int vh, int layer)
    {
        if (layer == 1)
        {
            return;
        }
        int startCol = px / tileW;
        int endCol = (px + vw) / tileW;
        int startRow = py / tileH;
        int endRow = (py + vh) / tileH;
        if (startRow < 0)
        {
            startRow = 0;
        }
        if (endRow >= mapRows)
        {
            endRow = mapRows - 1;
        }
        if (startCol < 0)
        {
            startCol = 0;
        }
        if (endCol >= mapCols)
        {
            endCol = mapCols - 1;
        }
        for (int row = startRow; row <= endRow; row++)
        {
            for (int col = startCol; col <= endCol; col++)
            {
                int id = tiles[layer][row][col] & 0xfff;
                int t = (tiles[layer][row][col] & 0xf000) >> 12;
                int dx = col * tileW - px;
                int dy = row * tileH - py;
                int sx = id % tileColumns[layer] * tileW;
                int sy = id / tileColumns[layer] * tileH;
                if (id != 4095)
                {
                    areaPainter.draw(tileImages[layer], sx, sy, tileW, tileH, t, 0 + dx, 0 + dy, 0);
                }
            }

        }

    }

    /**
     * Needs mapPixelW and mapPixelH from initLayout, which bound the camera to the map. The last
     * two arguments are half of 240 and 320.
     */
    public static void createCamera()
    {
        camera = new Mover(0, 0, 240, 320, 120, 160);
        camera.setBounds(0, 0, mapPixelW, mapPixelH);
    }

    /**
     * The camera follows target when one is set; advance runs every call either way.
     */
    public static void updateCamera()
    {
        if (target != null)
        {
            camera.setTargetX(target.posX, 2, 4, false);
            camera.setTargetY(target.posY, 2, 4, false);
        }
        camera.advance();
    }

    public static int cameraX()
    {
        return camera.getX();
    }

    public static int cameraY()
    {
        return camera.getY();
    }

    /**
     * Converts a pixel position to a row-major cell index in layer 2, dividing by 16. Positions
     * left of or above the map give -1.
     */
    private int tileIndex(int x, int y)
    {
        if (x < 0 || y < 0 || x > tiles[2][0].length * collisionTileW || y > tiles[2].length * collisionTileH)
        {
            return -1;
        }
        int row;
        return (row = y >> 4) * tiles[2][0].length + (x >> 4);
    }

    /**
     * Reads the collision value at the centre of cell (cx, cy). For example, tileAt(3, 2) looks at
     * pixel (56, 40), which is row 2, column 3.
     */
    public final int tileAt(int cx, int cy)
    {
        return tileValue(tileIndex((cx << 4) + 8, (cy << 4) + 8));
    }

    private byte tileValue(int index)
    {
        byte tile;
        try
        {
            int w;
            // An index of -1 makes -1 % w negative, and the resulting array exception, like any
            // other out-of-range index, is turned into -1.
            tile = (byte)tiles[2][index / (w = tiles[2][0].length)][index % w];
        }
        catch (Exception e)
        {
            tile = -1;
        }
        return tile;
    }

    /**
     * Converts a screen x to world x. snap moves the result to a tile centre: camera 100 plus vx
     * 30 gives 130, which snaps to 136. Nothing happens when GameCanvas.checkTable1() is true.
     */
    public final void setActorX(Actor actor, int vx, boolean snap)
    {
        if (GameCanvas.checkTable1())
        {
            return;
        }
        actor.posX = cameraX() + vx + 0;
        if (snap)
        {
            actor.posX = actor.posX / 16 * 16 + 8;
        }
    }

    public final void setActorY(Actor actor, int vy, boolean snap)
    {
        actor.posY = cameraY() + vy + 0;
        if (snap)
        {
            actor.posY = actor.posY / 16 * 16 + 8;
        }
    }

    /**
     * World to screen: subtracts the camera offset, so a value outside 0 to 240 is off screen.
     */
    public final int toScreenX(int wx)
    {
        return (wx - cameraX()) + 0;
    }

    public final int toScreenY(int wy)
    {
        return (wy - cameraY()) + 0;
    }

}
