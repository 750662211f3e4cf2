package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The battle jobs, from the scripted battle of scene 1 and the random ones of scene 2. */
public class BattleTest extends Play {
    @Before
    public void setUp() throws Exception {
        start();
        newGame();
    }

    static void scriptedBattle() throws Exception {
        WorldTest.interact(9);
        until(() -> game.state == 2 && game.world.state == 3 && game.world.argY == 0);
    }

    static void attackFirstEnemy() {
        game.world.ammo = 0;
        press(FIRE);
        press(FIRE);
    }

    /** Attacks whenever the command menu waits, until the battle is over. */
    static void fightToTheEnd() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (game.world.state == 3 || game.state != 2) {
            assertTrue("battle did not end", System.currentTimeMillis() < end);
            if (game.state == 2 && game.world.state == 3 && game.world.argY == 0) {
                attackFirstEnemy();
            } else {
                frame();
            }
        }
    }

    @Test
    public void attackDefeatsTheEnemyAndVictoryReturnsToTheMap() throws Exception {
        scriptedBattle();
        assertNotNull(game.world.enemySlots[0]);
        assertEquals(72, game.world.partySlots[1].kind);
        int exp = game.world.board.turnCount;
        int gold = game.world.board.actionCount;
        final int hp = game.world.enemySlots[0].stats.hp;
        attackFirstEnemy();
        until(() -> game.world.enemySlots[0].stats.hp < hp);
        fightToTheEnd();
        until(() -> game.state == 2 && game.world.state == 0);
        assertEquals(9, game.player.tileX);
        assertTrue(game.world.board.turnCount > exp);
        assertTrue(game.world.board.actionCount > gold);
    }
}
