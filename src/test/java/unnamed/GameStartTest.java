package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The start and title jobs, from the logo to the main menu's rows. */
public class GameStartTest extends Play {
    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void logoThenSoundPromptThenTitleThenMenu() throws Exception {
        frames(5);
        assertEquals(3, game.state);
        until(() -> game.state == 9);
        press(SOFT_LEFT);
        assertTrue(Game.soundOn);
        until(() -> game.state == 14);
        press(UP);
        until(() -> game.state == 5);
    }

    @Test
    public void menuMovesOverSixRows() throws Exception {
        toMainMenu();
        for (int i = 0; i < 7; i++) {
            press(DOWN);
        }
        assertEquals(5, game.menuIndex);
        press(UP);
        assertEquals(4, game.menuIndex);
    }

    @Test
    public void newGameLoadsSceneOneAtTheStartTile() throws Exception {
        newGame();
        assertEquals(3, game.player.tileX);
        assertEquals(7, game.player.tileY);
        assertEquals(20, game.world.board.level);
        assertEquals(1, game.globalFlags.flags[301]);
    }

    @Test
    public void continueWithoutSaveStartsANewGameAtLevelThree() throws Exception {
        game.saveFile.setInt(16, 0);
        game.saveFile.save();
        toMainMenu();
        game.menuIndex = 1;
        press(FIRE);
        until(() -> game.world.state == 7);
        assertEquals(3, game.world.board.level);
    }

    @Test
    public void infoPagesScrollAndReturnToTheirRow() throws Exception {
        toMainMenu();
        game.menuIndex = 2;
        press(FIRE);
        until(() -> game.state == 7);
        int y = game.textPanel.scrollY;
        press(DOWN);
        assertTrue(game.textPanel.scrollY < y);
        assertEquals("the backdrop covers the screen", 0x808080, pixel(235, 318));
        press(SOFT_RIGHT);
        until(() -> game.state == 5);
        assertEquals(2, game.menuIndex);
        game.menuIndex = 3;
        press(FIRE);
        until(() -> game.state == 8);
        assertTrue(game.infoLines[1].endsWith(game.cutscene.supportPhone));
        press(SOFT_RIGHT);
        until(() -> game.state == 5);
        assertEquals(3, game.menuIndex);
    }

    @Test
    public void soundMenuTogglesAndReturns() throws Exception {
        toMainMenu();
        boolean before = Game.soundOn;
        game.menuIndex = 4;
        press(FIRE);
        until(() -> game.state == 15);
        press(FIRE);
        assertEquals(!before, Game.soundOn);
        press(SOFT_RIGHT);
        until(() -> game.state == 5);
        assertEquals(4, game.menuIndex);
    }

    @Test
    public void menuMusicIsTrackTwoOnlyWithSoundOn() throws Exception {
        until(() -> game.state == 9);
        press(SOFT_LEFT);
        until(() -> game.state == 14);
        frames(2);
        assertEquals(2, track());
        Game.soundOn = false;
        frames(2);
        game.hideNotify();
        assertEquals(-1, track());
    }

    @Test
    public void endingReturnsToTheMenu() throws Exception {
        newGame();
        game.enqueue(54);
        until(() -> game.state == 16);
        until(() -> game.state == 5);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMainMenu();
        game.menuIndex = 5;
        press(FIRE);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
        restartHost();
    }

    static int track() throws Exception {
        Field f = MidiPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        return f.getInt(null);
    }
}
