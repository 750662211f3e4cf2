/*
 * Keeps a shared pool of short-lived text labels that drift upward. spawn adds a label, and each
 * call to drawAll draws and ages every visible label and drops the ones that have expired.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatingText
{

    public static ObjectList pool = new ObjectList();

    public String text;
    public int color;
    public int x;
    public int y;
    public int life;
    public boolean visible;

    private void init(String text, int color, int x, int y)
    {
        this.text = text;
        this.color = color;
        this.x = x;
        this.y = y;
        life = 10;
        visible = true;
    }

    private void drawAndFade(Graphics g)
    {
        g.setColor(color);
        // Each draw lifts the text by 2 px, anchored top-centre (17). life starts at 10 and is
        // checked before the decrement, so a label is drawn 12 times, rising 24 px, and is removed
        // on the following drawAll.
        g.drawString(text, x, y -= 2, 17);
        if (life < 0)
            visible = false;
        life--;
    }

    public static void drawAll(Graphics g)
    {
        if (pool.size == 0)
        {
            return;
        }
        int i;
        FloatingText e;
        for (i = 0; i < pool.size;)
        {
            e = (FloatingText)pool.get(i);
            if (!e.visible)
            {
                // i is not advanced after a removal, so the same slot is read again.
                pool.removeAt(i);
                continue;
            }
            e.drawAndFade(g);
            i++;
        }

    }

    public static void spawn(String text, int color, int x, int y)
    {
        FloatingText e = new FloatingText();
        e.init(text, color, x, y);
        pool.add(e);
    }

}
