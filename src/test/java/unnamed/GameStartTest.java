package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class GameStartTest extends Play {
    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void newGameLoadsSceneOneAtTheStartTile() throws Exception {
        newGame();
        assertEquals(3, game.player.tileX);
        assertEquals(7, game.player.tileY);
        assertEquals(20, game.world.board.level);
    }
}
