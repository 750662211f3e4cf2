/*
 * Drives a running game through scene 1 and its menus by feeding key presses frame by frame, then
 * reads the game's fields to check the outcome. Each test starts from a new game built in setUp.
 * The static helpers build on one another: step moves one tile, walkTo chains steps, interact
 * faces a wall spot from below, warp walks onto the warp tile, and openPauseMenu and openPage
 * reach the menu pages. Tests wait on pairs of game.state and game.world.state before the next
 * key, so each key lands on the screen it was meant for. Some tests set gold, hp, mp, flags or the
 * bag directly to reach a case quickly.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The world jobs in scene 1: walking, triggers, text on the map, the menus, the shop, saving. */
public class WorldTest extends Play {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so no test sees the map, bag or flags another test left behind.
        start();
        newGame();
    }

    /** Walks one tile in the direction of the key and waits until the hero stands still again. */
    static void step(int key) throws Exception {
        hold(key, 3);
        // Tiles are 16 pixels and a resting hero's centre sits at offset 8, so the wait ends only
        // once movement has stopped on a tile centre, e.g. posX 40 for tile 2.
        until(() -> game.player.velocityX == 0 && game.player.velocityY == 0 && game.player.posX % 16 == 8 && game.player.posY % 16 == 8);
    }

    static void walkTo(int x, int y) throws Exception {
        // Legs run in a fixed order (down, right, left, up), so the route is L-shaped. Each leg
        // stops after 60 steps, so a blocking wall ends the loop and the asserts below report the
        // tile actually reached.
        for (int i = 0; i < 60 && game.player.tileY < y; i++) step(DOWN);
        for (int i = 0; i < 60 && game.player.tileX < x; i++) step(RIGHT);
        for (int i = 0; i < 60 && game.player.tileX > x; i++) step(LEFT);
        for (int i = 0; i < 60 && game.player.tileY > y; i++) step(UP);
        assertEquals(x, game.player.tileX);
        assertEquals(y, game.player.tileY);
    }

    /** Comes up from row 8 onto (x,7) below the wall, faces it and presses fire. */
    static void interact(int x) throws Exception {
        // Stopping on row 8 first makes the step up land on (x,7); the extra UP press leaves the
        // hero facing the wall when FIRE is pressed.
        walkTo(x, 8);
        step(UP);
        press(UP);
        press(FIRE);
    }

    /** Takes the warp at (2,22), which leads from scene 1 to scene 2 and back. */
    static void warp(int label) throws Exception {
        // From (2,21) one step down reaches the warp tile; the wait ends only when the target
        // label is current and both states are back to 2 and 0.
        walkTo(2, 21);
        step(DOWN);
        until(() -> game.currentLevel == label && game.state == 2 && game.world.state == 0);
    }

    static void openPauseMenu() throws Exception {
        press(SOFT_LEFT);
        until(() -> game.world.state == 2 && game.state == 2);
    }

    /** Opens the given row's page from the pause menu. */
    static void openPage(int row) throws Exception {
        // The row is written straight into mainMenuRow rather than reached with keys, and the wait
        // checks that menuPage matches it.
        game.world.mainMenuRow = row;
        press(FIRE);
        until(() -> game.world.state == 4 && game.world.menuPage == row && game.state == 2);
    }

    @Test
    public void scriptOpsFillAPoolThenSwitchMapAndScript() throws Exception {
        // Cleared first so the final assert sees only errors logged while this script runs.
        Game.errorLog = "";
        ScriptRunner scene = game.script;
        scene.load("/ops.s", true);
        // The old runner is kept in scene, so the wait ends once a different runner has replaced
        // it and the map is idle.
        until(() -> game.script != scene && game.state == 2 && game.world.state == 0);
        // The script's pool yields two entries for fetchTyped(57, 1); the third fetch returns
        // null.
        assertNotNull(game.world.mapActors.fetchTyped(57, 1));
        assertNotNull(game.world.mapActors.fetchTyped(57, 1));
        assertNull(game.world.mapActors.fetchTyped(57, 1));
        frames(5);
        assertEquals("", Game.errorLog);
    }

    @Test
    public void walkingStopsAtWallsAndTheCameraFollows() throws Exception {
        // The first step left lands on column 2 and two more reach only column 1, so the wall
        // stops the hero there.
        step(LEFT);
        assertEquals(2, game.player.tileX);
        step(LEFT);
        step(LEFT);
        assertEquals(1, game.player.tileX);
        // At the top the camera has not scrolled; after walking down to row 20 it must have.
        assertEquals(0, TileMap.cameraY());
        walkTo(1, 20);
        assertEquals(20, game.player.tileY);
        assertTrue(TileMap.cameraY() > 0);
    }

    @Test
    public void textBoxPagesWithFireAndWakesTheScript() throws Exception {
        walkTo(4, 7);
        step(RIGHT);
        until(() -> game.world.textBoxOpen);
        // Pages through with up to 20 presses, stopping as soon as the box closes.
        for (int i = 0; i < 20 && game.world.textBoxOpen; i++) {
            press(FIRE);
        }
        assertFalse(game.world.textBoxOpen);
    }

    @Test
    public void potionShopBuysSellsAndLeaves() throws Exception {
        interact(7);
        until(() -> game.world.state == 5 && game.state == 2);
        int gold = game.world.board.gold;
        int bag = game.world.board.buffs.size();
        // Two FIRE presses buy the selected item. The price is read from the bag's new last
        // element, so the gold check holds for whichever item is selected.
        press(FIRE);
        press(FIRE);
        int price = ((GameItem) game.world.board.buffs.lastElement()).getPrice();
        assertEquals(gold - price, game.world.board.gold);
        assertEquals(bag + 1, game.world.board.buffs.size());
        frames(40);
        // With no gold, the same purchase must leave both gold and bag unchanged.
        game.world.board.gold = 0;
        press(FIRE);
        press(FIRE);
        assertEquals(0, game.world.board.gold);
        assertEquals(bag + 1, game.world.board.buffs.size());
        frames(40);
        // RIGHT switches to selling. Selling pays half the price with integer division, e.g. a
        // price of 25 gives 12 from zero gold.
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(price / 2, game.world.board.gold);
        assertEquals(bag, game.world.board.buffs.size());
        frames(40);
        press(SOFT_RIGHT);
        until(() -> game.state == 2 && game.world.state == 0);
        // Leaving puts the hero back on (7,7), where interact left him.
        assertEquals(7, game.player.tileX);
        assertEquals(7, game.player.tileY);
    }

    @Test
    public void subtitleBannerWipeAndMoveEachWakeTheScript() throws Exception {
        interact(6);
        // Each wait starts only after the previous one ends, so the asserts check that the
        // subtitle is gone once the banner shows, and the banner is gone once the wipe ends.
        until(() -> game.world.subtitleShown);
        until(() -> game.world.bannerVisible);
        assertFalse(game.world.subtitleShown);
        until(() -> game.world.wipeShown);
        until(() -> !game.world.wipeShown);
        assertFalse(game.world.bannerVisible);
        Actor villager = game.world.mapActors.findByTag(1);
        // Row 12's centre is 12*16+8 = 200; the villager must come to rest there.
        until(() -> villager.posY == 12 * 16 + 8 && villager.velocityY == 0);
    }

    @Test
    public void equipmentShopListsEquipmentAndSellsFromABagOfThree() throws Exception {
        // Emptied so the bag holds just the three purchases.
        game.world.board.buffs.removeAllElements();
        interact(8);
        until(() -> game.world.state == 5 && game.state == 2);
        for (int i = 0; i < 3; i++) {
            press(FIRE);
            press(FIRE);
            frames(40);
        }
        assertTrue(game.world.board.buffs.lastElement() instanceof Equipment);
        assertEquals(3, game.world.board.buffs.size());
        Game.errorLog = "";
        // Opening the selling side with a bag of three must log no error.
        press(RIGHT);
        assertEquals("", Game.errorLog);
    }

    @Test
    public void storyDialogRevealsThenLoadsItsScene() throws Exception {
        interact(10);
        readDialog();
        until(() -> game.state == 2 && game.world.state == 0);
        // The hero ends on (10,8), one row below the tile interact left him on.
        assertEquals(10, game.player.tileX);
        assertEquals(8, game.player.tileY);
    }

    @Test
    public void endingFromTheSceneReturnsToTheMenu() throws Exception {
        interact(11);
        // The game must pass through state 16 before reaching state 5.
        until(() -> game.state == 16);
        until(() -> game.state == 5);
    }

    @Test
    public void scriptSpawnsTheVillager() throws Exception {
        Actor villager = game.world.mapActors.findByTag(1);
        assertNotNull(villager);
        // Column 15's centre: 15*16+8 = 248.
        assertEquals(15 * 16 + 8, villager.posX);
    }

    @Test
    public void warpsLoadTheTargetSceneAtItsTileAndTheTownHasNoEncounters() throws Exception {
        // Scene 2 places the hero on (3,7); returning to scene 1 places him on (3,8).
        warp(2);
        assertEquals(3, game.player.tileX);
        assertEquals(7, game.player.tileY);
        warp(1);
        assertEquals(3, game.player.tileX);
        assertEquals(8, game.player.tileY);
        // A long walk along row 21 and up column 16; state 0 at the end shows no encounter began.
        walkTo(1, 21);
        walkTo(16, 21);
        walkTo(16, 8);
        assertEquals(0, game.world.state);
    }

    @Test
    public void savePointSavesAndContinueRestoresIt() throws Exception {
        walkTo(3, 9);
        // Marked values set before saving and checked again after the restart.
        game.world.board.gold = 777;
        game.world.board.buffs.addElement(GameItem.create(93));
        game.globalFlags.flags[10] = 1;
        press(FIRE);
        assertEquals("游戏已保存", worldField("messageText"));
        // Counted after saving, so it includes the added item.
        int bag = game.world.board.buffs.size();
        // Discards the running game; menuIndex 1 with FIRE on the main menu must restore scene 1
        // at the saved tile (3,9).
        start();
        toMainMenu();
        game.menuIndex = 1;
        press(FIRE);
        until(() -> game.state == 2 && game.world.state == 0 && game.currentLevel == 1);
        assertEquals(3, game.player.tileX);
        assertEquals(9, game.player.tileY);
        assertEquals(777, game.world.board.gold);
        assertEquals(20, game.world.board.level);
        assertEquals(bag, game.world.board.buffs.size());
        assertEquals(1, game.globalFlags.flags[10]);
    }

    @Test
    public void pauseMenuPagesOpenAndGoBack() throws Exception {
        openPauseMenu();
        // Rows 0 to 4 are each opened and then closed with SOFT_RIGHT, which must return to the
        // pause menu; one more SOFT_RIGHT closes the menu.
        for (int row = 0; row < 5; row++) {
            openPage(row);
            press(SOFT_RIGHT);
            until(() -> game.world.state == 2 && game.state == 2);
        }
        press(SOFT_RIGHT);
        assertEquals(0, game.world.state);
    }

    @Test
    public void potionFromTheBagHealsAndLeavesTheBag() throws Exception {
        // The bag holds only item 93 and hp is 1, so using the item must raise hp and empty the
        // bag.
        game.world.board.buffs.removeAllElements();
        game.world.board.buffs.addElement(GameItem.create(93));
        game.world.board.hp = 1;
        openPauseMenu();
        openPage(4);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertTrue(game.world.board.hp > 1);
        assertEquals(0, game.world.board.buffs.size());
    }

    @Test
    public void listMenuRowsLeadWhereTheySay() throws Exception {
        // SOFT_RIGHT on the map opens the list menu. Row 2 leads to state 15, whose SOFT_RIGHT
        // returns to the map, and row 4 leads to state 5.
        press(SOFT_RIGHT);
        until(() -> game.world.state == 6 && game.state == 2);
        game.world.listMenuRow = 2;
        press(FIRE);
        until(() -> game.state == 15);
        press(SOFT_RIGHT);
        until(() -> game.state == 2);
        press(SOFT_RIGHT);
        until(() -> game.world.state == 6);
        game.world.listMenuRow = 4;
        press(FIRE);
        until(() -> game.state == 5);
    }

    @Test
    public void equipmentGoesOnlyIntoItsOwnSlot() throws Exception {
        Equipment sword = null;
        // Scans ids upward from 37 and keeps the first item whose category is not 1.
        for (int id = 37; sword == null || sword.category == 1; id++) {
            sword = (Equipment) GameItem.create(id);
        }
        game.world.board.buffs.removeAllElements();
        game.world.board.buffs.addElement(sword);
        openPauseMenu();
        openPage(1);
        until(() -> !game.world.paintPending);
        // For kind 0 to 3, (kind + 1) % 4 always differs from kind (e.g. kind 3 gives slot 0), so
        // this try must fail and keep the item in the bag.
        game.world.equipSlot = (sword.kind + 1) % 4;
        press(FIRE);
        until(() -> game.world.ended && !game.world.paintPending);
        game.world.assets.selected = 0;
        press(FIRE);
        assertEquals("不能装备在此位置", worldField("errorText"));
        assertEquals(1, game.world.board.buffs.size());
        press(SOFT_RIGHT);
        until(() -> !game.world.ended && !game.world.paintPending);
        // Repeats the same steps with the item's own slot; the item moves from the bag into
        // equipment[kind].
        game.world.equipSlot = sword.kind;
        press(FIRE);
        until(() -> game.world.ended && !game.world.paintPending);
        game.world.assets.selected = 0;
        press(FIRE);
        assertSame(sword, game.world.board.equipment[sword.kind]);
        assertEquals(0, game.world.board.buffs.size());
    }

    @Test
    public void treasureGivesAnItemOnceAndStaysTakenWhenTheSceneReloads() throws Exception {
        int bag = game.world.board.buffs.size();
        walkTo(13, 8);
        press(RIGHT);
        press(FIRE);
        assertEquals(bag + 1, game.world.board.buffs.size());
        assertTrue(((String) worldField("messageText")).startsWith("得到"));
        // A shop visit comes between the two tries at the treasure, and the second try must add
        // nothing.
        interact(7);
        until(() -> game.world.state == 5 && game.state == 2);
        press(SOFT_RIGHT);
        until(() -> game.state == 2 && game.world.state == 0);
        walkTo(13, 8);
        press(RIGHT);
        press(FIRE);
        assertEquals(bag + 1, game.world.board.buffs.size());
    }

    static String questText() throws Exception {
        openPauseMenu();
        openPage(3);
        // Joins the page's skillNames into one string, then backs out of the page and the pause
        // menu.
        String text = String.join("", (String[]) worldField("skillNames"));
        press(SOFT_RIGHT);
        until(() -> game.world.state == 2 && game.state == 2);
        press(SOFT_RIGHT);
        return text;
    }

    @Test
    public void questLogFollowsTheFlags() throws Exception {
        assertEquals(GameCanvas.questTexts[0], questText());
        // Once flag 17 is set, the log shows the second quest text with flag 19 as the count; a
        // value of 3 gives " (3/10)".
        game.globalFlags.flags[17] = 1;
        game.globalFlags.flags[19] = 3;
        assertEquals(GameCanvas.questTexts[1] + " (3/10)", questText());
    }

    @Test
    public void tifasHealingSpellNeedsManaThenHeals() throws Exception {
        warp(2);
        game.world.board.hp = 1;
        game.world.auxBoard.mp = 0;
        openPauseMenu();
        openPage(2);
        // KEY_POUND switches to the second hero (menuHero 1), whose first slot holds auxBoard's
        // first debuff.
        press(Canvas.KEY_POUND);
        until(() -> game.state == 2);
        assertEquals(1, game.world.menuHero);
        assertSame(game.world.auxBoard.debuffs.firstElement(), ((GameItem[]) worldField("itemSlots"))[0]);
        int i = spellIndex(s -> s.isHealingItem());
        Spell heal = (Spell) ((GameItem[]) worldField("itemSlots"))[i];
        game.world.assets.selected = i;
        // With mp 0, the cast must fail with the low-mana caption.
        press(FIRE);
        press(FIRE);
        assertEquals("魔法值不足", game.world.caption);
        // Mana is set to the cost plus 5, so exactly 5 left afterwards proves one cast was
        // charged.
        game.world.auxBoard.mp = heal.manaCost + 5;
        frames(20);
        for (int k = 0; k < 3 && game.world.board.hp == 1; k++) {
            press(FIRE);
        }
        assertTrue(game.world.board.hp > 1);
        assertEquals(5, game.world.auxBoard.mp);
        // The spell with targetKind 3 must raise both heroes' hp from 1 for a single cost.
        i = spellIndex(s -> s.isHealingItem() && s.targetKind == 3);
        Spell partyHeal = (Spell) ((GameItem[]) worldField("itemSlots"))[i];
        game.world.assets.selected = i;
        game.world.board.hp = 1;
        game.world.auxBoard.hp = 1;
        game.world.auxBoard.mp = partyHeal.manaCost + 5;
        press(FIRE);
        press(FIRE);
        assertTrue(game.world.board.hp > 1 && game.world.auxBoard.hp > 1);
        assertEquals(5, game.world.auxBoard.mp);
        // A further FIRE must not charge mana again.
        press(FIRE);
        assertEquals(5, game.world.auxBoard.mp);
    }
}
