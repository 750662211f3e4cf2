package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of renderers bound to a {@linkplain Graphics}.
 *
 * <p>All subclasses must implement {@linkplain #draw(javax.microedition.lcdui.Image,int,int,int,int,int,int,int,int)}.</p>
 */
public abstract class Renderer {

    /**
     * The {@linkplain Graphics} this renderer draws on.
     */
    public Graphics graphics;

    public Renderer(Graphics g) {
        this.graphics = g;
    }

    /**
     * Paints an image's specified region to this renderer.
     *
     * @param paintable the image to be drawn
     * @param regionX   the region x coordinate of upper left corner
     * @param regionY   the region y coordinate of upper left corner
     * @param width     the region width
     * @param height    the region height
     * @param transform the transform to apply to the region
     * @param posX      the x coordinate of the anchor point
     * @param posY      the y coordinate of the anchor point
     * @param anchor    the anchor point of the region
     */
    public abstract void draw(Image paintable, int regionX, int regionY, int width, int height, int transform, int posX, int posY, int anchor);

    /**
     * Returns the offset of the anchor from the upper left corner, x in the high 16 bits and y in the low 16 bits.
     */
    public static int anchorOffset(int anchor, int transform, int width, int height) {
        int offsetX = 0;
        int offsetY = 0;
        // transforms with bit 4 set rotate by 90 degrees and swap width and height
        if ((transform & 4) != 0) {
            int temp = width;
            width = height;
            height = temp;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            throw new IllegalArgumentException();
        } else if ((anchor & Graphics.HCENTER) != 0) {
            offsetX = width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            offsetX = width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            offsetY = height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            offsetY = height;
        }
        return offsetX << 16 | offsetY;
    }
}
