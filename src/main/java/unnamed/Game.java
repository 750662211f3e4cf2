/*
 * Drives the game from a single canvas. A state machine in paintFrame chooses what each frame
 * draws and which input it reads, and run paces the repaints at frameDuration milliseconds. Slow
 * work such as scene, battle, menu and text loading runs on background threads started by
 * changeScene, loadScene and some script ops. Each of these first sets state to 0, the loading
 * screen, and writes the next state back when it finishes. Scripts call back through enqueue,
 * setVariable and getVariable, sharing pendingValue, lastResult, globalFlags and the world, while
 * key presses pass through translateKey into two small ring buffers that drawing code drains with
 * pollKey.
 */
package unnamed;

import Game.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Singleton: the constructor stores itself in gameInstance, and the loading threads and other
 * classes reach it through getInstance.
 */
public final class Game extends KeyInputCanvas implements Runnable {
    /**
     * Hero the player controls. It is taken from pool 0 of world.mapActors whenever a scene is
     * built, and writeSaveData reads its tile position and facing.
     */
    public Hero player;
    /**
     * Read for showLogo on the logo screen, for supportPhone on info page two, and for enabled and
     * startPayment when level 7 loads.
     */
    public ShopMenu cutscene;
    public GameCanvas world = new GameCanvas();
    /**
     * While positive, each frame decrements it and clears input, so keys pressed in the first
     * frames after a load are discarded; loading threads set it to 5.
     */
    public int delayFrames;
    /**
     * Top-level state switched on in paintFrame: 0 loading screen, 1 logo image load, 2 world, 3
     * logo, 5 main menu, 7 and 8 text pages, 9 sound prompt, 11 map drawing, 12 map setup, 13
     * restart, 14 title, 15 sound menu, 16 ending, 17 cutscene, 18 battle transition.
     */
    public byte state = 1;
    /**
     * Intro text passed to openDialog when a new game starts from the menu or when no save exists.
     */
    public static String storyText;
    public TileMap tileMap;
    /**
     * Holds rectangles added by script op 20 and laid out by op 21; state 11 draws it and checks
     * the player's tile against it.
     */
    public TriggerMap triggerMap;
    /**
     * Byte flags read and written by script ops 28 and 49, marked at index label + 300 by
     * loadScene, and persisted in record 4.
     */
    public Progress globalFlags = new Progress();
    public static int tickCount;
    /**
     * System face, plain style, small size (the MIDP values 0, 0, 8). It is set on every frame's
     * Graphics and also sizes the text panel lines.
     */
    public static Font GAME_FONT = Font.getFont(0, 0, 8);
    /**
     * Grid of the battle transition. drawTransition uses half the column count because each block
     * spans two 30-pixel cells.
     */
    public int transitionColumns;
    public int transitionRows;
    /**
     * Current width in pixels of every transition block; it grows by slideStep each frame.
     */
    private int slideIndex;
    private int slideStep = 4;
    /**
     * Arguments kept for world.startBattle until the transition blocks cover the screen, then
     * cleared.
     */
    public int[] battlePartyIds;
    public int[] battleEnemyIds;
    private int endingCounter;
    /**
     * Collects the text of every exception caught in paintFrame, together with the state it
     * happened in.
     */
    public static String errorLog = "";
    private int logoTick;
    /**
     * The logo screen lasts this many frames; at the 50 ms frame time that is about two seconds.
     */
    private int logoDuration = 40;
    private Image boatIcon;
    public Image gilgamesh;
    /**
     * Target milliseconds per frame for run; 50 allows at most about 20 frames per second.
     */
    public int frameDuration = 50;
    /**
     * Ends the run loop once set.
     */
    public boolean shouldStop;
    /**
     * Selects which resource set the changeScene thread loads.
     */
    public byte loadingTask;
    /**
     * State restored by a loading thread when it finishes.
     */
    private byte returnState;
    /**
     * Actor ids read by loading task 8 to build the battle; an id of -1 leaves its slot empty.
     */
    public int[] partyIds;
    public int[] enemyIds;
    public ScriptRunner script = new ScriptRunner(this);
    /**
     * Result register for scripts, set by ops 30 and 49 and by register 3 of setVariable.
     */
    public static int lastResult;
    public int pendingValue;
    /**
     * Scene label last loaded; it is saved at key 0.
     */
    public int currentLevel;
    /**
     * Spawn tile and facing used by loadScene. startNewGame restores these same defaults.
     */
    public int startX = 3;
    public int startY = 7;
    public int startFacing = 2;
    /**
     * Row of GameCanvas.sceneFiles for the scene being loaded: map file, two tile images, then the
     * script file.
     */
    private String[] mapFiles;
    public SaveStore saveFile;
    /**
     * Each of these is created, used and set back to null within loadRecords or saveRecords.
     */
    public RecordSaver flagsRecord;
    public RecordSaver heroRecord;
    public RecordSaver companionRecord;
    public RecordSaver inventoryRecord;
    private static Game gameInstance;
    // 按键环形缓冲：[0] 按下，[1] 松开
    private static int[][] keyBuffers = new int[2][];
    /**
     * Next slot to write in each buffer; pushKey wraps it at 3.
     */
    private static int[] keyWriteIndex = new int[2];
    /**
     * Next slot to read; when it equals keyWriteIndex the buffer is empty.
     */
    private static int[] keyReadIndex = new int[2];
    /**
     * Last translated key; keyReleased sets it back to 0.
     */
    public static int key;
    /**
     * Read every frame by updateTransition to decide between playing and stopping music.
     */
    public static boolean soundOn;
    /**
     * Highlighted main menu row, 0 to 5.
     */
    public int menuIndex;
    public ScrollableText textPanel;
    public String[] infoLines;
    /**
     * State the text pages or the sound menu were opened from; handleSoundInput checks it for 2 to
     * return straight to the world.
     */
    public int selectedOption;
    private String soundPrompt = "是否开启声音？";
    /**
     * Track and mode handed to MidiPlayer every frame by updateTransition; a track of -1 stops the
     * music.
     */
    public int musicTrack;
    public int musicMode;

    static {
        // Each buffer has 3 slots, but because a full write pushes the read index forward, at most
        // 2 keys are ever pending.
        keyBuffers[0] = new int[3];
        keyReadIndex[0] = 0;
        keyWriteIndex[0] = 0;
        keyBuffers[1] = new int[3];
        keyReadIndex[1] = 0;
        keyWriteIndex[1] = 0;
    }

    /**
     * Registers the singleton, opens the save slot store and starts in state 1 so the first frame
     * loads the logo images.
     */
    public Game() {
        setFullScreenMode(true);
        gameInstance = this;
        saveFile = new SaveStore("slotdata");
        state = 1;
    }

    /**
     * Hands the Graphics to RegionRenderer, which builds the Renderer later passed to paintFrame.
     */
    public final Renderer createRenderer(Graphics g) {
        return RegionRenderer.create(g);
    }

