/*
 * Runs the game as a MIDlet. The first startApp hands control to a new GameCanvas. setupGame
 * builds the Game screen, starts its thread, makes it current and opens a ShopMenu cutscene. Any
 * later start calls the empty resumeGame.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.ShopMenu;

public class GameMIDlet extends MIDlet
{

    public Game canvas;
    public static Display display;
    public Thread thread;

    private static GameMIDlet instance;

    /**
     * Static, so only the first startApp in this VM builds a GameCanvas; every later call goes to
     * resumeGame instead.
     */
    public static int startCount = 0;

    public void startApp()
    {
        if (startCount == 0)
        {
            GameCanvas gameCanvas = new GameCanvas(this);
            gameCanvas.start2();
            startCount++;
        }
        else
        {
            resumeGame();
        }
    }

    public void pauseApp()
    {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
        canvas = null;
        notifyDestroyed();
    }

    /**
     * Returns null until setupGame has run, because only setupGame assigns instance.
     */
    public static GameMIDlet getInstance()
    {
        return instance;
    }

    public void setupGame()
    {
        display = Display.getDisplay(this);
        canvas = new Game();
        thread = new Thread(canvas);
        display.setCurrent(canvas);
        thread.start();
        instance = this;
        canvas.cutscene = new ShopMenu(canvas);
    }

    public void resumeGame()
    {

    }

    public void restartGame()
    {
        setupGame();
    }

    public void continueGame()
    {
        resumeGame();
    }

}
