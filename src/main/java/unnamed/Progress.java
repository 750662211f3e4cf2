package unnamed;

/**
 * Story progress of one game: the byte flags that scripts set and test (ops 28 and 49), marked at
 * label + 300 by loadScene and saved in record 4, the script variables whose count sizes the save
 * slot, and the chapter number of ops 27 and 30.
 */
public final class Progress {
    public byte[] flags = new byte[420];
    public int[] vars = new int[100];
    private int chapter;

    public final void reset() {
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = 0;
        }
        this.chapter = 0;
    }

    public final void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public final int getChapter() {
        return this.chapter;
    }
}
