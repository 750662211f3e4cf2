package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The payment screen: the stand-in answers unpaid, at the scene 7 gate and when the party falls. */
public class PaymentTest extends Play {
    @Before
    public void setUp() throws Exception {
        start();
        newGame();
    }

    @After
    public void unpaid() {
        ShopMenu.saveData[0] = 0;
    }

    static void toSceneSeven() throws Exception {
        WorldTest.walkTo(17, 21);
        WorldTest.step(DOWN);
        until(() -> game.currentLevel == 7 && game.state != 0);
    }

    @Test
    public void sceneSevenAsksForPaymentAndGoesBackToTheMenu() throws Exception {
        toSceneSeven();
        assertEquals(17, game.state);
        frame();
        press(FIRE);
        until(() -> game.state == 5);
    }

    @Test
    public void paidGameEntersSceneSeven() throws Exception {
        ShopMenu.saveData[0] = 1;
        toSceneSeven();
        until(() -> game.state == 2 && game.world.state == 0);
        assertEquals(7, game.currentLevel);
    }

    @Test
    public void fallenPartyAsksForPaymentThenTheGameIsOver() throws Exception {
        BattleTest.scriptedBattle();
        game.world.board.hp = 1;
        game.world.board.defenseScale = 0;
        game.world.commandIndex = 3;
        press(FIRE);
        until(() -> game.state == 17);
        press(SOFT_RIGHT);
        assertEquals(2, game.state);
        assertEquals(7, game.world.battlePhase);
        until(() -> game.world.subtitleShown);
        until(() -> game.state == 5);
    }
}
