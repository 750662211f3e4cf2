/*
 * Eases a point toward a target one step per advance call, with the step growing each call, and
 * keeps it within bounds that leave room for a width by height box. Targets are given in outer
 * coordinates and stored shifted by offsetX and offsetY. getX and getY add any shake displacement
 * to the eased position. setBounds does not re-clamp a target already set, so new bounds apply
 * from the next setTargetX or setTargetY call.
 */
package unnamed;

public final class Mover {

    /**
     * The extra step added on top of speed wraps back to 0 after reaching 29.
     */
    private int maxStepX = 30;
    private int maxStepY = 30;
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    private int speedX;
    private int speedY;
    private int stepX;
    private int stepY;
    private int offsetX;
    private int offsetY;
    /**
     * 边界参数, 可直接修改
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    private boolean shaking = false;
    private int shakeTime;
    private int shakeIndex;
    private int shakeAmplitude = 2;
    private byte shakeDx;
    private byte shakeDy;
    /**
     * Built from shakeAmplitude, which is initialised first, so the rows hold x and y offsets of
     * 2, -2 or 0.
     */
    private int[][] shakeTable = { {0, shakeAmplitude}, {shakeAmplitude, 0}, {shakeAmplitude, -shakeAmplitude} };
    private int width;
    private int height;

    public Mover(int startX, int startY, int width, int height, int offsetX, int offsetY) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // The bounds fields still hold 0 when these run, and the clamps in setTargetX and
        // setTargetY use those values.
        this.setTargetX(startX, 0, 0, true);
        this.setTargetY(startY, 0, 0, true);
    }

    public final void setBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public final void setTargetX(int targetX, int speed, int acceleration, boolean instant) {
        // Target and position live in shifted space: a target of 100 with offsetX 20 is stored as
        // 80 and then clamped to minX and maxX - width.
        this.targetX = targetX - this.offsetX;
        this.speedX = Math.abs(speed);
        this.stepX = Math.abs(acceleration);
        if (instant) {
            this.posX = targetX - this.offsetX;
            if (this.posX < this.minX) {
                this.posX = this.minX;
            }
        }
        // The target is clamped even when instant is false, but an instant position is only raised
        // to minX here; advance clamps both ends later.
        if (this.targetX < this.minX) {
            this.targetX = this.minX;
        } else if (this.targetX >= this.maxX - this.width) {
            this.targetX = this.maxX - this.width;
        }
        // Zero speed plus zero acceleration chooses a default of speed 4 and step 1. The test uses
        // the signed arguments, so speed 3 with acceleration -3 also sums to 0 and takes the
        // default.
        if (speed + acceleration == 0) {
            this.speedX = 4;
            this.stepX = 1;
        }
    }

    /**
     * Mirrors setTargetX for the vertical axis, using offsetY, minY, maxY and height.
     */
    public final void setTargetY(int targetY, int speed, int acceleration, boolean instant) {
        this.targetY = targetY - this.offsetY;
        this.speedY = Math.abs(speed);
        this.stepY = Math.abs(acceleration);
        if (instant) {
            this.posY = targetY - this.offsetY;
            if (this.posY < this.minY) {
                this.posY = this.minY;
            }
        }
        if (this.targetY < this.minY) {
            this.targetY = this.minY;
        } else if (this.targetY >= this.maxY - this.height) {
            this.targetY = this.maxY - this.height;
        }
        if (speed + acceleration == 0) {
            this.speedY = 4;
            this.stepY = 1;
        }
    }

    /**
     * Moves each axis once and returns true only when both sit on their targets. With posX 0,
     * target 20, speed 4 and step 1, x goes to 5, 11 and 18, then 26 is cut back to 20 and the
     * step reset, so the fourth call settles x.
     */
    public final boolean advance() {
        boolean settledX = false;
        if (this.posX < this.targetX) {
            this.posX += this.speedX + this.stepX;
            this.stepX = (this.stepX + 1) % this.maxStepX;
            if (this.posX > this.targetX) {
                this.posX = this.targetX;
                this.stepX = 0;
            }
        } else if (this.posX > this.targetX) {
            this.posX -= this.speedX + this.stepX;
            this.stepX = (this.stepX + 1) % this.maxStepX;
            if (this.posX < this.targetX) {
                this.posX = this.targetX;
                this.stepX = 0;
                this.speedX = 0;
            }
        } else {
            this.posX = this.targetX;
            this.stepX = 0;
            this.speedX = 0;
        }
        // If the target lies outside the current bounds, the clamped position never equals it and
        // this axis never reports settled.
        if (this.posX <= this.minX) {
            this.posX = this.minX;
        } else if (this.posX >= this.maxX - this.width) {
            this.posX = this.maxX - this.width;
        }
        // Reaching the target zeroes speed as well, so further motion needs a new speed from
        // setTargetX.
        if (this.posX == this.targetX) {
            this.stepX = 0;
            this.speedX = 0;
            settledX = true;
        }
        boolean settledY = false;
        if (this.posY < this.targetY) {
            this.posY += this.speedY + this.stepY;
            this.stepY = (this.stepY + 1) % this.maxStepY;
            if (this.posY > this.targetY) {
                this.posY = this.targetY;
                this.stepY = 0;
            }
        } else if (this.posY > this.targetY) {
            this.posY -= this.speedY + this.stepY;
            this.stepY = (this.stepY + 1) % this.maxStepY;
            if (this.posY < this.targetY) {
                this.posY = this.targetY;
                this.stepY = 0;
                this.speedY = 0;
            }
        } else {
            this.posY = this.targetY;
            this.stepY = 0;
            this.speedY = 0;
        }
        if (this.posY <= this.minY) {
            this.posY = this.minY;
        } else if (this.posY >= this.maxY - this.height) {
            this.posY = this.maxY - this.height;
        }
        if (this.posY == this.targetY) {
            this.stepY = 0;
            this.speedY = 0;
            settledY = true;
        }
        // While shaking, the sign flips with the parity of shakeTime, so successive ticks add and
        // then subtract the row's values; shaking ends once shakeTime drops below 0.
        if (this.shaking) {
            this.shakeTime--;
            this.shakeDx += this.shakeTime % 2 == 0 ? this.shakeTable[this.shakeIndex][0] : -this.shakeTable[this.shakeIndex][0];
            this.shakeDy += this.shakeTime % 2 == 0 ? this.shakeTable[this.shakeIndex][1] : -this.shakeTable[this.shakeIndex][1];
            if (this.shakeTime < 0) {
                this.shakeTime = 0;
                this.shaking = false;
            }
        }
        return settledX && settledY;
    }

    public final int getX() {
        // Shake offsets are added only here, leaving posX free of them for the stepping logic.
        return this.posX + this.shakeDx;
    }

    public final int getY() {
        return this.posY + this.shakeDy;
    }
}
