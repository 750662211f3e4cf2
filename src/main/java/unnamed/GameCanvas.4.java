package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public boolean started;
    public ActorManager mapActors;
    public PlayerStats firstStats;
    public PlayerStats secondStats;
    public byte itemMenuMode;
    public int[] enemyPool;
    public int[][] enemyTable;
    public boolean battleActive;
    public int[] extraIds;
    public int[][] extraTable;
    public int tick;
    public int actionType;
    public int actorIndex;
    public int targetIndex;
    public int actionStep;
    public int targetSide;
    public int roundCount;
    public static int sharedCounter;
    public Soldier[] savedAllies;
    public Soldier[] savedEnemies;
    public Spell selectedSpell;
    public int spellTarget;
    public int phase;
    public int turnIndex;
    public int selectedAlly;
    public boolean acting;
    public int selectedEnemy;
    public boolean finished;
    public Soldier[] allies;
    public Soldier[] enemies;
    public static final int[][] curveTable;
    public ActorManager battleActors;
    public int resultCode;
    public int resultTimer;
    public int commandIndex;
    public int backgroundId;
    private GameItem[] gridItems;
    public ScrollGrid itemGrid;
    public String message;
    public String pendingMessage;
    public int messageOffset;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int messageTicks;
    public int messageDelay;
    public boolean hasPendingMessage;
    public String[] choices;
    public int choiceIndex;
    public boolean choosing;
    public int choiceContext;
    private boolean inputLocked;
    public int animFrame;

    private void startRandomBattle() {
        Game.getInstance().battleState = 3;
        Game.getInstance().battleResult = -1;
        final int enemyCount = GfxUtil.randomInt(1, 3);
        final int[] party = new int[2];
        if (getLayoutMode() == 1) {
            party[0] = -1;
            party[1] = 72;
        } else if (getLayoutMode() == 2) {
            party[0] = 73;
            party[1] = 72;
        }
        final int[] foes = new int[3];
        for (int i = 0; i < foes.length; ++i) {
            foes[i] = -1;
        }
        switch (enemyCount) {
            case 1: {
                foes[1] = this.enemyPool[GfxUtil.randomInt(0, this.enemyPool.length - 1)];
                break;
            }
            case 2: {
                foes[1] = this.enemyPool[GfxUtil.randomInt(0, this.enemyPool.length - 1)];
                foes[2] = this.enemyPool[GfxUtil.randomInt(0, this.enemyPool.length - 1)];
                break;
            }
            case 3: {
                foes[0] = this.enemyPool[GfxUtil.randomInt(0, this.enemyPool.length - 1)];
                foes[1] = this.enemyPool[GfxUtil.randomInt(0, this.enemyPool.length - 1)];
                foes[2] = this.enemyPool[GfxUtil.randomInt(0, this.enemyPool.length - 1)];
                break;
            }
            default: {
                break;
            }
        }
        this.resultTimer = 0;
        this.resultCode = -1;
        Game.getInstance().startBattle(party, foes);
    }

    public final void endBattle() {
        this.releaseBattle();
        if (ShopMenu.getInstance() != null) {
            ShopMenu.getInstance().clearEffects();
        }
        Game.getInstance().loadMap(Game.getInstance().returnMapId, false);
        Game.getInstance().setState(Game.getInstance().returnState);
    }

    private void releaseBattle() {
        this.firstStats.clearBonuses();
        this.secondStats.clearBonuses();
        Game.getInstance().battleAllies = null;
        Game.getInstance().battleEnemies = null;
        this.battleActors.releaseAll();
        this.battleActors.clear();
        ActorManager.unloadAll();
    }

    private void updateBattle() {
        switch (this.phase) {
            case 0: {
                this.battleActors.collectVisible();
                this.battleActors.tickActors();
                this.updateCommandMenu();
                return;
            }
            case 1: {
                this.battleActors.collectVisible();
                this.battleActors.tickActors();
                this.updateEnemySelection();
                return;
            }
            case 2: {
                if (this.choosing) {
                    int choice;
                    if ((choice = this.updateChoice()) == 0) {
                        if (((Spell) this.gridItems[this.itemGrid.selected]).mpCost > this.allies[this.turnIndex].stats.mp) {
                            this.choosing = false;
                            this.showTimedMessage("魔法值不足", 10, this.gridItems[this.itemGrid.selected].getLabel());
                            return;
                        }
                        this.castSelectedSpell();
                        return;
                    }
                    if (choice == 1) {
                        this.choosing = false;
                        return;
                    }
                    break;
                }
                this.updateSpellMenu();
                return;
            }
            case 3: {
                if (this.choosing) {
                    switch (this.choiceContext) {
                        case 0: {
                            int choice;
                            if ((choice = this.updateChoice()) == 0) {
                                if (this.gridItems[this.itemGrid.selected].index == 123) {
                                    this.firstStats.openedChests.removeElementAt(this.itemGrid.selected);
                                    this.targetSide = 0;
                                    this.queueAction();
                                    this.choosing = false;
                                    this.nextTurn();
                                    return;
                                }
                                String[] names;
                                if (getLayoutMode() == 1) {
                                    names = new String[] { "凯拉" };
                                } else {
                                    names = new String[] { "凯拉", "蒂法" };
                                }
                                this.openChoice(names, 2);
                                return;
                            }
                            if (choice == 1) {
                                this.choosing = false;
                                return;
                            }
                            return;
                        }
                        case 2: {
                            switch (this.updateChoice()) {
                                case 0: {
                                    this.targetIndex = 1;
                                    this.firstStats.openedChests.removeElementAt(this.itemGrid.selected);
                                    this.targetSide = 0;
                                    this.queueAction();
                                    this.choosing = false;
                                    do {
                                        ++this.turnIndex;
                                        this.selectedAlly = this.turnIndex;
                                        if (this.selectedAlly >= this.allies.length) {
                                            this.prepareEnemyActions();
                                            this.startActions();
                                            return;
                                        }
                                    } while (this.allies[this.selectedAlly] == null);
                                    this.resetCommandPhase();
                                    return;
                                }
                                case 1: {
                                    this.targetIndex = 0;
                                    this.firstStats.openedChests.removeElementAt(this.itemGrid.selected);
                                    this.targetSide = 0;
                                    this.queueAction();
                                    this.choosing = false;
                                    do {
                                        ++this.turnIndex;
                                        this.selectedAlly = this.turnIndex;
                                        if (this.selectedAlly >= this.allies.length) {
                                            this.prepareEnemyActions();
                                            this.startActions();
                                            return;
                                        }
                                    } while (this.allies[this.selectedAlly] == null);
                                    this.resetCommandPhase();
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                this.updateItemMenu();
                return;
            }
            case 4: {
                this.battleActors.collectVisible();
                this.battleActors.tickActors();
                this.updateActionPhase();
                return;
            }
            case 5: {
                this.battleActors.collectVisible();
                this.battleActors.tickActors();
                if (this.allAtHome()) {
                    this.phase = 0;
                    Game.requestRepaint();
                    return;
                }
                break;
            }
            case 6: {
                this.battleActors.collectVisible();
                this.battleActors.tickActors();
                this.updateAllySelection();
                return;
            }
            case 7: {
                this.battleActors.collectVisible();
                this.battleActors.tickActors();
                this.updateEnding();
                break;
            }
            default: {
                break;
            }
        }
    }

    private boolean allAtHome() {
        for (int i = 0; i < this.allies.length; ++i) {
            if (this.allies[i] != null && !this.allies[i].isAtHome()) {
                return false;
            }
        }
        for (int j = 0; j < this.enemies.length; ++j) {
            if (this.enemies[j] != null && !this.enemies[j].isAtHome()) {
                return false;
            }
        }
        return true;
    }

    private void beginReturn() {
        this.phase = 5;
        if (this.phase != 1 && this.phase != 6 && this.phase != 0) {
            Game.getInstance().changeScreen(11, (byte)2);
        }
        Game.requestRepaint();
    }

    public static void preloadImages() {
        ActorManager.loadResource(14);
        ActorManager.loadResource(15);
        ActorManager.loadResource(16);
        ActorManager.loadResource(17);
        ActorManager.loadResource(18);
        ActorManager.loadResource(19);
        ActorManager.loadResource(20);
        ActorManager.loadResource(46);
        ActorManager.loadResource(53);
    }

    private void drawScene(final Renderer renderer, final Graphics graphics) {
        switch (this.phase) {
            case 0: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawTurnMarker(graphics);
                this.drawHud(graphics);
                this.drawPrompt(graphics);
                return;
            }
            case 1: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawEnemyCursor(graphics);
                this.drawHud(graphics);
                return;
            }
            case 2: {
                this.drawSpellMenu(graphics);
                return;
            }
            case 3: {
                this.drawItemMenu(graphics);
                return;
            }
            case 4: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawHud(graphics);
                return;
            }
            case 5: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawHud(graphics);
                return;
            }
            case 6: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawAllyCursor(graphics);
                this.drawHud(graphics);
                return;
            }
            case 7: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawHud(graphics);
                this.drawPrompt(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void drawBackground(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage((Image)ActorManager.loadResource(this.backgroundId), 0, 56, 20);
    }

    private void enterCommandPhase(final boolean resetCursor) {
        this.phase = 0;
        if (resetCursor) {
            this.commandIndex = 0;
        }
        this.acting = false;
        if (this.phase != 1 && this.phase != 6 && this.phase != 0) {
            Game.getInstance().changeScreen(11, (byte)2);
        }
        Game.requestRepaint();
    }

    private void resetCommandPhase() {
        this.enterCommandPhase(true);
    }

    private void drawHud(final Graphics graphics) {
        graphics.drawImage((Image)ActorManager.loadResource(19), 0, 0, 20);
        final Image image = (Image)ActorManager.loadResource(15);
        final Image image2 = (Image)ActorManager.loadResource(20);
        this.drawStats(graphics, 0, 2, 120, this.firstStats, 0);
        if (getLayoutMode() == 2) {
            this.drawStats(graphics, 120, 2, 120, this.secondStats, 1);
        }
        graphics.drawImage(image, 0, 320, 36);
        GfxUtil.drawDigit(graphics, 16, 316, 36, image2, this.commandIndex, 5, 1);
        this.drawCommandBar(graphics, 41, 292, 190);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawStatPair(final Graphics graphics, final Image currentFont, final Image image, final int n, final int n2, final String s, final String s2) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(image, n, n2, 20);
        GfxUtil.drawNumber(graphics, n, n2, 24, currentFont, s);
        GfxUtil.drawNumber(graphics, n + image.getWidth(), n2, 20, currentFont, s2);
    }

    private void drawStats(final Graphics graphics, final int n, final int n2, final int n3, final PlayerStats playerStats, final int n4) {
        final Image image = (Image)ActorManager.loadResource(17);
        final Image image2 = (Image)ActorManager.loadResource(18);
        final Image image3 = (Image)ActorManager.loadResource(107);
        GfxUtil.drawDigit(graphics, n + (n3 >> 1) - 20, n2, 20, image, n4, 2, 0);
        drawStatPair(graphics, image2, image3, n + (n3 >> 1), n2 + image.getHeight(), new StringBuffer().append(playerStats.hp).toString(),
                new StringBuffer().append(playerStats.hpCap).toString());
        drawStatPair(graphics, image2, image3, n + (n3 >> 1), n2 + image.getHeight() + image2.getHeight(),
                new StringBuffer().append(playerStats.mp).toString(), new StringBuffer().append(playerStats.mpCap).toString());
    }

    private void drawCommandBar(final Graphics graphics, final int n, final int n2, final int n3) {
        final int n4 = n3 / 5;
        final Image image = (Image)ActorManager.loadResource(16);
        final Image image2 = (Image)ActorManager.loadResource(14);
        for (int i = 0; i < 5; ++i) {
            int n5;
            if (i == this.commandIndex) {
                n5 = 3;
            } else {
                n5 = 0;
            }
            GfxUtil.drawDigit(graphics, n + n4 * i, n2 - n5, 20, image, i, 5, 0);
            if (i == this.commandIndex) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(image2, n + n4 * i, n2 - n5, 20);
            }
        }
    }

    private void updateCommandMenu() {
        if (this.inputLocked) {
            return;
        }
        if (this.allies[this.selectedAlly] == null || this.allies[this.selectedAlly].dead) {
            this.nextTurn();
        }
        switch (Game.readKey(0)) {
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                if (this.commandIndex > 0) {
                    this.commandIndex--;
                    return;
                }
                break;
            }
            case 4: {
                if (this.commandIndex < 4) {
                    ++this.commandIndex;
                    return;
                }
                break;
            }
            case 5:
            case 6: {
                switch (this.commandIndex) {
                    case 0: {
                        this.openEnemySelect();
                        this.actionType = 0;
                        this.actorIndex = this.selectedAlly;
                        this.actionStep = 0;
                        return;
                    }
                    case 1: {
                        this.actorIndex = this.selectedAlly;
                        this.actionStep = 0;
                        this.openSpellMenu();
                        return;
                    }
                    case 2: {
                        this.actorIndex = this.selectedAlly;
                        this.actionStep = 0;
                        this.actionType = 1;
                        this.openItemMenu();
                        return;
                    }
                    case 3: {
                        this.actionStep = 0;
                        this.actionType = 54;
                        this.actorIndex = this.selectedAlly;
                        this.commitAction();
                        return;
                    }
                    case 4: {
                        this.actionStep = 0;
                        this.actionType = 55;
                        this.actorIndex = this.selectedAlly;
                        this.commitAction();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    private void updateAllySelection() {
        final int key = Game.readKey(0);
        int i = this.selectedAlly;
        switch (key) {
            case 1:
            case 3: {
                do {
                    if (--i < 0) {
                        return;
                    }
                    if (this.allies[i] != null && !this.allies[i].dead) {
                        this.selectedAlly = i;
                        return;
                    }
                } while (i >= 0);
                return;
            }
            case 2:
            case 4: {
                do {
                    ++i;
                    if (i > this.allies.length - 1) {
                        return;
                    }
                    if (this.allies[i] != null && !this.allies[i].dead) {
                        this.selectedAlly = i;
                        return;
                    }
                } while (i < this.allies.length);
                return;
            }
            case 5:
            case 6: {
                this.targetIndex = this.selectedAlly;
                this.targetSide = 0;
                this.queueAction();
                do {
                    ++this.turnIndex;
                    this.selectedAlly = this.turnIndex;
                    if (this.selectedAlly >= this.allies.length) {
                        this.prepareEnemyActions();
                        this.startActions();
                        return;
                    }
                } while (this.allies[this.selectedAlly] == null || this.allies[i].dead);
                this.resetCommandPhase();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateEnemySelection() {
        final int key = Game.readKey(0);
        int i = this.selectedEnemy;
        switch (key) {
            case 1:
            case 3: {
                do {
                    if (--i < 0) {
                        return;
                    }
                    if (this.enemies[i] != null && !this.enemies[i].dead) {
                        this.selectedEnemy = i;
                        return;
                    }
                } while (i >= 0);
                return;
            }
            case 2:
            case 4: {
                do {
                    ++i;
                    if (i > this.enemies.length - 1) {
                        return;
                    }
                    if (this.enemies[i] != null && !this.enemies[i].dead) {
                        this.selectedEnemy = i;
                        return;
                    }
                } while (i < this.enemies.length);
                return;
            }
            case 5:
            case 6: {
                this.targetIndex = this.selectedEnemy;
                this.targetSide = 1;
                this.queueAction();
                do {
                    ++this.turnIndex;
                    this.selectedAlly = this.turnIndex;
                    if (this.selectedAlly >= this.allies.length) {
                        this.prepareEnemyActions();
                        this.startActions();
                        return;
                    }
                } while (this.allies[this.selectedAlly] == null || this.allies[this.selectedAlly].dead);
                this.resetCommandPhase();
                return;
            }
            case 7: {
                this.enterCommandPhase(false);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void openItemMenu() {
        this.phase = 3;
        this.showPartyItems();
    }

    public static void preloadItems() {
        ActorManager.loadResource(47);
        ActorManager.loadResource(48);
        ActorManager.loadResource(50);
        ActorManager.loadResource(51);
        ActorManager.loadResource(52);
        ActorManager.loadResource(105);
    }

    private void drawItemMenu(final Graphics graphics) {
        graphics.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
        drawMenuTitle(graphics, 80);
        this.drawGrid(graphics, 120 - (this.itemGrid.totalWidth >> 1), 87);
        this.drawMenuHeader(graphics);
        this.drawMenuFooter(graphics);
        drawMenuArrows(graphics);
    }

    private static void drawMenuArrows(final Graphics graphics) {
        final Image image = (Image)ActorManager.loadResource(210);
        final Image image2 = (Image)ActorManager.loadResource(211);
        if (image != null && image2 != null) {
            graphics.drawImage(image, 0, 160, 20);
            graphics.drawImage(image2, 240, 160, 24);
        }
    }

    // Pads the grid to at least one full page and to whole rows.
    private void fillGrid(final Vector vector) {
        this.gridItems = null;
        int size;
        if ((size = vector.size()) < this.itemGrid.columnCount * this.itemGrid.visibleRows) {
            size = this.itemGrid.columnCount * this.itemGrid.visibleRows;
        } else if (size % this.itemGrid.columnCount > 0) {
            size = (size / this.itemGrid.columnCount + 1) * this.itemGrid.columnCount;
        }
        this.gridItems = new GameItem[size];
        for (int i = 0; i < this.gridItems.length; ++i) {
            if (i < vector.size()) {
                this.gridItems[i] = (GameItem)vector.elementAt(i);
            } else {
                this.gridItems[i] = null;
            }
        }
    }

    private void showPartyItems() {
        this.itemGrid.columnCount = 4;
        this.itemGrid.visibleRows = 2;
        this.fillGrid(this.firstStats.openedChests);
        this.itemGrid.setup(0, 22, 22, this.gridItems.length);
        String label;
        if (this.gridItems[0] == null) {
            label = "";
        } else {
            label = this.gridItems[0].getLabel();
        }
        this.showMessage(label);
    }

    private void showItems(final PlayerStats playerStats) {
        this.itemGrid.columnCount = 4;
        this.itemGrid.visibleRows = 2;
        this.fillGrid(playerStats.openedChests);
        this.itemGrid.setup(0, 22, 22, this.gridItems.length);
        String label;
        if (this.gridItems[0] == null) {
            label = "";
        } else {
            label = this.gridItems[0].getLabel();
        }
        this.showMessage(label);
    }

    private void showSpells() {
        this.itemGrid.columnCount = 4;
        this.itemGrid.visibleRows = 2;
        this.fillGrid(this.allies[this.selectedAlly].stats.items);
        this.itemGrid.setup(0, 22, 22, this.gridItems.length);
        String label;
        if (this.gridItems[0] == null) {
            label = "";
        } else {
            label = this.gridItems[0].getLabel();
        }
        this.showMessage(label);
    }

    private static void drawMenuTitle(final Graphics graphics, final int n) {
        graphics.drawImage((Image)ActorManager.loadResource(48), 120, n, 17);
    }

    private void drawGrid(final Graphics graphics, final int x, final int y) {
        final int first = this.itemGrid.topRow * this.itemGrid.columnCount;
        final int last = this.itemGrid.topRow * this.itemGrid.columnCount + this.itemGrid.columnCount * this.itemGrid.visibleRows;
        // Release the icons of the rows just above and below the visible page.
        for (int i = first - this.itemGrid.columnCount; i < first - this.itemGrid.columnCount + 4; ++i) {
            if (i >= 0 && this.gridItems != null && i < this.gridItems.length && this.gridItems[i] != null) {
                ActorManager.unloadResource(this.gridItems[i].imageId);
            }
        }
        for (int j = last; j < last + 4; ++j) {
            if (j >= 0 && this.gridItems != null && j < this.gridItems.length && this.gridItems[j] != null) {
                ActorManager.unloadResource(this.gridItems[j].imageId);
            }
        }
        for (int k = first; k < last; ++k) {
            final int cellX = x + this.itemGrid.padding + k % this.itemGrid.columnCount * (this.itemGrid.itemWidth + this.itemGrid.spacing);
            final int cellY = y + this.itemGrid.padding + k / this.itemGrid.columnCount * (this.itemGrid.itemHeight + this.itemGrid.spacing) - this.itemGrid.topRow * (this.itemGrid.itemHeight + this.itemGrid.spacing);
            Image icon;
            if (this.gridItems[k] == null) {
                icon = null;
            } else {
                icon = (Image)ActorManager.loadResource(this.gridItems[k].imageId);
            }
            if (icon == null) {
                graphics.setColor(0);
                graphics.fillRect(cellX, cellY, 22, 22);
            } else {
                graphics.drawImage(icon, cellX, cellY, 20);
            }
            if (this.itemGrid.selected == k) {
                graphics.drawImage((Image)ActorManager.loadResource(14), cellX, cellY, 20);
            }
        }
        if (this.choosing) {
            this.drawChoices(graphics);
        } else {
            this.drawMessage(graphics);
        }
        graphics.setClip(0, 0, 240, 320);
        this.itemGrid.drawScrollBar(graphics, x + 149, y + 8, 2, 66);
    }

    private void updateItemMenu() {
        this.tickMessage();
        final int key = Game.readKey(0);
        this.itemGrid.moveCursor(key);
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4: {
                if (this.itemGrid.selected < this.gridItems.length && this.gridItems[this.itemGrid.selected] != null) {
                    this.showMessage(this.gridItems[this.itemGrid.selected].getLabel());
                    return;
                }
                this.showMessage("");
                return;
            }
            case 5:
            case 6: {
                if (this.gridItems[this.itemGrid.selected] != null && this.gridItems[this.itemGrid.selected].isCompleted()) {
                    this.actionType = this.gridItems[this.itemGrid.selected].getTargetType();
                    this.openChoice(new String[] { "使用", "取消" }, 0);
                    return;
                }
                break;
            }
            case 7: {
                if (this.itemMenuMode == 3) {
                    this.resetCommandPhase();
                    return;
                }
                this.itemMenuMode = 2;
                Game.getInstance().changeScreen(12, (byte)2);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void showMessageAt(final String s, final int x, final int y, final int width) {
        this.message = s;
        this.messageOffset = 0;
        this.messageX = x;
        this.messageY = y;
        this.messageWidth = width;
        this.messageTicks = 0;
        this.messageDelay = 0;
        this.hasPendingMessage = false;
    }

    private void showMessage(final String s) {
        this.showMessageAt(s, 38, 196, 164);
    }

    // Shows a message, then switches to the next one after the given delay.
    private void showTimedMessage(final String s, final int delay, final String next) {
        this.showMessage(s);
        this.pendingMessage = next;
        this.messageDelay = delay;
        this.hasPendingMessage = true;
    }

    private void drawMessage(final Graphics graphics) {
        if (this.message == null) {
            return;
        }
        graphics.setClip(this.messageX, this.messageY - (graphics.getFont().getHeight() >> 1), this.messageWidth, graphics.getFont().getHeight());
        graphics.drawString(this.message, this.messageX + this.messageOffset, this.messageY - (graphics.getFont().getHeight() >> 1), 20);
        graphics.setClip(0, 0, 240, 320);
    }

    private void tickMessage() {
        if (this.hasPendingMessage && this.messageDelay-- < 0) {
            this.showMessage(this.pendingMessage);
        }
        if (this.message == null) {
            return;
        }
        this.messageTicks++;
        if (Game.font.stringWidth(this.message) > this.messageWidth && this.messageTicks > 15) {
            this.messageOffset -= 3;
        }
        if (this.message != null && this.messageOffset + this.messageX + Game.font.stringWidth(this.message) < this.messageX) {
            this.messageOffset = this.messageWidth;
        }
    }

    private void openChoice(final String[] options, final int context) {
        this.choices = options;
        this.choiceIndex = 0;
        this.choosing = true;
        this.choiceContext = context;
    }

    private void drawChoices(final Graphics graphics) {
        if (this.choices == null) {
            return;
        }
        final Image image = (Image)ActorManager.loadResource(105);
        final int n = this.messageWidth / this.choices.length;
        for (int i = 0; i < this.choices.length; ++i) {
            graphics.drawString(this.choices[i], this.messageX + 10 + n * i, this.messageY - (graphics.getFont().getHeight() >> 1), 20);
            if (this.choiceIndex == i) {
                graphics.drawImage(image, this.messageX + n * i, this.messageY - (image.getHeight() >> 1), 20);
            }
        }
    }

    private int updateChoice() {
        switch (Game.readKey(0)) {
            case 1:
            case 3: {
                if (this.choiceIndex <= 0) {
                    this.choiceIndex = this.choices.length - 1;
                    break;
                }
                --this.choiceIndex;
                break;
            }
            case 2:
            case 4: {
                if (this.choiceIndex >= this.choices.length - 1) {
                    this.choiceIndex = 0;
                    break;
                }
                ++this.choiceIndex;
                break;
            }
            case 5:
            case 6: {
                return this.confirmChoice();
            }
            case 7: {
                this.choosing = false;
                break;
            }
            default: {
                break;
            }
        }
        return -1;
    }

    private int confirmChoice() {
        this.choosing = false;
        return this.choiceIndex;
    }

    private void castSelectedSpell() {
        switch (((Spell) this.gridItems[this.itemGrid.selected]).targetMode) {
            case 0: {
                this.targetSide = 0;
                this.commitAction();
                break;
            }
            case 1: {
                if (((Spell) this.gridItems[this.itemGrid.selected]).index == 19) {
                    int fallen = 0;
                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] != null && this.allies[i].dead) {
                            fallen = i;
                            break;
                        }
                    }
                    this.targetSide = 0;
                    this.targetIndex = fallen;
                    this.commitAction();
                    return;
                }
                this.openAllySelect();
                return;
            }
            case 2: {
                this.openEnemySelect();
                return;
            }
            case 3: {
                if (((Spell) this.gridItems[this.itemGrid.selected]).index == 19) {
                    int fallen = 0;
                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] != null && this.allies[i].dead) {
                            fallen = i;
                            break;
                        }
                    }
                    this.targetSide = 0;
                    this.targetIndex = fallen;
                    this.commitAction();
                    return;
                }
                this.openAllAlliesTarget();
                return;
            }
            case 4: {
                this.openAllEnemiesTarget();
                return;
            }
            default: {
                break;
            }
        }
    }

    private void commitAction() {
        this.queueAction();
        this.nextTurn();
    }

    // Moves on to the next living ally; once every ally has acted, the round starts.
    private void nextTurn() {
        do {
            ++this.turnIndex;
            this.selectedAlly = this.turnIndex;
            if (this.selectedAlly >= this.allies.length) {
                this.prepareEnemyActions();
                this.startActions();
                return;
            }
        } while (this.allies[this.selectedAlly] == null || this.allies[this.selectedAlly].dead);
        this.resetCommandPhase();
    }

    private void openSpellMenu() {
        this.phase = 2;
        this.showSpells();
    }

    private void drawSpellMenu(final Graphics graphics) {
        graphics.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
        drawMenuTitle(graphics, 80);
        this.drawGrid(graphics, 120 - (this.itemGrid.totalWidth >> 1), 87);
        this.drawMenuHeader(graphics);
        this.drawMenuFooter(graphics);
        drawMenuArrows(graphics);
    }

    private void updateSpellMenu() {
        this.tickMessage();
        final int key = Game.readKey(0);
        this.itemGrid.moveCursor(key);
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4: {
                if (this.itemGrid.selected < this.gridItems.length && this.gridItems[this.itemGrid.selected] != null) {
                    this.showMessage(this.gridItems[this.itemGrid.selected].getLabel());
                    return;
                }
                this.showMessage("");
                return;
            }
            case 5:
            case 6: {
                if (this.gridItems[this.itemGrid.selected] != null && this.gridItems[this.itemGrid.selected].isIdle()) {
                    this.actionType = this.gridItems[this.itemGrid.selected].getTargetType();
                    this.openChoice(new String[] { "使用", "取消" }, 1);
                    return;
                }
                break;
            }
            case 7: {
                this.resetCommandPhase();
                break;
            }
            default: {
                break;
            }
        }
    }
}