    /**
     * Called once per repaint. It counts the tick, steps the script, updates music except on the
     * loading screen, drops input while delayFrames lasts, then runs the current state's drawing
     * and input code. Exceptions are printed and appended to errorLog, so a failing frame does not
     * stop the loop.
     */
    public final void paintFrame(Renderer renderer, Graphics g) {
        g.setFont(GAME_FONT);
        tickCount++;
        stepScript();
        if (state != 0) {
            updateTransition();
        }
        if (delayFrames > 0) {
            delayFrames--;
            resetInput();
        }
        try {
            switch (state) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    GfxUtil.drawOutlinedText(g, "载入中", 120, 160, 17, 0, 16776960);
                    return;
                case 1:
                    // State moves to 3 before the images load, so a failed load is not retried;
                    // the catch leaves both images null.
                    state = 3;
                    try {
                        this.boatIcon = Image.createImage("/logo.png");
                        this.gilgamesh = Image.createImage("/logog9.png");
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 2:
                    // World logic runs first and may change state, for example to 0 when it starts
                    // a load.
                    this.world.updateFrame();
                    if (state == 2) {
                        this.world.paintFrame(renderer, g);
                        return;
                    } // 状态已改变则不渲染
                    break;
                case 3:
                    drawLogo(g);
                    return;
                case 5:
                    drawMenu(renderer, g);
                    handleMenuInput();
                    return;
                case 6:
                    return;
                case 7:
                case 8: {
                    drawTextPanel(g);
                    // One key per frame scrolls the panel; pollKey gives 0 when none is queued.
                    int keyId = pollKey(0);
                    this.textPanel.handleKey((byte) keyId);
                    return;
                }
                case 9:
                    drawSoundPrompt(g);
                    return;
                case 11:
                    // Draws the map, the player's shadow, the overlay and the trigger map, then
                    // checks trigger 0 at the player's tile and updates the camera and
                    // player.
                    this.tileMap.render(renderer, g);
                    this.player.drawShadow(renderer);
                    this.tileMap.renderOverlay(renderer);
                    this.triggerMap.drawObjects(g);
                    this.triggerMap.drawGrid(g);
                    this.triggerMap.updateVisible();
                    this.triggerMap.handleObject(0, player.tileX, player.tileY);
                    TileMap.updateCamera();
                    this.player.refresh();
                    this.player.onStart();
                    return;
                case 12:
                    // Builds map1 directly with the player at pixel 180, 120, room for 8 effect
                    // rectangles and fresh flags, then enters the world in state 2.
                    this.tileMap = new TileMap();
                    this.tileMap.load("/map1.bin", new String[]{"/map1-2.png", "/map1-2.png"});
                    this.script.load("/map1.s", true);
                    this.tileMap.initLayout();
                    TileMap.createCamera();
                    this.world.mapActors.fillPool(0, 1);
                    this.world.mapActors.fillPool(1, 10);
                    this.player = (Hero) this.world.mapActors.fetchTyped(0, 0);
                    this.world.mapActors.initGrid(240, 320, TileMap.mapPixelW, TileMap.mapPixelH);
                    this.tileMap.setActorX(this.player, 180, true);
                    this.tileMap.setActorY(this.player, 120, true);
                    TileMap.camera.setTargetX(getInstance().player.posX, 2, 4, true);
                    TileMap.camera.setTargetY(getInstance().player.posY, 2, 4, true);
                    TileMap.target = this.player;
                    this.triggerMap = new TriggerMap();
                    this.triggerMap.triggers = new TileRect[8];
                    TileRect.counter = 0;
                    this.globalFlags = new Progress();
                    state = 2;
                    this.world.state = 1;
                    return;
                case 13:
                    // loadScene sets state to 0 straight away, so this restart runs only once.
                    this.globalFlags.reset();
                    loadScene(1);
                    return;
                case 14: {
                    // (240 - w) >> 1 centres the image, because subtraction binds tighter than
                    // shift; an image 200 pixels wide lands at x 20. Any queued key then goes to
                    // the main menu through setMenuIndex.
                    g.setColor(1530773);
                    g.fillRect(0, 0, 240, 320);
                    Image image = (Image) ActorManager.loadResource(180);
                    g.drawImage(image, 240 - image.getWidth() >> 1, 320 - image.getHeight() >> 1, 20);
                    int subKey;
                    if ((subKey = pollKey(0)) != 0) {
                        setMenuIndex(0);
                        return;
                    }
                    break;
                }
                case 15:
                    drawSoundMenu(g);
                    handleSoundInput();
                    return;
                case 16:
                    drawEnding(g);
                    handleEnding();
                    return;
                case 17:
                    this.cutscene.paint(g);
                    this.cutscene.handleKey();
                    return;
                case 18:
                    // 遇怪过渡：背景上逐渐铺开黑块
                    this.world.paintFrame(renderer, g);
                    // Blocks are drawn over the world each frame and then widened; advanceSlide
                    // starts the battle once they reach 60 pixels.
                    drawTransition(g);
                    advanceSlide();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The log is appended on every failure, so repeated failures make it keep growing.
            errorLog += e + " " + "state: " + state;
        }
    }

    /**
     * Enters state 18 and resets the block width. 11 rows of 30 pixels cover 330 pixels, more than
     * the 320-pixel screen height.
     */
    public final void startTransition(int[] battlePartyIds, int[] battleEnemyIds) {
        this.battlePartyIds = battlePartyIds;
        this.battleEnemyIds = battleEnemyIds;
        state = 18;
        transitionColumns = 11;
        transitionRows = 11;
        slideIndex = 0;
    }

    /**
     * Each row draws transitionColumns >> 1 = 5 blocks spaced 60 pixels apart, slideIndex wide and
     * 30 tall. Odd rows shift 30 pixels left, so the pattern is staggered. At a width of 60,
     * neighbouring blocks touch and the screen is black.
     */
    private void drawTransition(Graphics g) {
        g.setColor(0);
        for (int row = 0; row < transitionRows; row++) {
            for (int col = 0; col < transitionColumns >> 1; col++) {
                g.fillRect(0 + 60 * col - (row % 2 == 0 ? 0 : 30), 0 + row * 30, slideIndex, 30);
            }
        }
    }

    /**
     * The check runs before the increment. With slideStep 4 the widths go 0, 4, … 60, so
     * startBattle is called on the 16th frame and slideIndex then becomes 64.
     */
    private void advanceSlide() {
        if (slideIndex >= 60) {
            getInstance().world.startBattle(battlePartyIds, battleEnemyIds);
            battlePartyIds = null;
            battleEnemyIds = null;
        }
        slideIndex += slideStep;
    }

    /**
     * Unless GameCanvas.checkTable3 returns true, it clears the ending counter and loads task 26
     * before entering state 16. Script op 54 calls it after unloading the scene.
     */
    private void cleanErrorLog() {
        if (GameCanvas.checkTable3()) {
            return;
        }
        endingCounter = 0;
        changeScene(26, (byte) 16);
    }

    /**
     * Runs on the loading thread as task 26, so resource 209 is requested before state 16 draws
     * it.
     */
    public static void preloadEnding() {
        ActorManager.loadResource(209);
    }

    /**
     * Centres resource 209 on black; if it is null, it draws a centred text line instead.
     */
    private static void drawEnding(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Image image;
        if ((image = (Image) ActorManager.loadResource(209)) != null) {
            g.drawImage(image, 240 - image.getWidth() >> 1, 320 - image.getHeight() >> 1, 20);
            return;
        }
        GfxUtil.drawOutlinedText(g, "恭喜通关", 120, 160, 33, 16750126, 15156480);
    }

    /**
     * The counter is checked before it grows, so the menu load starts on the 52nd frame (counter
     * 51). setMenuIndex then switches state to 0, which stops further calls.
     */
    private void handleEnding() {
        if (endingCounter > 50) {
            setMenuIndex(0);
        }
        endingCounter++;
    }

    private void drawLogo(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        logoTick++;
        this.boatIcon.getWidth();
        this.boatIcon.getHeight();
        // For the first 20 ticks it shows boatIcon when cutscene.showLogo is set and gilgamesh
        // otherwise; after that it shows gilgamesh only.
        if (logoTick < logoDuration / 2) {
            if (this.cutscene.showLogo) {
                g.drawImage(this.boatIcon, 120, 160, 3);
            } else {
                g.drawImage(this.gilgamesh, 120, 160, 3);
            }
        } else {
            g.drawImage(this.gilgamesh, 120, 160, 3);
        }
        // Past logoDuration both image references are dropped, queued keys are discarded and the
        // sound prompt (state 9) follows.
        if (logoTick > logoDuration) {
            this.boatIcon = null;
            this.gilgamesh = null;
            resetInput();
            state = 9;
        }
    }

    /**
     * Frame loop: it requests a repaint, yields, then sleeps whatever remains of frameDuration.
     * Exceptions inside one iteration are swallowed so the loop keeps going.
     */
    public final void run() {
        try {
            while (!shouldStop) {
                long startTime = GameCanvas.getTime();
                repaint();
                try {
                    Thread.yield();
                    long endTime = GameCanvas.getTime();
                    long elapsed;
                    // Example: if the repaint request and yield took 12 ms, it sleeps 38 ms. An
                    // overrunning frame gets no sleep and is not made up later.
                    if ((elapsed = endTime - startTime) < frameDuration) {
                        Thread.sleep(frameDuration - elapsed);
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MIDP calls this when the canvas leaves the screen, so music stops while the game is hidden.
     */
    public final void hideNotify() {
        MidiPlayer.stopTrack();
    }

    /**
     * Shows the loading screen and loads resource set task on a new thread, then restores
     * nextState, or the current state when nextState is -1.
     */
    public final void changeScene(int task, byte nextState) {
        // -1 表示加载完后回到当前状态
        if (nextState == -1) {
            this.returnState = state;
        } else {
            this.returnState = nextState;
        }
        // Every ActorManager resource is released before the new set loads.
        ActorManager.unloadAll();
        loadingTask = (byte) task;
        // State 0 shows the loading screen and makes keyPressed ignore input until the thread
        // finishes.
        state = 0;
        new Thread() {
            public final void run() {
                switch (Game.this.loadingTask) {
                    // Task 1 loads the three images that drawMenu and the title screen use.
                    case 1:
                        ActorManager.loadResource(180);
                        ActorManager.loadResource(181);
                        ActorManager.loadResource(182);
                        break;
                    case 4:
                        ActorManager.loadResource(47);
                        Game.this.infoLines = StringResourceLoader.loadStrings("/info");
                        Game.this.textPanel = new ScrollableText();
                        // The height rounds 290 down to whole text lines plus 4. With a 14-pixel
                        // font each line is 16, 290 / 16 = 18 lines, and 18 * 16 + 4 = 292.
                        Game.this.textPanel.setup(8, 10, 224, 290 / (Game.GAME_FONT.getHeight() + 2)
                                * (Game.GAME_FONT.getHeight() + 2) + 4, Game.GAME_FONT, Game.this.infoLines[0], 16777215, true, true);
                        break;
                    case 5:
                        ActorManager.loadResource(47);
                        Game.this.infoLines = StringResourceLoader.loadStrings("/info");
                        // Page two gets cutscene.supportPhone appended to its text.
                        Game.this.infoLines[1] = Game.this.infoLines[1] + Game.this.cutscene.supportPhone;
                        Game.this.textPanel = new ScrollableText();
                        Game.this.textPanel.setup(8, 10, 224, 290 / (Game.GAME_FONT.getHeight() + 2)
                                * (Game.GAME_FONT.getHeight() + 2) + 4, Game.GAME_FONT, Game.this.infoLines[1], 16777215, true, true);
                        break;
                    case 8:
                        // 创建战斗中的我方与敌方角色
                        Game.this.world.battleActors = new ActorManager();
                        // Arrays are sized from partyIds and enemyIds; slots whose id is -1 stay
                        // null.
                        Game.this.world.partySlots = new Soldier[Game.this.partyIds.length];
                        Game.this.world.enemySlots = new Soldier[Game.this.enemyIds.length];
                        for (int i = 0; i < Game.this.partyIds.length; i++) {
                            if (Game.this.partyIds[i] != -1) {
                                Game.this.world.battleActors.fillPool(Game.this.partyIds[i], 20);
                                Game.this.world.partySlots[i] = (Soldier) Game.this.world.battleActors.fetchActor(Game.this.partyIds[i]);
                                // Actors of kind 72 share world.board and all others
                                // world.auxBoard, so battle results land on the same stats that
                                // saveGame writes.
                                if (Game.this.world.partySlots[i].kind == 72) {
                                    Game.this.world.partySlots[i].stats = Game.this.world.board;
                                } else {
                                    Game.this.world.partySlots[i].stats = Game.this.world.auxBoard;
                                }
                                // A party member with 0 hp starts the battle dead and hidden.
                                if (Game.this.world.partySlots[i].stats.hp == 0) {
                                    Game.this.world.partySlots[i].dead = true;
                                    Game.this.world.partySlots[i].invisible = true;
                                }
                                // The first party slot passes 1 to Spell.listAvailable and the
                                // others pass 0.
                                Game.this.world.partySlots[i].stats.debuffs = Spell.listAvailable(Game.this.world.partySlots[i].stats.level, i == 0 ? 1 : 0);
                            }
                        }
                        for (int i = 0; i < Game.this.enemyIds.length; i++) {
                            if (Game.this.enemyIds[i] != -1) {
                                Game.this.world.battleActors.fillPool(Game.this.enemyIds[i], 20);
                                Game.this.world.enemySlots[i] = (Soldier) Game.this.world.battleActors.fetchActor(Game.this.enemyIds[i]);
                                int[][] table = null;
                                int index = 0;
                                // battleKind picks the level table. A value of 0 uses
                                // randomEnemyLevels, filled by script ops 36 and 37 and searched
                                // with indexOfRandomEnemy; a value of 1 uses scriptedEnemyLevels,
                                // filled by ops 46 and 47 and searched with indexOfScriptedEnemy.
                                // Op 45 sets 1 before starting its battle.
                                if (Game.this.world.battleKind == 0) {
                                    table = Game.this.world.randomEnemyLevels;
                                    index = Game.this.world.indexOfRandomEnemy(Game.this.world.enemySlots[i].kind);
                                    Game.this.world.escapeBlocked = false;
                                } else if (Game.this.world.battleKind == 1) {
                                    table = Game.this.world.scriptedEnemyLevels;
                                    index = Game.this.world.indexOfScriptedEnemy(Game.this.world.enemySlots[i].kind);
                                    Game.this.world.escapeBlocked = true;
                                }
                                // 在表中给出的范围内随机敌人等级
                                int level = GfxUtil.randomInt(table[index][0], table[index][1]);
                                // Each table row is a min and max pair; a row of 3, 6 gives a
                                // level drawn by GfxUtil.randomInt between 3 and 6.
                                Game.this.world.enemySlots[i].stats.initStats(level, 2);
                                Game.this.world.enemySlots[i].stats.commitStats();
                            }
                        }
                        // Pools for ids 57 to 69 and 71 are filled only when Spell.isAllowed is
                        // false for that id, with 3 entries each except 7 for id 67.
                        if (!Spell.isUnlinked(58)) {
                            Game.this.world.battleActors.fillPool(58, 3);
                        }
                        if (!Spell.isUnlinked(59)) {
                            Game.this.world.battleActors.fillPool(59, 3);
                        }
                        if (!Spell.isUnlinked(66)) {
                            Game.this.world.battleActors.fillPool(66, 3);
                        }
                        if (!Spell.isUnlinked(69)) {
                            Game.this.world.battleActors.fillPool(69, 3);
                        }
                        if (!Spell.isUnlinked(65)) {
                            Game.this.world.battleActors.fillPool(65, 3);
                        }
                        if (!Spell.isUnlinked(64)) {
                            Game.this.world.battleActors.fillPool(64, 3);
                        }
                        if (!Spell.isUnlinked(63)) {
                            Game.this.world.battleActors.fillPool(63, 3);
                        }
                        if (!Spell.isUnlinked(62)) {
                            Game.this.world.battleActors.fillPool(62, 3);
                        }
                        if (!Spell.isUnlinked(61)) {
                            Game.this.world.battleActors.fillPool(61, 3);
                        }
                        if (!Spell.isUnlinked(60)) {
                            Game.this.world.battleActors.fillPool(60, 3);
                        }
                        if (!Spell.isUnlinked(57)) {
                            Game.this.world.battleActors.fillPool(57, 3);
                        }
                        if (!Spell.isUnlinked(67)) {
                            Game.this.world.battleActors.fillPool(67, 7);
                        }
                        if (!Spell.isUnlinked(68)) {
                            Game.this.world.battleActors.fillPool(68, 3);
                        }
                        if (!Spell.isUnlinked(71)) {
                            Game.this.world.battleActors.fillPool(71, 3);
                        }
                        // After the actors are built, battle images are preloaded and the world
                        // layout is reset.
                        GameCanvas.preloadImages();
                        Game.this.world.resetBattle();
                        break;
                    case 11:
                        GameCanvas.preloadImages();
                        GameCanvas.preloadItems();
                        break;
                    case 12:
                        Game.this.world.loadMainMenu();
                        break;
                    case 14:
                        GameCanvas.loadUiImages();
                        break;
                    case 18:
                        GameCanvas.preloadShopImages();
                        break;
                    case 19:
                        GameCanvas.loadItemImages();
                        break;
                    case 20:
                        GameCanvas.preloadStatusImages();
                        break;
                    case 21:
                        GameCanvas.loadInfoImages();
                        break;
                    case 22:
                        ActorManager.loadResource(180);
                        break;
                    case 23:
                        ActorManager.loadResource(47);
                        break;
                    case 24:
                        GameCanvas.preloadMenuImages();
                        break;
                    case 25:
                        Game.this.world.preloadImage();
                        break;
                    case 26:
                        Game.preloadEnding();
                        break;
                    default:
                        break;
                }
                // Order matters here. Input is cleared and 5 more frames of input are dropped
                // before the state switches back, and the script is woken last so it resumes only
                // after loading is complete.
                resetInput();
                Game.this.delayFrames = 5;
                Game.this.state = Game.getPreviousState(Game.this);
                if (Game.getInstance().script != null) {
                    Game.getInstance().script.wake();
                }
            }
        }.start();
    }

    private void stepScript() {
        this.script.tick();
    }

    /**
     * Runs script opcode op. Arguments come from script.getValueAt(n) and getStringAt(n), starting
     * at index 1. Ops that load or open UI call script.sleep, so the script waits until a later
     * wake, such as the one at the end of the changeScene thread. Unknown ops and the empty cases
     * do nothing.
     */
    public final void enqueue(int op) {
        switch (op) {
            case 0:
                return;
            case 1:
                return;
            case 2: {
                // 新线程执行预缓冲
                // The arguments are read while pc is still on this op, and the script sleeps
                // while pool getValueAt(1) is filled with getValueAt(2) entries; the thread wakes
                // it when done.
                final int poolId = this.script.getValueAt(1), count = this.script.getValueAt(2);
                this.script.sleep();
                new Thread() {
                    public final void run() {
                        Game.this.world.mapActors.fillPool(poolId, count);
                        Game.this.script.wake();
                    }
                }.start();
                return;
            }
            case 3:
                // Op 3 fetches an actor and discards the result.
                this.world.mapActors.fetchActor(this.script.getValueAt(1));
                return;
            case 4: {
                // Op 4 places the actor at tile (arg 2, arg 3), snaps its pixel position to that
                // tile, and sets tag and facing from args 4 and 5.
                Hero hero = (Hero) this.world.mapActors.fetchActor(this.script.getValueAt(1));
                hero.tileX = this.script.getValueAt(2);
                hero.tileY = this.script.getValueAt(3);
                hero.snapToTile();
                hero.tag = this.script.getValueAt(4);
                hero.facing = this.script.getValueAt(5);
                return;
            }
            case 5: {
                int headIndex = this.script.getValueAt(1);
                // Ops 5 and 6 make the camera follow the actor at headIndex, or the player again.
                TileMap.target = this.world.mapActors.findByIndex(headIndex);
                return;
            }
            case 6:
                TileMap.target = this.player;
                return;
            case 7:
                this.script.wake();
                return;
            case 9:
                this.script.sleep();
                return;
            case 10:
                // 显示提示：字符串1=图标，2=提示内容
                this.world.title = null;
                this.world.title = this.script.getStringAt(1);
                this.world.setText(this.script.getStringAt(2), 2, 230);
                this.script.sleep();
                return;
            case 11: {
                // 切换地图：字符串1=地图文件，2、3=图块文件，4=脚本文件
                this.returnState = state;
                state = 0;
                // The names are read while pc is still on this op, and the old script sleeps
                // until the new one replaces it.
                final String[] files = {this.script.getStringAt(1), this.script.getStringAt(2),
                        this.script.getStringAt(3), this.script.getStringAt(4)};
                this.script.sleep();
                new Thread() {
                    public final void run() {
                        Game.this.tileMap.release();
                        Game.this.tileMap = null;
                        Game.this.tileMap = new TileMap();
                        Game.this.tileMap.load(files[0],
                                new String[]{files[1], files[2]});
                        Game.this.tileMap.initLayout();
                        TileMap.createCamera();
                        Game.this.script = null;
                        Game.this.script = new ScriptRunner(Game.getInstance());
                        Game.this.script.load(files[3], true);
                        Game.this.state = 2;
                        Game.this.world.state = 1;
                    }
                }.start();
                return;
            }
            case 12: {
                // 脚本中的移动指令
                Hero hero = (Hero) this.world.mapActors.findByTag(this.script.getValueAt(1));
                int steps;
                // A nonzero arg 2 steers along direction 1 or -1 by sign. Otherwise arg 3 steers 2
                // when positive and -2 in every other case.
                if ((steps = this.script.getValueAt(2)) != 0) {
                    if (steps > 0) {
                        hero.steer(1);
                    } else {
                        hero.steer(-1);
                    }
                } else if ((steps = this.script.getValueAt(3)) > 0) {
                    hero.steer(2);
                } else {
                    hero.steer(-2);
                }
                // waitCount holds the step count. For example, args 0 and -3 steer -2 with
                // waitCount 3; with both at 0 it steers -2 with waitCount 0.
                hero.waitCount = Math.abs(steps);
                hero.onAction(hero.action, 6);
                this.script.sleep();
                return;
            }
            case 13:
                return;
            case 14:
                return;
            case 15:
                this.script.sleep();
                // Op 15 sleeps the script and lets changeScene wake it once task arg 1 has loaded
                // into state arg 2.
                changeScene(this.script.getValueAt(1), (byte) this.script.getValueAt(2));
                break;
            case 19:
                return;
            case 20:
                // Appends a rectangle at TileRect.counter: arg 1 is triggerType, args 2 and 3 the
                // tile, args 4 and 5 the size, and args 6 to 9 the params. The array holds 50
                // after loadScene and 8 in state 12, so at most that many fit per scene.
                this.triggerMap.triggers[TileRect.counter] = new TileRect();
                this.triggerMap.triggers[TileRect.counter].triggerType = this.script.getValueAt(1);
                this.triggerMap.triggers[TileRect.counter].repeatable = true;
                this.triggerMap.triggers[TileRect.counter].tileX = this.script.getValueAt(2);
                this.triggerMap.triggers[TileRect.counter].tileY = this.script.getValueAt(3);
                this.triggerMap.triggers[TileRect.counter].width = this.script.getValueAt(4);
                this.triggerMap.triggers[TileRect.counter].height = this.script.getValueAt(5);
                for (int i = 0; i < 4; i++) {
                    this.triggerMap.triggers[TileRect.counter].params[i] = this.script.getValueAt(i + 6);
                }
                TileRect.counter++;
                return;
            case 21:
                // Builds the trigger grid over the map with 120, 160, half of the 240 by 320
                // screen.
                this.triggerMap.buildGrid(120, 160, TileMap.mapPixelW, TileMap.mapPixelH);
                return;
            case 22:
                return;
            case 23:
                return;
            case 24:
                // Appends a spawn row to actorData, which has 100 rows after loadScene: arg 1,
                // pixel x, pixel y, then args 4 to 6.
                this.world.mapActors.actorData[this.world.mapActors.actorCount] = new int[6];
                this.world.mapActors.actorData[this.world.mapActors.actorCount][0] = this.script.getValueAt(1);
                // 图块坐标换算为像素中心
                this.world.mapActors.actorData[this.world.mapActors.actorCount][1] = this.script.getValueAt(2) * 16 + 8;
                this.world.mapActors.actorData[this.world.mapActors.actorCount][2] = this.script.getValueAt(3) * 16 + 8;
                this.world.mapActors.actorData[this.world.mapActors.actorCount][3] = this.script.getValueAt(4);
                this.world.mapActors.actorData[this.world.mapActors.actorCount][4] = this.script.getValueAt(5);
                this.world.mapActors.actorData[this.world.mapActors.actorCount][5] = this.script.getValueAt(6);
                this.world.mapActors.actorCount++;
                return;
            case 25:
                // Op 25 rebuilds the actor grid over the screen and the current map size.
                this.world.mapActors.initGrid(240, 320, TileMap.mapPixelW, TileMap.mapPixelH);
                return;
            case 26:
                this.script.sleep();
                // Op 26 sleeps the script and loads scene arg 1; loadScene replaces the script, so
                // the sleeping one does not resume.
                loadScene(this.script.getValueAt(1));
                return;
            case 27:
                this.globalFlags.setChapter(this.script.getValueAt(1));
                return;
            case 28:
                // Op 28 sets flag arg 1 to arg 2, truncated to a byte.
                this.globalFlags.flags[this.script.getValueAt(1)] = (byte) this.script.getValueAt(2);
                return;
            case 29: {
                Hero hero = (Hero) this.world.mapActors.findByTag(this.script.getValueAt(1));
                hero.steer(this.script.getValueAt(2));
                return;
            }
            case 30:
                // Op 30 copies the current chapter into lastResult so the script can test it.
                lastResult = this.globalFlags.getChapter();
                return;
            case 31:
                resetInput();
                return;
            case 32:
                this.world.openItemList(this.script.getStringAt(1), this.script.getValueAt(2));
                return;
            case 33:
                if (this.script.getValueAt(1) == 0) {
                    // Op 33 maps arg 1 to world.encountersOn, with 0 as false and anything else as
                    // true.
                    this.world.encountersOn = false;
                    return;
                }
                this.world.encountersOn = true;
                return;
            case 34:
                return;
            case 35:
                // Op 35 sets world.finished the same way; loadScene sets it to true for every new
                // scene.
                getInstance().world.finished = this.script.getValueAt(1) != 0;
                return;
            case 36: {
                // 载入奖励列表
                int num = this.script.getValueAt(1);
                // Op 36 allocates one level row per id, with both values 0. Op 37 then fills the
                // row of a matching id with min and max level and copies the max to dropLevel. An
                // id not in the list is ignored.
                this.world.randomEnemyIds = null;
                this.world.randomEnemyLevels = null;
                this.world.randomEnemyIds = new int[num];
                this.world.randomEnemyLevels = new int[num][2];
                for (int i = 0; i < num; i++) {
                    this.world.randomEnemyIds[i] = this.script.getValueAt(2 + i);
                }
                return;
            }
            case 37: {
                int num = this.script.getValueAt(1);
                for (int i = 0; i < this.world.randomEnemyIds.length; i++) {
                    if (num == this.world.randomEnemyIds[i]) {
                        this.world.randomEnemyLevels[i][0] = this.script.getValueAt(2);
                        this.world.randomEnemyLevels[i][1] = this.script.getValueAt(3);
                        this.world.dropLevel = this.world.randomEnemyLevels[i][1];
                        return;
                    }
                }
                return;
            }
            case 38:
                this.script.sleep();
                this.world.showSubtitle(this.script.getStringAt(1));
                return;
            case 39: {
                Hero hero = (Hero) this.world.mapActors.findByTag(this.script.getValueAt(1));
                hero.resume();
                return;
            }
            case 40:
                loadScene(this.currentLevel);
                return;
            case 41: {
                GameItem item = GameItem.create(37);
                this.world.board.buffs.addElement(item);
                return;
            }
            case 42:
                // Args 0 to 4 select backgrounds 183 to 187; any other value leaves backgroundId
                // unchanged.
                switch (this.script.getValueAt(1)) {
                    case 0:
                        this.world.backgroundId = 183;
                        return;
                    case 1:
                        this.world.backgroundId = 184;
                        return;
                    case 2:
                        this.world.backgroundId = 185;
                        return;
                    case 3:
                        this.world.backgroundId = 186;
                        return;
                    case 4:
                        this.world.backgroundId = 187;
                        break;
                    default:
                        break;
                }
                return;
            case 43:
                // Op 43 sets the music that updateTransition plays from the next frame on.
                this.musicTrack = this.script.getValueAt(1);
                this.musicMode = this.script.getValueAt(2);
                return;
            case 44:
                switch (this.script.getValueAt(1)) {
                    case 0:
                        // Mode 0 widens the bounds by 60000 pixels on every side; mode 1 clamps
                        // them to the map. Either way the camera is re-aimed at the current
                        // target.
                        TileMap.camera.setBounds(-60000, -60000, TileMap.mapPixelW + 60000, TileMap.mapPixelH + 60000);
                        break;
                    case 1:
                        TileMap.camera.setBounds(0, 0, TileMap.mapPixelW, TileMap.mapPixelH);
                        break;
                    default:
                        break;
                }
                TileMap.camera.setTargetX(TileMap.target.posX, 2, 4, true);
                TileMap.camera.setTargetY(TileMap.target.posY, 2, 4, true);
                return;
            case 45: {
                // Op 45 starts a script battle. startTransition receives two ids chosen by
                // GameCanvas.getLayoutMode (both 0 for modes other than 1 and 2) and three enemy
                // ids from args 1 to 3. Setting battleKind to 1 makes task 8 take enemy levels
                // from scriptedEnemyLevels.
                int[] battlebackground = new int[2];
                if (GameCanvas.getLayoutMode() == 1) {
                    battlebackground[0] = -1;
                    battlebackground[1] = 72;
                } else if (GameCanvas.getLayoutMode() == 2) {
                    battlebackground[0] = 73;
                    battlebackground[1] = 72;
                }
                int[] enemies = new int[3];
                enemies[0] = this.script.getValueAt(1);
                enemies[1] = this.script.getValueAt(2);
                enemies[2] = this.script.getValueAt(3);
                this.world.battleKind = 1;
                this.world.victoryFlag = this.script.getValueAt(4);
                this.musicTrack = this.script.getValueAt(5);
                this.musicMode = -1;
                this.startTransition(battlebackground, enemies);
                this.pendingValue = -1;
                return;
            }
            case 46: {
                int num = this.script.getValueAt(1);
                // Ops 46 and 47 build scriptedEnemyLevels the same way ops 36 and 37 build
                // randomEnemyLevels, but do not touch dropLevel.
                this.world.scriptedEnemyIds = null;
                this.world.scriptedEnemyLevels = null;
                this.world.scriptedEnemyIds = new int[num];
                this.world.scriptedEnemyLevels = new int[num][2];
                for (int i = 0; i < num; i++) {
                    this.world.scriptedEnemyIds[i] = this.script.getValueAt(2 + i);
                }
                return;
            }
            case 47: {
                int num = this.script.getValueAt(1);
                for (int i = 0; i < this.world.scriptedEnemyIds.length; i++) {
                    if (num == this.world.scriptedEnemyIds[i]) {
                        this.world.scriptedEnemyLevels[i][0] = this.script.getValueAt(2);
                        this.world.scriptedEnemyLevels[i][1] = this.script.getValueAt(3);
                        return;
                    }
                }
                return;
            }
            case 48:
                // Op 48 toggles Hero.inputBlocked and discards queued keys so none act on the new
                // setting.
                Hero.inputBlocked = this.script.getValueAt(1) != 0;
                resetInput();
                return;
            case 49: {
                // 前 num 个参数为标志索引，后 num 个为 -1 时取反；全部成立时结果为 1
                int num = this.script.getValueAt(1);
                // Example: args 2, 5, 9, 0, -1 require flags[5] to be nonzero and flags[9] to be
                // zero, and any failing test sets lastResult to 0. With num 0 the result is 1.
                int[] par1 = new int[this.script.getValueAt(1) * 2];
                byte[] par2 = new byte[num];
                for (int i = 0; i < par1.length; i++) {
                    par1[i] = this.script.getValueAt(2 + i);
                }
                for (int i = 0; i < num; i++) {
                    par2[i] = this.globalFlags.flags[par1[i]];
                    if (par1[i + num] == -1) {
                        par2[i] = (byte) (this.globalFlags.flags[par1[i]] == 0 ? 1 : 0);
                    }
                }
                for (int i = 0; i < num; i++) {
                    if (par2[i] == 0) {
                        lastResult = 0;
                        return;
                    }
                }
                lastResult = 1;
                return;
            }
            case 50: {
                Hero hero = (Hero) this.world.mapActors.findByTag(this.script.getValueAt(1));
                // The camera snaps to the new target only when the tag is 1; other tags become the
                // target without re-aiming.
                TileMap.target = hero;
                if (this.script.getValueAt(1) == 1) {
                    TileMap.camera.setTargetX(hero.posX, 2, 4, true);
                    TileMap.camera.setTargetY(hero.posY, 2, 4, true);
                    return;
                }
                break;
            }
            case 51: {
                Hero hero = (Hero) this.world.mapActors.findByTag(this.script.getValueAt(1));
                // Op 51 is like op 4 but sets only facing, the value writeSaveData stores.
                hero.tileX = this.script.getValueAt(2);
                hero.tileY = this.script.getValueAt(3);
                hero.snapToTile();
                hero.facing = this.script.getValueAt(4);
                return;
            }
            case 52:
                // Op 52 sets world state -1, sleeps the script and opens a dialog with text arg 1
                // and values args 2 to 6.
                this.world.state = -1;
                this.script.sleep();
                this.world.openDialog(this.script.getStringAt(1), this.script.getValueAt(2), this.script.getValueAt(3), this.script.getValueAt(4), this.script.getValueAt(5), this.script.getValueAt(6));
                return;
            case 53:
                // 设定玩家出生点
                this.startX = this.script.getValueAt(1);
                this.startY = this.script.getValueAt(2);
                this.startFacing = this.script.getValueAt(3);
                return;
            case 54:
                this.script.sleep();
                // Op 54 unloads the scene and, through cleanErrorLog, loads and shows the ending.
                getInstance().unloadScene();
                this.world.state = -1;
                cleanErrorLog();
                return;
            case 55:
                this.script.sleep();
                this.world.showBanner(this.script.getStringAt(1));
                return;
            case 56:
                // Op 56 resets the stats to level arg 1; globalFlags is left as it is.
                startNewGame(this.script.getValueAt(1));
                return;
            case 57:
                this.script.sleep();
                // Op 57 sleeps the script and starts a wipe, with arg 1 read as a boolean.
                this.world.initWipe(this.script.getValueAt(1) != 0);
                return;
            default:
                break;
        }
    }

    /**
     * Script register writes, mirrored by getVariable: 0 pendingValue, 1 world.state, 2 state, 3
     * lastResult, 7 mapActors.enabled, 8 world.textBoxOpen. Registers 7 and 8 treat 1 as true and
     * also clear input; other registers are ignored.
     */
    public final void setVariable(int rec, int par) {
        switch (rec) {
            case 0:
                this.pendingValue = par;
                return;
            case 1:
                this.world.state = (byte) par;
                return;
            case 2:
                this.state = (byte) par;
                return;
            case 3:
                lastResult = par;
                return;
            case 7:
                this.world.mapActors.enabled = par == 1;
                resetInput();
                return;
            case 8:
                this.world.textBoxOpen = par == 1;
                resetInput();
                break;
            default:
                break;
        }
    }

    /**
     * Reads back the registers that setVariable writes. Booleans come back as 1 or 0, and unknown
     * registers read 0.
     */
    public final int getVariable(int rec) {
        switch (rec) {
            case 0:
                return this.pendingValue;
            case 1:
                return this.world.state;
            case 2:
                return this.state;
            case 3:
                return lastResult;
            case 7:
                if (this.world.mapActors.enabled) {
                    return 1;
                }
                return 0;
            case 8:
                if (this.world.textBoxOpen) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Returns without unloading when GameCanvas.checkTable1 is true. Otherwise it releases the
     * map, clears the script, empties the actor cache and frees every ActorManager resource,
     * leaving tileMap null until a caller such as loadScene builds a new one.
     */
    public final void unloadScene() {
        if (GameCanvas.checkTable1()) {
            return;
        }
        if (this.tileMap != null) {
            this.tileMap.release();
        }
        if (this.script != null) {
            this.script.clear();
        }
        this.world.mapActors.actorCount = 0;
        this.world.mapActors.releaseAll();
        this.world.mapActors.clear();
        ActorManager.unloadAll();
        this.tileMap = null;
    }

    /**
     * Builds fresh stats for both characters at startLevel and resets the spawn point. It does
     * nothing when GameCanvas.checkTable1 is true.
     */
    private void startNewGame(int startLevel) {
        if (GameCanvas.checkTable1()) {
            return;
        }
        // board gets heroId 0 and auxBoard heroId 1, and both share one buffs vector, so an item
        // added to either appears in both.
        this.world.board = new PlayerStats();
        this.world.board.heroId = 0;
        this.world.auxBoard = new PlayerStats();
        this.world.auxBoard.heroId = 1;
        this.world.auxBoard.buffs = this.world.board.buffs;
        this.world.board.gold = 1000;
        this.startX = 3;
        this.startY = 7;
        this.startFacing = 2;
        int level = startLevel;
        this.world.board.initStats(level, 0);
        // experience starts at PlayerStats.expForLevel(level) before commitStats.
        this.world.board.experience = PlayerStats.expForLevel(level);
        this.world.board.commitStats();
        this.world.auxBoard.initStats(level, 1);
        this.world.auxBoard.experience = PlayerStats.expForLevel(level);
        this.world.auxBoard.commitStats();
    }

    /**
     * Rebuilds both stat boards from storage, then either loads the saved scene or, when the slot
     * has no valid marker, starts a new game with the intro dialog.
     */
    private void continueGame() {
        this.world.board = new PlayerStats();
        this.world.board.heroId = 0;
        this.world.auxBoard = new PlayerStats();
        this.world.auxBoard.heroId = 1;
        this.world.auxBoard.buffs = this.world.board.buffs;
        // loadFromSave reads records 1 to 4 and the slot, then loadGame reloads the slot and
        // copies the stats; initStats then runs with the loaded levels.
        getInstance().loadFromSave(getInstance().saveFile, true);
        this.loadGame();
        this.world.board.initStats(this.world.board.level, 0);
        this.world.auxBoard.initStats(this.world.auxBoard.level, 1);
        // 没有存档时从头开始
        if (saveFile.getInt(16) == 0) {
            // This fallback starts at level 3, while the menu's new game starts at level 20.
            startNewGame(3);
            this.globalFlags.reset();
            storyText = "    凯拉的出生在希尔图镇，和大多数人一样，过着平淡而又温馨的生活。可是他却有着一颗充满激情的心，一直喜欢追求一些新鲜刺激的事情。这样的性格，应该源于小时候爷爷的影响吧。凯拉的爷爷凯奇是一名探险家，去过很多人迹罕至的地方。每次凯拉放学回家，爷爷都会给他讲冒险的故事。故事的内容大约就是怎样和他的一个搭档取得一个又一个稀世珍宝。每次故事结束，爷爷都会若有所思的去抚摸挂在凯拉脖子上的一块宝石… \n        这天凯拉工作下班后到一家图书管去看书。当翻到一本有奇幻色彩的历史书的时候，凯拉突然觉得胸前的宝石在闪光！可定睛一看光芒似乎又消失下去。凯拉也没有太在意，他把这本书借出来之后就径直回到家里。凯拉悠闲的躺在床上，开始看书。书上的引言是这样写的：诺特国的子的子民们一直勤勤恳恳、兢兢业业，生活美满幸福。突然有一天，从天而降了许多邪恶的怪物，它们烧杀抢掠无恶不作，人们辛辛苦苦经营的美满生活，顷刻之间被它们毁灭殆尽。房屋被烧成火海、田园被踏成沙漠、绿色的植物全部变成枯黄…虽然国王率领着子民们不断的抗击，但是这样微薄的力量在那些可怕的怪物面前不堪一击。虽然偶有几个能和怪物抗衡的英雄出现，但无奈怪物的数量众多，人们依然节节败退…看到这里凯拉打了一个哈欠，一天的工作让他感到十分疲倦。于是他慢慢的睡着了，伴随着他的睡去，胸前水晶的光芒渐渐亮起，越来越耀眼。。。";
            this.world.openDialog(storyText, 200, 1, 3, 7, 2);
            return;
        }
        // The saved level loads at the start position read by loadFromSave.
        loadScene(this.currentLevel);
    }

    /**
     * Restores four records: "1" hero equipment and "2" companion equipment, where -1 marks an
     * empty slot; "3" inventory item indexes; "4" flag bytes. A record whose getInts returns null
     * leaves that part unchanged. Record 4 must hold at least globalFlags.flags.length values.
     */
    private void loadRecords() {
        this.heroRecord = new RecordSaver("1");
        this.heroRecord.load();
        int[] riItem;
        if ((riItem = this.heroRecord.getInts()) != null) {
            for (int i = 0; i < riItem.length; i++) {
                if (riItem[i] != -1) {
                    this.world.board.equipment[i] = (Equipment) GameItem.create(riItem[i]);
                } else {
                    this.world.board.equipment[i] = null;
                }
            }
        }
        this.heroRecord = null;
        this.companionRecord = new RecordSaver("2");
        this.companionRecord.load();
        if ((riItem = this.companionRecord.getInts()) != null) {
            for (int i = 0; i < riItem.length; i++) {
                if (riItem[i] != -1) {
                    this.world.auxBoard.equipment[i] = (Equipment) GameItem.create(riItem[i]);
                } else {
                    this.world.auxBoard.equipment[i] = null;
                }
            }
        }
        this.companionRecord = null;
        this.inventoryRecord = new RecordSaver("3");
        this.inventoryRecord.load();
        if ((riItem = this.inventoryRecord.getInts()) != null) {
            for (int i = 0; i < riItem.length; i++) {
                // Items are appended, so continueGame creates fresh boards first to avoid
                // duplicating the inventory.
                this.world.board.buffs.addElement(GameItem.create(riItem[i]));
            }
        }
        this.inventoryRecord = null;
        this.flagsRecord = new RecordSaver("4");
        this.flagsRecord.load();
        if ((riItem = this.flagsRecord.getInts()) != null) {
            for (int i = 0; i < this.globalFlags.flags.length; i++) {
                this.globalFlags.flags[i] = (byte) riItem[i];
            }
        }
        this.flagsRecord = null;
    }

    /**
     * Writes the four records that loadRecords reads: each of four equipment slots as an item
     * index or -1, the inventory as item indexes, and every flag widened to int. Nothing is
     * written when GameCanvas.checkTable3 is true.
     */
    private void saveRecords() {
        if (GameCanvas.checkTable3()) {
            return;
        }
        this.heroRecord = new RecordSaver("1");
        int[] riItem = new int[4];
        for (int i = 0; i < riItem.length; i++) {
            if (this.world.board.equipment[i] != null) {
                riItem[i] = this.world.board.equipment[i].index;
            } else {
                riItem[i] = -1;
            }
        }
        this.heroRecord.setInts(riItem);
        this.heroRecord.save();
        this.heroRecord = null;
        this.companionRecord = new RecordSaver("2");
        riItem = new int[4];
        for (int i = 0; i < riItem.length; i++) {
            if (this.world.auxBoard.equipment[i] != null) {
                riItem[i] = this.world.auxBoard.equipment[i].index;
            } else {
                riItem[i] = -1;
            }
        }
        this.companionRecord.setInts(riItem);
        this.companionRecord.save();
        this.companionRecord = null;
        this.inventoryRecord = new RecordSaver("3");
        riItem = new int[this.world.board.buffs.size()];
        for (int i = 0; i < riItem.length; i++) {
            riItem[i] = ((GameItem) this.world.board.buffs.elementAt(i)).index;
        }
        this.inventoryRecord.setInts(riItem);
        this.inventoryRecord.save();
        this.inventoryRecord = null;
        this.flagsRecord = new RecordSaver("4");
        riItem = new int[this.globalFlags.flags.length];
        for (int i = 0; i < this.globalFlags.flags.length; i++) {
            riItem[i] = this.globalFlags.flags[i];
        }
        this.flagsRecord.setInts(riItem);
        this.flagsRecord.save();
        this.flagsRecord = null;
    }

    /**
     * With reload, the records and the slot are read from storage first. Key 16 is the valid
     * marker written by writeSaveData; when it is 0, flags are reset and the level and start
     * position keep their current values. Otherwise they come from keys 0, 4, 8 and 12.
     */
    public final void loadFromSave(SaveStore store, boolean reload) {
        if (reload) {
            loadRecords();
            store.load();
        }
        if (store.getInt(16) == 0) {
            this.globalFlags.reset();
            return;
        }
        this.currentLevel = store.getInt(0);
        this.startX = store.getInt(4);
        this.startY = store.getInt(8);
        this.startFacing = store.getInt(12);
    }

    /**
     * Stores the level, the player's tile and facing, which comes back as startFacing, then
     * sets the valid marker. The slot and the four records are written to storage only when save
     * is true.
     */
    public final void writeSaveData(SaveStore store, boolean save) {
        store.setInt(0, this.currentLevel);
        store.setInt(4, getInstance().player.tileX);
        store.setInt(8, getInstance().player.tileY);
        store.setInt(12, getInstance().player.facing);
        // 标记存档有效
        store.setInt(16, 1);
        if (save) {
            store.save();
            this.saveRecords();
        }
    }

    /**
     * Stores both characters' stats at slot keys 20 to 52: levels 20 and 24, hp 28 and 32,
     * experience 36 and 40, mp 44 and 48, gold 52. loadGame reads the same keys back;
     * nothing is stored when GameCanvas.checkTable1 is true.
     */
    public final void saveGame() {
        if (GameCanvas.checkTable1()) {
            return;
        }
        this.saveFile.setInt(28, this.world.board.hp);
        this.saveFile.setInt(32, this.world.auxBoard.hp);
        this.saveFile.setInt(20, this.world.board.level);
        this.saveFile.setInt(24, this.world.auxBoard.level);
        this.saveFile.setInt(36, this.world.board.experience);
        this.saveFile.setInt(40, this.world.auxBoard.experience);
        this.saveFile.setInt(44, this.world.board.mp);
        this.saveFile.setInt(48, this.world.auxBoard.mp);
        this.saveFile.setInt(52, this.world.board.gold);
        this.saveFile.save();
    }

    /**
     * Reloads the slot from storage and copies the stats from keys 20 to 52 into the boards
     * already created by the caller.
     */
    private void loadGame() {
        this.saveFile.load();
        this.world.board.hp = this.saveFile.getInt(28);
        this.world.auxBoard.hp = this.saveFile.getInt(32);
        this.world.board.level = this.saveFile.getInt(20);
        this.world.auxBoard.level = this.saveFile.getInt(24);
        this.world.board.experience = this.saveFile.getInt(36);
        this.world.auxBoard.experience = this.saveFile.getInt(40);
        this.world.board.mp = this.saveFile.getInt(44);
        this.world.auxBoard.mp = this.saveFile.getInt(48);
        this.world.board.gold = this.saveFile.getInt(52);
    }

    /**
     * Switches to scene label. It records the level and the visit, picks the file names, shows the
     * loading screen, and rebuilds pools, map, script, player, camera and trigger map on a new
     * thread before returning to world state 2.
     */
    public final void loadScene(int label) {
        System.out.println("loadscene");
        this.currentLevel = label;
        // Marks the scene as visited at flag index label + 300, so flags must be longer than label
        // + 300.
        this.globalFlags.flags[label + 300] = 1;
        Hero.inputBlocked = false;
        this.mapFiles = GameCanvas.sceneFiles[label];
        this.state = 0;
        new Thread() {
            public final void run() {
                Game.this.unloadScene();
                // Pools 0 to 16 are filled with fixed counts. Pool 0 holds a single entry, which
                // becomes the player below.
                Game.this.world.mapActors.fillPool(0, 1);
                Game.this.world.mapActors.fillPool(1, 2);
                Game.this.world.mapActors.fillPool(2, 3);
                Game.this.world.mapActors.fillPool(3, 3);
                Game.this.world.mapActors.fillPool(4, 3);
                Game.this.world.mapActors.fillPool(5, 3);
                Game.this.world.mapActors.fillPool(6, 3);
                Game.this.world.mapActors.fillPool(7, 3);
                Game.this.world.mapActors.fillPool(8, 1);
                Game.this.world.mapActors.fillPool(9, 20);
                Game.this.world.mapActors.fillPool(10, 1);
                Game.this.world.mapActors.fillPool(11, 20);
                Game.this.world.mapActors.fillPool(12, 5);
                Game.this.world.mapActors.fillPool(13, 5);
                Game.this.world.mapActors.fillPool(14, 5);
                Game.this.world.mapActors.fillPool(15, 3);
                Game.this.world.mapActors.fillPool(16, 3);
                Game.this.world.loadMainMenu();
                GameCanvas.preloadMenuImages();

                // 地图文件、两张图块文件、脚本文件
                Game.this.tileMap = new TileMap();
                Game.this.tileMap.load(Game.getSceneArgs(Game.this)[0],
                        new String[] { Game.getSceneArgs(Game.this)[1], Game.getSceneArgs(Game.this)[2] });
                Game.this.tileMap.initLayout();
                TileMap.createCamera();

                // 放置主角并让镜头跟随
                Game.this.player = (Hero) Game.this.world.mapActors.fetchTyped(0, 0);
                TileMap.target = Game.this.player;
                // The start tile converts to pixels at 16 per tile; the default tile 3, 7 gives
                // 48, 112.
                Game.this.tileMap.setActorX(Game.this.player, Game.this.startX * 16, true);
                Game.this.tileMap.setActorY(Game.this.player, Game.this.startY * 16, true);
                Game.this.player.steer(Game.this.startFacing);
                TileMap.camera.setTargetX(TileMap.target.posX, 2, 4, true);
                TileMap.camera.setTargetY(TileMap.target.posY, 2, 4, true);

                Game.this.triggerMap = new TriggerMap();
                // Room for 50 script rectangles and 100 actor spawn rows per scene.
                Game.this.triggerMap.triggers = new TileRect[50];
                TileRect.counter = 0;
                Game.this.world.mapActors.actorData = new int[100][];
                Game.this.world.mapActors.actorCount = 0;
                // The script is loaded only once the rectangles and spawn rows it fills exist, and
                // replaced in one step, since every frame ticks it.
                Game.this.script = new ScriptRunner(Game.getInstance());
                Game.this.script.load(Game.getSceneArgs(Game.this)[3], true);
                Game.this.world.subtitleShown = false;
                Game.getInstance().world.finished = true;
                resetInput();
                // state and world.state are set last, after resetInput, so paintFrame reaches the
                // world only once it is fully built.
                Game.this.state = 2;
                Game.this.world.state = 1;
                Game.this.world.syncTitle();
                // Only on level 7, with the cutscene enabled and ShopMenu.saveData[0] at 0, does
                // loading also call startPayment(13).
                if (Game.this.cutscene.enabled && Game.this.currentLevel == 7 && ShopMenu.saveData[0] == 0) {
                    Game.this.cutscene.startPayment(13);
                }
            }
        }.start();
    }

    public static Game getInstance() {
        return gameInstance;
    }

    /**
     * Used by keyPressed to drop presses while a loading thread runs.
     */
    private boolean isLoading() {
        if (state == 0) {
            return true;
        }
        return false;
    }

    // 把按键码转换为内部键值：1上 2下 3左 4右 5确定 6左软键 7右软键
    private int translateKey(int param_key) {
        // Game actions are tried first; getGameAction can throw for an unknown code, and the catch
        // then falls through. Raw codes follow: 2, 4, 5, 6 and 8 map like the arrows and confirm,
        // while 0, 3, 7, star and pound pass through as their raw codes. Codes -6, 21 and -21
        // become 6; -7, 22 and -22 become 7; 5 and 20 become 5; anything else gives 0.
        int _key = 0;
        try {
            switch (getGameAction(param_key)) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    return 1;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    return 3;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    return 4;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    return 2;
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    return 5;
                default:
                    break;
            }
        } catch (Exception _ex) {
        }
        switch (param_key) {
            case Canvas.KEY_POUND:
                return param_key;
            case Canvas.KEY_STAR:
                return param_key;
            case Canvas.KEY_NUM0:
                return param_key;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM3:
                return param_key;
            case Canvas.KEY_NUM4:
                return 3;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 4;
            case Canvas.KEY_NUM7:
                return param_key;
            case Canvas.KEY_NUM8:
                return 2;
            default:
                switch (param_key) {
                    case -22:
                    case -7:
                    case 22:
                        return 7;
                    case -21:
                    case -6:
                    case 21:
                        return 6;
                    case 5:
                    case 20:
                        return 5;
                    default:
                        return _key;
                }
        }
    }

    /**
     * Ignored while loading. In the world with world.state 0, the soft keys open the menu or item
     * mode directly without entering the buffer; every other key goes to press buffer 0.
     */
    public final void keyPressed(int param_code) {
        if (this.isLoading()) {
            return;
        }
        key = this.translateKey(param_code);
        if (state == 2 && this.world.state == 0) {
            if (key == 6) {
                this.world.openMenu();
                return;
            }
            if (key == 7) {
                this.world.enterItemMode(0);
                return;
            }
        }
        pushKey(0, key);
    }

    /**
     * Release buffer 1 is filled even while loading, and key returns to 0 afterwards.
     */
    public final void keyReleased(int param_code) {
        key = this.translateKey(param_code);
        pushKey(1, key);
        key = 0;
    }

    /**
     * Empties both buffers by resetting their indexes; the old values stay in place but can no
     * longer be read. It also clears key and Hero.heldKey.
     */
    public static void resetInput() {
        key = 0;
        Hero.heldKey = 0;
        keyReadIndex[0] = 0;
        keyWriteIndex[0] = 0;
        keyReadIndex[1] = 0;
        keyWriteIndex[1] = 0;
    }

    /**
     * Example: pushing a and b leaves write at 2 and read at 0. Pushing c wraps write to 0, which
     * equals read, so read moves to 1 and a is lost, leaving b and c pending.
     */
    private static void pushKey(int release, int value) {
        keyBuffers[release][keyWriteIndex[release]] = value;
        keyWriteIndex[release]++;
        if (keyWriteIndex[release] >= 3) {
            keyWriteIndex[release] = 0;
        }
        // 缓冲满时丢弃最早的按键
        if (keyWriteIndex[release] == keyReadIndex[release]) {
            keyReadIndex[release]++;
            if (keyReadIndex[release] >= 3) {
                keyReadIndex[release] = 0;
            }
        }
    }

    /**
     * Returns the oldest pending key of buffer cont, or 0 when it is empty. Unmapped keys also
     * translate to 0, so they read the same as no input.
     */
    public static int pollKey(int cont) {
        if (keyWriteIndex[cont] == keyReadIndex[cont]) {
            return 0;
        }
        int _key = keyBuffers[cont][keyReadIndex[cont]];
        if (++keyReadIndex[cont] == 3) {
            keyReadIndex[cont] = 0;
        }
        return _key;
    }

    /**
     * Draws the menu screen: background colour, centred resource 180, centred resource 181, then
     * the highlight for the selected row. It does nothing when GameCanvas.checkTable3 is true.
     */
    private void drawMenu(Renderer renderer, Graphics g) {
        if (GameCanvas.checkTable3()) {
            return;
        }
        g.setColor(1530773);
        g.fillRect(0, 0, 240, 320);
        Image image = (Image) ActorManager.loadResource(180);
        g.drawImage(image, 240 - image.getWidth() >> 1, 320 - image.getHeight() >> 1, 20);
        g.drawImage((Image) ActorManager.loadResource(181), 120, 160, 3);
        Image image2 = (Image) ActorManager.loadResource(182);
        for (int i = 0; i < 6; i++) {
            if (i == this.menuIndex) {
                // Only the selected row draws highlight 182, on both sides of the menu at y = 108
                // + 21 * index; row 2 lands at y 150.
                g.drawImage(image2, 72, 108 + i * 21, 6);
                renderer.draw(image2, 0, 0, image2.getWidth(), image2.getHeight(), 2, 160, 108 + i * 21, 18);
            }
        }
    }

    /**
     * Up and left move the highlight up, down and right move it down, clamped to rows 0 to 5. Keys
     * 5, 6 and 53 (the raw code of the 5 key) confirm the row.
     */
    private void handleMenuInput() {
        switch (pollKey(0)) {
            case 1:
            case 3:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    return;
                }
                break;
            case 2:
            case 4:
                if (this.menuIndex < 5) {
                    this.menuIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                switch (this.menuIndex) {
                    case 0: // 新游戏
                        // The new game starts at level 20 and resets all flags before the intro
                        // dialog opens.
                        this.world.titleShownLevel = -1;
                        startNewGame(20);
                        this.globalFlags.reset();
                        storyText = "    凯拉的出生在希尔图镇，和大多数人一样，过着平淡而又温馨的生活。可是他却有着一颗充满激情的心，一直喜欢追求一些新鲜刺激的事情。这样的性格，应该源于小时候爷爷的影响吧。凯拉的爷爷凯奇是一名探险家，去过很多人迹罕至的地方。每次凯拉放学回家，爷爷都会给他讲冒险的故事。故事的内容大约就是怎样和他的一个搭档取得一个又一个稀世珍宝。每次故事结束，爷爷都会若有所思的去抚摸挂在凯拉脖子上的一块宝石… \n        这天凯拉工作下班后到一家图书管去看书。当翻到一本有奇幻色彩的历史书的时候，凯拉突然觉得胸前的宝石在闪光！可定睛一看光芒似乎又消失下去。凯拉也没有太在意，他把这本书借出来之后就径直回到家里。凯拉悠闲的躺在床上，开始看书。书上的引言是这样写的：诺特国的子的子民们一直勤勤恳恳、兢兢业业，生活美满幸福。突然有一天，从天而降了许多邪恶的怪物，它们烧杀抢掠无恶不作，人们辛辛苦苦经营的美满生活，顷刻之间被它们毁灭殆尽。房屋被烧成火海、田园被踏成沙漠、绿色的植物全部变成枯黄…虽然国王率领着子民们不断的抗击，但是这样微薄的力量在那些可怕的怪物面前不堪一击。虽然偶有几个能和怪物抗衡的英雄出现，但无奈怪物的数量众多，人们依然节节败退…看到这里凯拉打了一个哈欠，一天的工作让他感到十分疲倦。于是他慢慢的睡着了，伴随着他的睡去，胸前水晶的光芒渐渐亮起，越来越耀眼。。。";
                        this.world.openDialog(storyText, 200, 1, 3, 7, 2);
                        return;
                    case 1: // 继续游戏
                        this.world.titleShownLevel = -1;
                        continueGame();
                        return;
                    case 2:
                        // Rows 2 and 3 open info pages one and two, remembering state 5 for the
                        // return.
                        selectSaveOption(0, state);
                        return;
                    case 3:
                        selectSaveOption(1, state);
                        return;
                    case 4: // 声音
                        // Passes state 5, so leaving the sound menu returns to the main menu.
                        chooseSlot(state);
                        return;
                    case 5: // 退出游戏
                        ((MIDlet) GameMIDlet.getInstance()).notifyDestroyed();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Highlights row param_index and reloads the menu images through task 1 before state 5. The
     * title screen, the ending and the sound menu use it to return to the menu.
     */
    public final void setMenuIndex(int param_index) {
        this.menuIndex = param_index;
        changeScene(1, (byte) 5);
        resetInput();
    }

    /**
     * option records the caller's state, which handleSoundInput checks for 2. It loads task 23 for
     * the background and does nothing when GameCanvas.checkTable1 is true.
     */
    public final void chooseSlot(int option) {
        if (GameCanvas.checkTable1()) {
            return;
        }
        this.selectedOption = option;
        changeScene(23, (byte) 15);
    }

    /**
     * Shows resource 47 with the current sound setting.
     */
    private static void drawSoundMenu(Graphics g) {
        g.drawImage((Image) ActorManager.loadResource(47), 0, 0, 20);
        GfxUtil.drawOutlinedText(g, "声音 " + (soundOn ? "开" : "关"), 120, 160, 17, 0, 16777215);
    }

    /**
     * Confirm and left soft toggle the sound. The right soft key returns to the world when the
     * menu was opened from state 2, and to the main menu with row 4 highlighted otherwise.
     */
    private void handleSoundInput() {
        switch (pollKey(0)) {
            case 5:
            case 6:
                soundOn = !soundOn;
                return;
            case 7:
                if (this.selectedOption == 2) {
                    this.state = (byte) this.selectedOption;
                    return;
                }
                getInstance().setMenuIndex(4);
                break;
            default:
                break;
        }
    }

    /**
     * Page 0 loads task 4 into state 7, and any other page loads task 5 into state 8. returnTo is
     * stored in selectedOption.
     */
    public final void selectSaveOption(int page, int returnTo) {
        this.selectedOption = returnTo;
        if (page == 0) {
            changeScene(4, (byte) 7);
        } else {
            changeScene(5, (byte) 8);
        }
        resetInput();
    }

    public final void clearTextPanel() {
        this.textPanel = null;
    }

    /**
     * Draws resource 47 behind the panel; textPanel must have been set up by task 4 or 5.
     */
    private void drawTextPanel(Graphics g) {
        g.drawImage((Image) ActorManager.loadResource(47), 0, 0, 20);
        this.textPanel.drawContent(g);
    }

    /**
     * Left soft turns sound on and right soft turns it off; both then load task 22 and show the
     * title (state 14).
     */
    private void drawSoundPrompt(Graphics g) {
        g.drawImage((Image) ActorManager.loadResource(47), 0, 0, 20);
        GfxUtil.drawOutlinedText(g, this.soundPrompt, 120, 160, 33, 0, 16777215);
        int ke;
        if ((ke = pollKey(0)) != 0) {
            switch (ke) {
                case 6:
                    changeScene(22, (byte) 14);
                    soundOn = true;
                    return;
                case 7:
                    changeScene(22, (byte) 14);
                    soundOn = false;
                    break;
                default:
                    break;
            }
        }
    }

    // 根据当前状态播放或停止背景音乐
    private void updateTransition() {
        // Runs every non-loading frame. The menu and title states force track 2 with mode -1,
        // overwriting what a script chose, and the track stays set after leaving them until op 43
        // or 45 changes it.
        switch (state) {
            case 5:
            case 14:
                this.musicTrack = 2;
                this.musicMode = -1;
                break;
            default:
                break;
        }
        if (soundOn) {
            if (this.musicTrack != -1) {
                MidiPlayer.playTrack(this.musicTrack, this.musicMode);
                return;
            }
            MidiPlayer.stopTrack();
            return;
        }
        MidiPlayer.stopTrack();
    }

    /**
     * Static accessors that the anonymous loading threads use to read private fields.
     */
    public static byte getPreviousState(Game game) {
        return game.returnState;
    }

    public static String[] getSceneArgs(Game game) {
        return game.mapFiles;
    }
}
