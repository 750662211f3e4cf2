/*
 * Draws image regions at a chosen anchor by turning the anchor into a top-left offset and calling
 * Graphics.drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderer that draws image regions with {@linkplain Graphics#drawRegion}.
 */
public final class RegionRenderer extends Renderer {

    private RegionRenderer(Graphics g) {
        super(g);
    }

    public static RegionRenderer create(Graphics g) {
        return new RegionRenderer(g);
    }

    public final void draw(Image image, int regionX, int regionY, int width, int height, int transform, int posX, int posY, int anchor) {
        // The offset packs x above y: HCENTER|VCENTER on a 32 by 16 region draws at posX - 16,
        // posY - 8.
        int offset = anchorOffset(anchor, transform, width, height);
        int offsetX = (short) (offset >> 16) & 0xFFFF;
        int offsetY = (short) (offset & 0xFFFF);
        this.graphics.drawRegion(image, regionX, regionY, width, height, transform, posX - offsetX, posY - offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
