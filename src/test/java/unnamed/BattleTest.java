package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.function.Predicate;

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
        until(() -> game.state == 2 && game.world.state == 3 && game.world.battlePhase == 0);
    }

    static void attackFirstEnemy() {
        game.world.commandIndex = 0;
        settle();
        press(FIRE);
        press(FIRE);
    }

    /**
     * Attacks whenever the command menu waits and an enemy stands, and presses fire while the
     * results show, as a player does, until the battle is over.
     */
    static void fightToTheEnd() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (game.world.state == 3 || game.state != 2) {
            assertTrue("battle did not end: state " + game.state + " world " + game.world.state + " phase " + game.world.battlePhase + " busy " + game.world.allDone() + " ready " + game.world.actionDone + " rec " + game.world.actionIndex + "/" + game.world.queueLength, System.currentTimeMillis() < end);
            if (game.state == 2 && game.world.state == 3 && game.world.battlePhase == 0 && game.world.allDone() == -1) {
                attackFirstEnemy();
            } else if (game.state == 2 && game.world.state == 3 && game.world.battlePhase == 0 && game.world.allDone() == 2) {
                press(FIRE);
            } else {
                frame();
            }
        }
    }

    @Test
    public void attackDefeatsTheEnemyAndVictoryLevelsUpAndReturnsToTheMap() throws Exception {
        WorldTest.interact(9);
        assertEquals(18, game.state);
        until(() -> game.state == 0);
        assertEquals("the blocks cover the screen", 0, pixel(5, 5) | pixel(120, 160) | pixel(235, 315));
        until(() -> game.state == 2 && game.world.state == 3 && game.world.battlePhase == 0);
        assertNotNull(game.world.enemySlots[0]);
        assertEquals(72, game.world.partySlots[1].kind);
        game.world.board.experience = PlayerStats.expForLevel(21) - 1;
        int exp = game.world.board.experience;
        int gold = game.world.board.gold;
        final int hp = game.world.enemySlots[0].stats.hp;
        attackFirstEnemy();
        until(() -> game.world.enemySlots[0].stats.hp < hp);
        FloatingText shown = (FloatingText) FloatingText.pool.get(FloatingText.pool.size - 1);
        assertEquals(hp - game.world.enemySlots[0].stats.hp, Math.min(hp, Integer.parseInt(shown.text)));
        fightToTheEnd();
        until(() -> game.state == 2 && game.world.state == 0);
        assertEquals(9, game.player.tileX);
        assertTrue(game.world.board.experience > exp);
        assertEquals(21, game.world.board.level);
        assertTrue(game.world.board.gold > gold);
    }

    @Test
    public void eachEnemyAttacksALivingAllyAndEveryoneStepsBackHome() throws Exception {
        scriptedBattle();
        game.world.board.hp = game.world.board.hpCap = 30000;
        attackFirstEnemy();
        assertEquals(3, game.world.queueLength);
        for (int k = 1; k < 3; k++) {
            assertArrayEquals(new int[] {0, k - 1, 1, 1, 0}, game.world.actionQueue[k]);
        }
        until(() -> game.world.battlePhase == 0);
        assertTrue(game.world.board.hp < 30000);
        for (Soldier s : new Soldier[] {game.world.partySlots[1], game.world.enemySlots[0], game.world.enemySlots[1]}) {
            assertTrue(s.isAtHome());
        }
    }

    @Test
    public void spellNeedsManaAndCastingCostsIt() throws Exception {
        scriptedBattle();
        game.world.board.mp = 0;
        game.world.commandIndex = 1;
        press(FIRE);
        assertEquals(2, game.world.battlePhase);
        Spell spell = (Spell) ((GameItem[]) worldField("itemSlots"))[0];
        press(FIRE);
        press(FIRE);
        assertEquals("魔法值不足", game.world.caption);
        assertEquals(2, game.world.battlePhase);
        game.world.board.mp = 500;
        frames(20);
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < 3 && game.world.battlePhase != 4; i++) {
            press(FIRE);
        }
        until(() -> game.world.board.mp == 500 - spell.manaCost || game.world.state != 3);
        assertEquals(500 - spell.manaCost, game.world.board.mp);
    }

    @Test
    public void potionInBattleLeavesTheBag() throws Exception {
        game.world.board.buffs.removeAllElements();
        game.world.board.buffs.addElement(GameItem.create(93));
        scriptedBattle();
        game.world.commandIndex = 2;
        press(FIRE);
        assertEquals(3, game.world.battlePhase);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(0, game.world.board.buffs.size());
    }

    @Test
    public void escapeIsBarredInScriptedBattles() throws Exception {
        scriptedBattle();
        game.world.board.hp = game.world.board.hpCap = 30000;
        for (int i = 0; i < 4; i++) {
            until(() -> game.world.battlePhase == 0 || game.world.state != 3);
            game.world.commandIndex = 4;
            press(FIRE);
            until(() -> game.world.battlePhase == 0 || game.world.state != 3);
        }
        assertEquals(3, game.world.state);
    }

    static void randomBattle() throws Exception {
        WorldTest.warp(2);
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; game.world.state != 3 && System.currentTimeMillis() < end; i++) {
            hold(i % 20 < 10 ? DOWN : UP, 4);
            frames(4);
        }
        until(() -> game.state == 2 && game.world.state == 3 && game.world.battlePhase == 0);
    }

    @Test
    public void walkingInSceneTwoMeetsRandomBattlesBesideTifaThatEarnExp() throws Exception {
        int exp = game.world.board.experience + game.world.auxBoard.experience;
        randomBattle();
        for (Soldier enemy : game.world.enemySlots) {
            assertTrue(enemy == null || enemy.kind == 74);
        }
        assertFalse(game.world.escapeBlocked);
        assertEquals(73, game.world.partySlots[0].kind);
        fightToTheEnd();
        until(() -> game.state == 2 && game.world.state == 0 && game.currentLevel == 2);
        // a hero who falls in the fight gets none
        assertTrue(game.world.board.experience + game.world.auxBoard.experience > exp + 1);
    }

    @Test
    public void escapeEndsARandomBattle() throws Exception {
        randomBattle();
        game.world.board.hp = game.world.board.hpCap = 30000;
        for (int i = 0; i < 40 && game.world.state == 3; i++) {
            until(() -> game.world.battlePhase == 0 || game.world.state != 3);
            if (game.world.state == 3 && game.state == 2) {
                game.world.commandIndex = 4;
                press(FIRE);
            }
            frames(10);
        }
        until(() -> game.state == 2 && game.world.state == 0 && game.currentLevel == 2);
    }

    @Test
    public void tifaHealsKailaInBattle() throws Exception {
        randomBattle();
        assertEquals(73, game.world.partySlots[0].kind);
        game.world.auxBoard.mp = 500;
        castSpell(s -> s.isHealingItem());
        assertEquals(6, game.world.battlePhase);
        press(DOWN);
        press(FIRE);
        game.world.board.hp = 1;
        game.world.commandIndex = 3;
        press(FIRE);
        until(() -> game.world.board.hp > 20 || game.world.state != 3);
        assertTrue(game.world.auxBoard.mp < 500);
    }

    /** Opens the spell menu of the one whose turn it is and confirms the first spell that is wanted. */
    static void castSpell(Predicate<Spell> wanted) throws Exception {
        game.world.commandIndex = 1;
        press(FIRE);
        game.world.assets.selected = spellIndex(wanted);
        press(FIRE);
        press(FIRE);
    }

    @Test
    public void anAllEnemiesSpellHitsEveryEnemyAndRightSoftBacksOut() throws Exception {
        game.world.board.level = 25;
        scriptedBattle();
        game.world.board.mp = 500;
        castSpell(s -> s.index == 33);
        assertEquals(1, game.world.battlePhase);
        press(SOFT_RIGHT);
        assertEquals(0, game.world.battlePhase);
        castSpell(s -> s.index == 33);
        final Soldier[] enemies = game.world.enemySlots;
        final int hp0 = enemies[0].stats.hp, hp1 = enemies[1].stats.hp;
        final Soldier kaila = game.world.partySlots[game.world.partySlots[0] == null ? 1 : 0];
        press(FIRE);
        until(() -> enemies[0].stats.hp < hp0 && enemies[1].stats.hp < hp1 && kaila.state == 17);
        until(() -> kaila.state == 1);
    }

    /** The revive tests take Tifa into scene 1's scripted battle, whose two foes are known. */
    @Test
    public void theRevivePotionRaisesTheFallenAlly() throws Exception {
        game.script.vars[11] = 1;
        game.world.auxBoard.hp = 0;
        game.world.board.buffs.removeAllElements();
        game.world.board.buffs.addElement(GameItem.create(123));
        scriptedBattle();
        assertTrue(game.world.partySlots[0].dead);
        game.world.auxBoard.hpCap = 30000;
        game.world.commandIndex = 2;
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(0, game.world.board.buffs.size());
        until(() -> game.world.auxBoard.hp > 0 && game.world.battlePhase == 0);
        assertFalse(game.world.partySlots[0].dead);
    }

    @Test
    public void tifaRevivesKaila() throws Exception {
        game.script.vars[11] = 1;
        game.world.board.hp = 0;
        game.world.auxBoard.level = 10;
        scriptedBattle();
        assertTrue(game.world.partySlots[1].dead);
        game.world.board.hpCap = 30000;
        game.world.auxBoard.mp = 500;
        castSpell(s -> s.index == 19);
        until(() -> game.world.board.hp > 0 && game.world.battlePhase == 0);
        assertFalse(game.world.partySlots[1].dead);
    }

    @Test
    public void dropsComeFromTheEnemiesTier() throws Exception {
        scriptedBattle();
        Method drops = GameCanvas.class.getDeclaredMethod("randomDrops", int.class);
        drops.setAccessible(true);
        for (GameItem item : (GameItem[]) drops.invoke(game.world, 3000)) {
            assertEquals(3, item.getTier());
        }
    }
}
