/*
 * Plays a frame animation. setAnimation restarts a sequence, refresh steps it each tick through
 * the shared AnimationData and stores in ready whether that step reported done, and draw paints
 * the current frame from the images array. frameSet must be assigned before setAnimation or
 * refresh is called.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class AnimatedSprite {

    public Image[] images;
    public AnimationData frameSet;
    public int posX;
    public int posY;
    public int frame;
    public boolean ready;
    private int currentSeq;
    /**
     * Slot 1 holds the animation id and slot 0 the frame index to draw; slots 2 and 3 start at 0
     * and are handed on to frameSet.advance.
     */
    private int[] animState;
    private boolean hidden;
    private boolean looping;

    public AnimatedSprite() {
        this.currentSeq = -1;
        this.looping = true;
        this.animState = new int[4];
    }

    public void setAnimation(int animId, boolean force, boolean loop) {
        // Restarts only when forced or when the id changes. A new sprite already holds id 0, so
        // setAnimation(0, false, ...) on it changes nothing.
        if (force | animId != this.animState[1]) {
            this.animState[1] = animId;
            this.animState[3] = this.animState[2] = 0;
            this.animState[0] = this.frameSet.getFrameIndex(this.animState[1], this.animState[2]);
            this.ready = false;
            this.currentSeq = -1;
            this.looping = loop;
        }
    }

    public void refresh() {
        this.ready = this.frameSet.advance(this.animState, this.looping);
    }

    public final void draw(Renderer renderer, int posX, int posY, boolean flipX, boolean flipY) {
        if (!this.hidden) {
            // A currentSeq other than -1 overrides the frame taken from animState; setAnimation
            // resets it to -1.
            this.drawFrame(renderer, posX, posY, (this.currentSeq != -1) ? this.currentSeq : this.animState[0], flipX, flipY);
        }
    }

    public final void drawFrame(Renderer renderer, int posX, int posY, int frameIndex, boolean flipX, boolean flipY) {
        if (!this.hidden) {
            this.frameSet.draw(renderer, this.images, posX, posY, frameIndex, flipX, flipY);
        }
    }

    public final void releaseImages() {
        this.images = null;
    }

    public final int getAnimationId() {
        return this.animState[1];
    }
}
