/*
 * Holds one map actor's motion, visibility and map-cell state on top of AnimatedSprite. Each
 * refresh advances timer, applies the velocities and then steps the sprite. updateCell must run
 * before checkBounds, which passes actors outside the 3×3 cells around the ActorManager's cell to
 * saveActor.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Actor extends AnimatedSprite {
    public int velocityX;
    public int velocityY;
    public int velocityZ;

    public int speedY;
    public int tileX;
    public int tileY;

    public byte direction;

    public boolean suspended;

    public boolean invisible;

    public int facing;
    public int tag;

    public int dataIndex;

    public boolean flipped;

    public int behavior;

    public short timer;

    private int cellX;
    private int cellY;

    public boolean blocking;

    public int kind;


    /**
     * Resetting timer first makes getTimer count the refreshes since the current animation was
     * set.
     */
    public final void setAnimation(int i, boolean flag, boolean flag1) {
        timer = 0;
        super.setAnimation(i, flag, flag1);
    }


    public final int getTimer() {
        return timer;
    }


    public final void refresh() {
        timer++;

        // Velocity changes before position, so speedY accelerates: with velocityY 0 and speedY 2,
        // posY grows by 2, then 4, then 6. timer is a short and wraps negative after 32767 ticks.
        velocityY += speedY;
        posX += velocityX;
        posY += velocityY;
        frame += velocityZ;

        // Exceptions from the base refresh are discarded, and the position and timer changes above
        // stay applied.
        try {
            super.refresh();
        } catch (Exception exception) {
        }
    }


    public final void suspend() {
        suspended = true;
    }


    public final void resume() {
        suspended = false;
    }


    public void onStart() {
    }

    public void loadStats(int stats[]) {
        kind = stats[0];
        posX = stats[1];
        posY = stats[2];
        facing = stats[3];
        tag = stats[4];
    }


    public void onReset() {
    }


    /**
     * The last id names the AnimationData and the earlier ids name images, so the array needs at
     * least one entry. For ids {a, b, c}, two images load and c gives the frame set. On a null
     * image it returns false and keeps the old images.
     */
    public final boolean loadImages(int images[]) {
        Image actorImages[] = new Image[images.length - 1];
        for (int i = 0; i < actorImages.length; i++) {
            actorImages[i] = (Image) ActorManager.loadResource(images[i]);
            if (actorImages[i] == null) {
                return false;
            }
        }
        this.images = actorImages;
        this.frameSet = (AnimationData) ActorManager.loadResource(images[images.length - 1]);

        return true;
    }

    public final void step() {
        releaseImages();
    }

    public final void drawShadow(Renderer renderer) {
        // Unlike draw, this subtracts the camera offset, shifts down 5 pixels and ignores
        // invisible.
        draw(renderer, posX - TileMap.cameraX() + 0,
                (posY + frame) - TileMap.cameraY() + 0 + 5, flipped,
                false);
    }

    public final void draw(Renderer renderer) {
        if (this.invisible) {
            return;
        }
        draw(renderer, posX, posY + frame, flipped, false);
    }

    public final void checkBounds() {
        if (this.behavior == 0) {
            return;
        }
        ActorManager actorManager = Game.getInstance().world.mapActors;
        // With the manager at cell (5,5), an actor in cell (7,5) fails 7 > 6 and is saved.
        if (cellX < actorManager.cellX - 1 || cellX > actorManager.cellX + 1 || cellY < actorManager.cellY - 1
                || cellY > actorManager.cellY + 1) {
            resume();
            actorManager.saveActor(this);
        }
    }

    public final void updateCell() {
        ActorManager actorManager = Game.getInstance().world.mapActors;
        this.cellX = this.posX / actorManager.cellWidth;
        this.cellY = this.posY / actorManager.cellHeight;
    }

    public void onEvent(int i) {
    }


    public final boolean isAtTile(int i, int j) {
        if ((this.tileX != i) || (this.tileY != j)) {
            return false;
        }
        return true;
    }
}
