package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Game.GameMIDlet;

/**
 * Test entry: MicroEmulator runs in this JVM, the protection fields are put in the state a passed
 * splash leaves, and restartGame starts the real Game, which the tests then drive frame by frame.
 */
public abstract class Play {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The MIDlet the emulator creates; its start leaves the splash out. */
    public static class TestMIDlet extends GameMIDlet {
        static volatile TestMIDlet created;
        public void startApp() {
            created = this;
        }
    }

    protected static TestMIDlet midlet;
    protected static Game game;
    protected static Image screen;
    protected static Graphics g;

    /** Starts a fresh Game behind the check, with its own frame loop stopped. */
    protected static void start() throws Exception {
        if (midlet == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", TestMIDlet.class.getName()});
                }
            });
            host.setDaemon(true);
            host.start();
            for (int i = 0; i < 600 && TestMIDlet.created == null; i++) {
                Thread.sleep(50);
            }
            midlet = TestMIDlet.created;
            passSplash();
            screen = Image.createImage(240, 320);
            g = screen.getGraphics();
        }
        midlet.restartGame();
        game = midlet.canvas;
        game.shouldStop = true;
        Thread.sleep(100);
        Game.resetInput();
    }

    /** After the MIDlet has ended, the next start brings the emulator up again. */
    protected static void restartHost() {
        midlet = null;
        TestMIDlet.created = null;
    }

    /** What a passed splash leaves: counter 1, elapsedMillis 2048, strings and their expected values. */
    private static void passSplash() throws Exception {
        set("counter", Integer.valueOf(1));
        set("elapsedMillis", Long.valueOf(2048L));
        String[] strings = new String[20];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = "test entry " + i;
        }
        set("decodedStrings", strings);
        Method hash = GameCanvas.class.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        for (int i : new int[] {1, 3, 19}) {
            set("expected" + i, Long.valueOf(((Integer) hash.invoke(null, strings[i])).intValue() - 2048L));
        }
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Reads a private field of the world, for what the game shows but keeps to itself. */
    protected static Object worldField(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game.world);
    }

    /** Where the open spell list holds the first spell that is wanted. */
    protected static int spellIndex(Predicate<Spell> wanted) throws Exception {
        GameItem[] spells = (GameItem[]) worldField("itemSlots");
        int i = 0;
        while (spells[i] == null || !wanted.test((Spell) spells[i])) {
            i++;
        }
        return i;
    }

    protected static void frame() {
        game.paint(g);
    }

    protected static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames (letting loading threads work) until the condition holds; fails after 15 s. */
    protected static void until(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: state " + game.state + ", world " + game.world.state + ", phase " + game.world.battlePhase + "\n" + Game.errorLog);
            }
            frame();
            Thread.sleep(2);
        }
    }

    protected interface Condition {
        boolean holds();
    }

    /** A key tapped: pressed for one frame, released in the next. */
    protected static void press(int code) {
        settle();
        game.keyPressed(code);
        frame();
        game.keyReleased(code);
        frame();
    }

    /** A key held down for the given number of frames. */
    protected static void hold(int code, int n) {
        settle();
        game.keyPressed(code);
        frames(n);
        game.keyReleased(code);
        frame();
    }

    /** Frames until the keys that a finished load discards are no longer dropped. */
    protected static void settle() {
        while (game.delayFrames > 0) {
            frame();
        }
    }

    protected static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** From the logo through the sound prompt (sound off) and the title to the main menu. */
    protected static void toMainMenu() throws Exception {
        until(() -> game.state == 9);
        press(SOFT_RIGHT);
        until(() -> game.state == 14);
        press(FIRE);
        until(() -> game.state == 5);
    }

    /** Waits for the story dialog and pages through it with fire until it closes. */
    protected static void readDialog() throws Exception {
        until(() -> game.world.state == 7);
        for (int i = 0; i < 200 && game.world.state == 7; i++) {
            press(FIRE);
            Thread.sleep(2);
        }
    }

    /** New game from the main menu, through the story dialog, into scene 1. */
    protected static void newGame() throws Exception {
        toMainMenu();
        game.menuIndex = 0;
        press(FIRE);
        readDialog();
        until(() -> game.state == 2 && game.world.state == 0 && game.currentLevel == 1);
    }
}
