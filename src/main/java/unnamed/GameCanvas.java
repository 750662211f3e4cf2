/*
 * Runs one game screen. Its byte state picks what paintFrame draws and what updateFrame advances
 * each frame: 0 walks the map, 2 shows the main menu, 3 runs a battle, 4 shows the menu page
 * chosen by menuPage, 5 a shop, 6 a pause list and 7 a paged story image. In battle each living
 * ally picks a command, which is staged in the queued fields and copied into actionQueue; the
 * enemies then queue random actions, and runScript replays the records one at a time before every
 * unit walks home. The item grid in itemSlots, its cursor in assets, the caption panel and the
 * choice box are shared by the battle menus, the hero menu pages and the shop, while board and
 * auxBoard hold the two heroes' stats. Timed overlays for banners, subtitles, wipes and notices
 * are drawn over every state, and they wake the script when they end. The MIDlet constructor
 * decrypts a payload into a number table and a logo, and run() shows that logo for a fixed number
 * of frames before it raises counter and starts the game.
 */
package unnamed;
import Game.GameMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Copied into a hero's level field just before initStats rebuilds that hero's stats in
     * updateResults.
     */
    public byte difficulty;
    public boolean encountersOn;
    public ActorManager mapActors;
    public PlayerStats board;
    public PlayerStats auxBoard;
    /**
     * Selects the branch of paintFrame and updateFrame: 0 map, 2 main menu, 3 battle, 4 menu page,
     * 5 shop, 6 pause list, 7 story image. The constructor starts at 1, which updateFrame treats
     * as idle and for which paintFrame draws only the overlays.
     */
    public byte state;
    /**
     * Each row holds four resource paths: a .bin file, two .png files and a .s file.
     */
    public static final String[][] sceneFiles = {
        {"/map1.bin", "/map1-2.png", "/map1-2.png", "/map1.s"},
        {"/map1.bin", "/map1-2.png", "/map1-2.png", "/map1.s"},
        {"/map1.bin", "/map1-2.png", "/map1-2.png", "/map2.s"},
        {"/map1.bin", "/map1-2.png", "/map1-2.png", "/map2.s"},
        {"/map1.bin", "/map1-2.png", "/map1-2.png", "/map2.s"},
        {"/map1.bin", "/map1-2.png", "/map1-2.png", "/map2.s"},
        {"/map1.bin", "/map1-2.png", "/map1-2.png", "/map2.s"},
        {"/map1.bin", "/map1-2.png", "/map1-2.png", "/map7.s"}};
    /**
     * Pool that startRandomBattle draws enemy ids from; indexOfRandomEnemy maps an id back to its
     * position here.
     */
    public int[] randomEnemyIds;
    public int[][] randomEnemyLevels;
    public boolean escapeBlocked;
    /**
     * Searched by indexOfScriptedEnemy the same way randomEnemyIds is searched by
     * indexOfRandomEnemy.
     */
    public int[] scriptedEnemyIds;
    public int[][] scriptedEnemyLevels;
    /**
     * While set, the map state draws the text box and routes keys to handleKey, and isIdle reports
     * false, so openMenu and enterItemMode refuse to open.
     */
    public boolean textBoxOpen;
    /**
     * Lines of the page currently on screen; both wrapText and layoutText rebuild it from the
     * messages vector.
     */
    private String[] textLines;
    private String text;
    /**
     * Pixel width of one text line, and also the inner width of the framed box in drawTextBox.
     */
    private int lineWidth;
    /**
     * Distance by which the map text box is lifted above the y passed to drawTextLine; set by
     * setText from the line count.
     */
    private int textOffsetY;
    /**
     * Index of the first character of the next page, in text or dialogText; each pager moves it
     * past what it laid out.
     */
    private int textPos;
    /**
     * Scratch vector in which the pagers collect lines before copying them into textLines.
     */
    public Vector messages;
    /**
     * Heading drawn in the first row of the map text box, in colour 0x142E8E.
     */
    public String title;
    /**
     * Total pixel width of the page, lines times lineWidth; the reveal in drawTextBox counts as
     * complete once revealWidth passes it.
     */
    public int pageIndex;
    /**
     * Grows by 10 per paint from -20 and acts as one clip width spread over all lines of the page
     * in turn.
     */
    public int revealWidth;
    /**
     * Up to fifty five-int records: action type, actor index, target index, actor side and target
     * side, where side 0 is partySlots and 1 is enemySlots.
     */
    public int[][] actionQueue;
    /**
     * Index of the next record runScript will start; queueLength is the number of filled records.
     */
    public int actionIndex;
    public int queueLength;
    /**
     * Staging fields for the record being built by the menus and by chooseEnemyAction; saveRecord
     * copies them into actionQueue and resets each one to -1.
     */
    public int queuedType;
    public int queuedActor;
    public int queuedTarget;
    public int queuedSide;
    public int queuedTargetSide;
    /**
     * Non-zero when the current record is finished and runScript may start the next; set to 1 here
     * when a record is skipped, and by resetPhase.
     */
    public int actionDone;
    /**
     * Damage of the most recent plain attack, computed by runScript when the attack animation is
     * started.
     */
    public static int lastDamage;
    /**
     * Arrays of the acting side and of the target side for the current record, chosen by
     * selectSlots.
     */
    public Soldier[] actingUnits;
    public Soldier[] targetUnits;
    public Spell currentSpell;
    public int actionType;
    public int actionActor;
    public int actionTarget;
    public int actionSide;
    public int actionTargetSide;
    /**
     * Battle sub-state: 0 command bar, 1 enemy target pick, 2 spell grid, 3 item grid, 4 replaying
     * the queue, 5 walking home, 6 ally target pick, 7 defeat sequence.
     */
    public int battlePhase;
    /**
     * Party slot whose command is being chosen; moving it past the end of partySlots hands the
     * round over to the enemies.
     */
    public int turnIndex;
    /**
     * Party slot under the ally cursor; while the command bar is up it is also the ally who is
     * choosing.
     */
    public int focusIndex;
    /**
     * When set, every living ally is drawn as targeted instead of only the one under the cursor.
     */
    public boolean allAlliesTargeted;
    public int enemyFocusIndex;
    public boolean allEnemiesTargeted;
    /**
     * Party battlers by slot; null entries are empty slots and are skipped by every loop below.
     */
    public Soldier[] partySlots;
    public Soldier[] enemySlots;
    /**
     * Home points: rows 0 and 1 belong to party slots 0 and 1, and rows 2 to 4 to enemy slots 0 to
     * 2, since enemy i uses row i + 2.
     */
    public static final int[][] slotPositions = {{190, 190}, {200, 250}, {60, 170}, {40, 230}, {70, 280}};
    /**
     * Actors drawn and ticked during battle, including the effect sprites fetched by id in
     * runScript and castStatusEffect.
     */
    public ActorManager battleActors;
    /**
     * Progress step that unlockStageFlag sets after a victory; -1, as set for random battles,
     * unlocks nothing.
     */
    public int victoryFlag;
    public int battleKind;
    /**
     * Highlighted entry, 0 to 4, of the battle command bar.
     */
    public int commandIndex;
    /**
     * Resource id of the battle backdrop drawn by drawBackground.
     */
    public int backgroundId;
    /**
     * Grid contents, padded with nulls by fillGrid to whole rows and to at least one page.
     */
    private GameItem[] itemSlots;
    /**
     * Grid layout and cursor state (column count, visible rows, selection, top row, sizes) shared
     * by every grid screen.
     */
    public ScrollGrid assets;
    public String caption;
    /**
     * Caption that replaces a timed message once its countdown runs out.
     */
    public String footerText;
    /**
     * Caption panel as filled by showMessageAt: panelX is the caption's horizontal scroll, panelY
     * its left edge, panelWidth its vertical centre line and panelHeight its clip width.
     */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    /**
     * scrollOffset counts ticks since the caption was set, and scrollMax is the countdown of a
     * timed message.
     */
    public int scrollOffset;
    public int scrollMax;
    /**
     * Set while a timed message waits to be replaced by footerText; showMessage clears it.
     */
    public boolean choiceOpen;
    /**
     * Options of the open choice box; choiceCount is the index of the highlighted one.
     */
    public String[] choiceTexts;
    public int choiceCount;
    /**
     * True while a choice box is open and takes the keys in place of the grid.
     */
    public boolean autoPlayOn;
    /**
     * Screen that opened the choice box: 0 item use, 1 spell use, 2 hero pick, 3 shop
     * confirmation.
     */
    public int actionMode;
    /**
     * Animated cursor of the main menu, built by loadMainMenu and placed by drawCursor.
     */
    public Actor cursorSprite;
    public int mainMenuRow;
    /**
     * openMenu and enterItemMode do nothing while this is false.
     */
    public boolean finished;
    /**
     * Cursor offsets for the five main menu rows, 30 pixels apart.
     */
    public static final int[][] menuOffsets = {{0, 0}, {0, 30}, {0, 60}, {0, 90}, {0, 120}};
    /**
     * Page drawn in state 4: 0 hero, 1 equipment, 2 spell list, 3 quest, 4 item list.
     */
    public int menuPage;
    public int listMenuRow;
    /**
     * Hero shown on the menu pages: 0 selects board, 1 selects auxBoard.
     */
    public int menuHero;
    /**
     * Selected cell, 0 to 3, of the 2x2 equipment grid laid out by equipSlotOffsets.
     */
    public int equipSlot;
    /**
     * Top-left corner of the equipment panel on the equipment page.
     */
    public int equipPanelX;
    public int equipPanelY;
    /**
     * Current x of the sliding item grid on the equipment page, its resting x and the step added
     * per frame.
     */
    private int slideX;
    private int slideTargetX;
    private int slideStep;
    /**
     * True while the grid is sliding; updateEquipScreen ignores keys until it stops.
     */
    public boolean paintPending;
    /**
     * True once the grid has slid in, so keys go to the grid rather than to the equipment cells.
     */
    public boolean ended;
    /**
     * Pixel offsets of the four equipment cells: 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right.
     */
    public static final int[][] equipSlotOffsets = {{10, 10}, {40, 10}, {10, 40}, {40, 40}};
    /**
     * Reason set by canEquip when it refuses, shown as a timed message.
     */
    public String errorText;
    /**
     * Quest lines picked by buildInfoText; index 1 gets a collected count appended.
     */
    public static final String[] questTexts = {"回到希尔图镇", "找回十件宝物", "去图书馆", "打听宝石的事", "前往森林", "穿过森林",
        "寻找爷爷的搭档", "进入神殿", "击败守卫", "取得钥匙", "打开石门", "寻找蒂法", "和蒂法同行", "前往王城", "拜见国王",
        "讨伐怪物", "回报国王", "前往遗迹", "调查遗迹", "击败首领", "取回宝石", "回到家中"};
    /**
     * Names of the heroes alive at the end of the battle, in slot order; its length is the number
     * of heroes experience is split between.
     */
    private String[] expNames;
    /**
     * Battle totals before splitting; gold goes entirely to board.
     */
    private int expGain;
    public GameItem[] shopList;
    public GameItem[] shopStock;
    private int goldGain;
    /**
     * Levels reached, applied to the stats only when their result line is shown.
     */
    private int heroNewLevel;
    private int partnerNewLevel;
    /**
     * Number of filled entries in chatLines.
     */
    private int logCount;
    private int dropIndex;
    /**
     * Counts paints while the result log runs; every fourth paint adds one step.
     */
    private int resultTicks;
    /**
     * -1 until every result line is out, then counts the extra steps before the battle closes.
     */
    private int closeCountdown;
    /**
     * Resource id of the story image drawn in state 7.
     */
    private int dialogImageId;
    private String messageText;
    /**
     * Each shown flag marks one result line as added, so updateResults emits the lines in a fixed
     * order.
     */
    private boolean victoryShown;
    private int dialogNextState;
    private boolean expShown;
    private boolean partnerExpShown;
    private boolean goldShown;
    /**
     * Result log of at most ten lines.
     */
    private String[] chatLines;
    /**
     * Result box height of five text lines plus 6 pixels; chatBoxTop centres it on the 320-pixel
     * screen.
     */
    private int chatBoxHeight;
    private int chatBoxTop;
    /**
     * Negative once more than five lines are logged, so the newest lines stay inside the box.
     */
    private int chatScrollOffset;
    private String[] labelsText;
    private int helpCount;
    /**
     * Lines still free on the story page being laid out.
     */
    private int linesLeft;
    /**
     * Items won in the current battle, shown one per result line.
     */
    private GameItem[] drops;
    /**
     * Lines that fit on one story page, from the text area height.
     */
    private int linesPerPage;
    private int shopNoticeColor;
    /**
     * Each flag counts the experience or gold of every enemy twice.
     */
    public boolean doubleExp;
    public boolean doubleGold;
    private int shopNoticeTicks;
    private boolean dropsShown;
    private boolean heroLevelShown;
    private boolean partnerLevelShown;
    private boolean heroLevelUp;
    private boolean partnerLevelUp;
    private int shopNoticeY;
    private boolean shopNoticeShown;
    /**
     * True from grantRewards until the result log closes the battle; it blocks the command bar and
     * a second call to grantRewards.
     */
    private boolean busy;
    private int shopNoticeWidth;
    private int shopNoticeHeight;
    /**
     * A fixed extra line is still owed in the result log.
     */
    public boolean bonusReady;
    private String bannerText;
    /**
     * Place-name notice: visibility and a counter advanced every fifth game tick.
     */
    public boolean noticeVisible;
    public int noticeTicks;
    /**
     * Level whose title was last shown; -1 makes the first syncTitle show one.
     */
    public int titleShownLevel;
    /**
     * Title per level index; null entries make showNotice return without showing anything.
     */
    public static final String[] sceneTitles = {null, "希尔图镇", "郊外", null, null, null, null, "王城"};
    /**
     * Band wipe: bands of wipeBandHeight pixels, each with its filled height and a flag set once
     * it starts moving; wipeOpening is true when the wipe clears the screen.
     */
    public boolean wipeShown;
    public int wipeStep;
    public int wipeBandHeight;
    public int wipeBandCount;
    public int[] wipeBands;
    public boolean[] wipeBandMoving;
    public boolean wipeOpening;
    /**
     * Full-screen banner text and its remaining frames.
     */
    private String bannerCaption;
    public boolean bannerVisible;
    public int bannerTimer;
    /**
     * Subtitle band text and its remaining frames.
     */
    private String subtitleText;
    public boolean subtitleShown;
    public int subtitleTimer;
    /**
     * Frames counted since the defeat sequence started.
     */
    public int defeatTicks;
    /**
     * Level that pickRandomItem chooses its item pool from.
     */
    public int dropLevel;
    /**
     * Ids that pickRandomItem can return from its rare branch.
     */
    public static final int[] rareDropIds = {93, 94, 95};
    private int dialogWidth;
    private int bonusReadyCount;
    private String dialogText;
    private int resultGold;
    private int resultExp;
    private int resultItem;
    private int resultLevel;
    private int resultCount;
    /**
     * Table filled from the decrypted payload as decimal number strings, then transformed by
     * decodeString one entry per splash paint and hashed by the checkTable methods.
     */
    private static String[] decodedStrings;
    /**
     * Encrypted payload; loadResources replaces it with the plain bytes and then clears it.
     */
    private static byte[] data;
    /**
     * Next decodedStrings entry that paint transforms; stops at 20.
     */
    private int decodeIndex = 0;
    /**
     * Length of one splash frame in milliseconds.
     */
    private int frameMillis;
    /**
     * Splash length in milliseconds: with 64 ms frames, 2048 gives 32 frames.
     */
    private long pointerTime;
    /**
     * Splash time counted in whole frames rather than measured; the checkTable methods subtract it
     * from the hash.
     */
    private static long elapsedMillis;
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * Value the first payload byte must equal before decrypt does anything.
     */
    private byte headerMagic = 2;
    /**
     * RC4 permutation of 256 bytes; bufferHead and bufferTail keep its two indices between
     * rc4Crypt calls.
     */
    private final byte[] keyBuffer = new byte[256];
    private int bufferHead;
    private int bufferTail;
    private int bufferCount;
    /**
     * First four SHA-1 chaining words; the fifth is kept in bufferCount.
     */
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Bits hashed so far in whole blocks; each sha1Block call adds 512.
     */
    private long byteCount;
    /**
     * Bytes waiting in buffer until a full 64-byte block is available.
     */
    private int bufferLen;
    private byte[] buffer;
    /**
     * 80-word message schedule reused by every sha1Block call.
     */
    private int[] frameRow;
    /**
     * Zero during the splash; markStarted raises it, after which getTime, getResource and
     * getCurrentDisplayable return real values.
     */
    private static int counter;
    /**
     * Reference values for the checkTable methods; expected1, expected3 and expected19 are the
     * ones read below.
     */
    private static int expected0 = -192060124;
    private static long expected1 = -1042433201;
    private static int expected2 = -270746416;
    private static long expected3 = -1867857405;
    private static int expected4 = -1995975674;
    private static long expected5 = 1132982921;
    private static int expected6 = -1042405006;
    private static long expected7 = -679261524;
    private static int expected8 = -72193853;
    private static long expected9 = 758272482;
    private static int expected10 = -1042405006;
    private static long expected11 = 3172254;
    private static int expected12 = 19526;
    private static long expected13 = 1808939104;
    private static int expected14 = 253029841;
    private static long expected15 = 3172254;
    private static int expected16 = 3172802;
    private static long expected17 = 1060542927;
    private static int expected18 = 452322091;
    private static long expected19 = 19526;
  /**
   * Wrapped lines of the quest text and the width they were wrapped to, used for centring.
   */
  private String[] skillNames;
  private int skillNamesWidth;

	/**
	 * 0 while buying and 1 while selling; the shown price is halved in mode 1.
	 */
	private int shopMode;

	/**
	 * Offset of the selected shop name; nameScrollDelay frames pass before it starts moving.
	 */
	private int nameScrollX;

	private int nameScrollDelay;

	/**
	 * Position, size, colour, text and age of the short shop notice.
	 */
	private int shopNoticeX;

	private String shopNoticeText;
    private boolean inputLocked;
    /**
     * Last story line revealed, -1 for none; revealTick counts frames until the next one.
     */
    private int revealLine;
    private int revealTick;

    public GameCanvas()
    {
        difficulty = 0;
        mapActors = new ActorManager();
        // State 1 draws and updates nothing until a scene sets another state.
        state = 1;
        messages = new Vector();
        actingUnits = null;
        targetUnits = null;
        assets = new ScrollGrid();
        equipPanelX = 10;
        equipPanelY = 0x50;
        // With a 15-pixel font this gives 16 * 5 + 6 = 86 pixels.
        chatBoxHeight = (Game.GAME_FONT.getHeight() + 1) * 5 + 6;
        // The subtraction binds before the shift, so this is (320 - height) / 2: 117 for a height
        // of 86.
        chatBoxTop = 0x140 - chatBoxHeight >> 1;
        chatScrollOffset = 0;
        bonusReady = false;
        titleShownLevel = -1;
    }

    private int countMatches(int id)
    {
        // Counts how many entries of board.buffs carry the given item index; duplicates each count
        // once.
        int count = 0;

        for(int index = 0; index < board.buffs.size(); ++index) {
            if(id == ((GameItem)board.buffs.elementAt(index)).index) {
                ++count;
            }
        }

        return count;
    }

    public static int getLayoutMode()
    {
        short layout;

        // Script variable 11 decides the party: 0 gives layout 1 with one hero, any other value
        // gives layout 2, which adds auxBoard to the HUD, the menus and the hero-pick choices.
        if((layout = Game.getInstance().script.vars[11]) == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    public final int indexOfRandomEnemy(int id)
    {
        // Returns 0 when the id is absent, which is the same answer as an id found at index 0.
        for(int index = 0; index < randomEnemyIds.length; ++index) {
            if(id == randomEnemyIds[index]) {
                return index;
            }
        }

        return 0;
    }

    public final int indexOfScriptedEnemy(int id)
    {
        // Same search over scriptedEnemyIds; a missing id also yields 0.
        for(int index = 0; index < scriptedEnemyIds.length; ++index) {
            if(id == scriptedEnemyIds[index]) {
                return index;
            }
        }

        return 0;
    }

    public final void paintFrame(Renderer renderer, Graphics graphics)
    {
        // States without a case (1 among them) draw only the overlays that follow.
        switch(state) {
        case 0:
            Game.getInstance().tileMap.render(renderer, graphics);
            graphics.setClip(0, 0, 240, 320);
            mapActors.drawActors(renderer, graphics);
            Game.getInstance().tileMap.renderOverlay(renderer);
            // Script variable 58 set to 1 blacks out the map and actors, but the text box below is
            // still drawn on top.
            if(Game.getInstance().script.vars[58] == 1) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }

            if(textBoxOpen) {
                // Style 32 lifts the box by textOffsetY so its bottom lines sit just above y 315.
                drawTextLine(graphics, 5, 315, 32);
            }
            break;
        case 7:
            drawIntroImage(graphics);
            break;
        case 4:
            drawScreen(graphics);
            break;
        case 6:
            Game.getInstance().tileMap.render(renderer, graphics);
            graphics.setClip(0, 0, 240, 320);
            mapActors.drawActors(renderer, graphics);
            Game.getInstance().tileMap.renderOverlay(renderer);
            if(textBoxOpen) {
                drawTextLine(graphics, 5, 315, 32);
            }

            // The pause list is drawn over the live map, which keeps being rendered behind it.
            drawMenuList(renderer, graphics);
            break;
        case 2:
            drawCursor(renderer, graphics);
            break;
        case 5:
            drawShop(graphics);
            break;
        case 3:
            drawScene(renderer, graphics);
        }

        // Overlays are drawn after the state, in this order, so a later one covers an earlier one.
        if(bannerVisible) {
            drawBanner(graphics);
        }

        if(subtitleShown) {
            drawSubtitle(graphics);
        }

        if(wipeShown) {
            drawWipe(graphics);
        }

        if(noticeVisible) {
            drawNotice(graphics);
        }
    }

    public final void updateFrame()
    {
        switch(state) {
        case 1:
        default:
            break;
        case 0:
            // Triggers under the player are handled before actors move, so they see this frame's
            // tile.
            TileMap.updateCamera();

            for(int index = 0; index < Game.getInstance().triggerMap.visibleCount; ++index) {
                Game.getInstance().triggerMap.handleObject(Game.getInstance().triggerMap.visibleIds[index], Game.getInstance().player.tileX, Game.getInstance().player.tileY);
            }

            // A trigger can switch Game to state 0; the rest of this frame's map update is then
            // skipped.
            if(Game.getInstance().state == 0) {
                break;
            }

            Game.getInstance().triggerMap.updateVisible();
            mapActors.update();
            mapActors.tickActors();
            if(textBoxOpen) {
                handleKey();
            }

            // Runs after the actors moved, so an encounter flagged this frame starts at once.
            checkEncounter();
            break;
        case 7:
            tickText();
            break;
        case 4:
            updateScreen();
            break;
        case 6:
            handleListKey();
            break;
        case 2:
            handleMainMenuKey();
            break;
        case 5:
            handleShopKeys();
            break;
        case 3:
            updateBattle();
        }

        // State 1 and unknown states fall through without doing anything.
        return;
    }

    public final void setText(String text, int lines, int width)
    {
        this.text = text;
        textPos = 0;
        // One line per page line, one for the title row, plus 5 pixels: two lines with a 15-pixel
        // font give 16 * 3 + 5 = 53.
        textOffsetY = (Game.GAME_FONT.getHeight() + 1) * (lines + 1) + 5;
        wrapText(lines, width);
    }

    // Splits the next page of the text into lines that fit the given width; true once the text end is reached.
    private boolean wrapText(int lines, int width)
    {
        // A missing text counts as finished, so the caller wakes the script instead of showing a
        // box.
        if(text == null) {
            return true;
        }

        boolean lastPage = false;
        lineWidth = width;
        messages.removeAllElements();
        String line = "";
        // Decided before laying out: the call that runs off the end returns true, which is the
        // call made after the last page was shown.
        if(textPos >= text.length() - 1) {
            lastPage = true;
        }

        int start = textPos;
        while(start < text.length() && lines > 0) {
            line = new StringBuffer(String.valueOf(line)).append(text.substring(start, start + 1)).toString();
            // A line closes once it is wider than the width minus one CJK character, or at the
            // last character, so every line keeps a margin of one glyph.
            if(Game.GAME_FONT.stringWidth(line) > width - Game.GAME_FONT.charWidth('\u6C49') || start == text.length() - 1) {
                messages.addElement(line);
                line = "";
                // When the page is full the loop stops without advancing textPos; the increment
                // after the loop steps past that character.
                if(--lines == 0) {
                    break;
                }
            }

            ++start;
            ++textPos;
        }

        ++textPos;
        textLines = null;
        textLines = new String[messages.size()];

        for(int index = 0; index < textLines.length; ++index) {
            textLines[index] = (String)messages.elementAt(index);
        }

        // Restarts the reveal slightly before the left edge and sets the target to the whole page
        // width.
        revealWidth = -20;
        pageIndex = messages.size() * lineWidth;
        return lastPage;
    }

    private void drawTextLine(Graphics graphics, int posX, int posY, int style)
    {
        // Only style 32 lifts the box; any other style draws it with its top at posY.
        if(style == 32) {
            drawTextBox(graphics, posX, posY - textOffsetY);
        } else {
            drawTextBox(graphics, posX, posY);
        }
    }

    private void drawTextBox(Graphics graphics, int posX, int posY)
    {
        // Advances the reveal by 10 pixels per paint until it passes pageIndex.
        if(revealWidth <= pageIndex) {
            revealWidth += 10;
        }

        // The box is three rows high: the title row plus two text lines, matching the two-line
        // pages handleKey asks for.
        GfxUtil.drawFramedBox(graphics, posX - 5, posY - 5, lineWidth + 10, (Game.GAME_FONT.getHeight() + 1) * 3 + 10);
        graphics.setColor(0x142E8E);
        graphics.drawString(title, posX, posY, 20);
        graphics.setColor(0);

        for(int index = 0; index < textLines.length; ++index) {
            graphics.setClip(posX, posY + (index + 1) * (Game.GAME_FONT.getHeight() + 1), revealWidth - index * lineWidth, Game.GAME_FONT.getHeight());
            graphics.drawString(textLines[index], posX, posY + (index + 1) * (Game.GAME_FONT.getHeight() + 1), 20);
        }
    }

    private void handleKey()
    {
        int sceneState;

        switch(sceneState = Game.pollKey(0)) {
        case 5:
        case 6:
            // The first confirm press completes the reveal; only a press on a fully shown page
            // turns it.
            if(revealWidth <= pageIndex) {
                revealWidth = pageIndex + 1;
                return;
            }

            if(wrapText(2, 230)) {
                Game.getInstance().script.wake();
            }
            break;
        }

        return;
    }

    private void initRecords()
    {
        // Room for 50 records per round; saveRecord does no bounds check.
        actionQueue = new int[50][];
    }

    private int[] currentRecord()
    {
        // Snapshot in the field order runScript reads: type, actor, target, side, target side.
        return (new int[] {
            queuedType, queuedActor, queuedTarget, queuedSide, queuedTargetSide
        });
    }

    private void saveRecord()
    {
        actionQueue[queueLength] = currentRecord();
        ++queueLength;
        queuedType = -1;
        queuedActor = -1;
        queuedTarget = -1;
        queuedSide = -1;
        queuedTargetSide = -1;
    }

    private void resetPhase()
    {
        // Marks the queue as ready and switches to replay, so runScript starts the first record on
        // the next battle update.
        actionDone = 1;
        battlePhase = 4;
    }

    // Returns 1 when every party unit is dead, 2 when every enemy unit is dead, else -1.
    public final int allDone()
    {
        // The party is checked first, so when both sides are wiped out the result is 1. Null slots
        // count as dead.
        int partyDone = 1;

        for(int index = 0; index < partySlots.length; ++index) {
            if(partySlots[index] != null && !partySlots[index].dead) {
                partyDone = -1;
                break;
            }
        }

        if(partyDone == 1) {
            return partyDone;
        }

        int enemyDone = 2;

        for(int index = 0; index < enemySlots.length; ++index) {
            if(enemySlots[index] != null && !enemySlots[index].dead) {
                enemyDone = -1;
                break;
            }
        }

        if(enemyDone == 2) {
            return enemyDone;
        }

        return -1;
    }

    private void selectSlots(int side, int target)
    {
        // Side 0 is the party and any other value the enemies, for both the actor and the target.
        if(side == 0) {
            actingUnits = partySlots;
        } else {
            actingUnits = enemySlots;
        }

        if(target == 0) {
            targetUnits = partySlots;
            return;
        }
        targetUnits = enemySlots;
    }

    private static boolean allCleared(Soldier[] units)
    {
        // Null entries count as cleared, so an array with no living unit is cleared even if it has
        // no nulls.
        boolean cleared = true;
        for(int index = 0; index < units.length; ++index) {
            if(units[index] != null && !units[index].dead) {
                cleared = false;
                break;
            }
        }

        return cleared;
    }

    private void runScript() {
        // Waits until the previous action reports completion; the animation code clears the wait
        // by setting actionDone.
        if (actionDone == 0) {
            return;
        }
        // When every record has run, endScript sends the units home and empties the queue.
        if (actionIndex >= queueLength) {
            endScript();
            return;
        }
        actionDone = 0;
        actionType = actionQueue[actionIndex][0];
        actionActor = actionQueue[actionIndex][1];
        actionTarget = actionQueue[actionIndex][2];
        actionSide = actionQueue[actionIndex][3];
        actionTargetSide = actionQueue[actionIndex][4];
        // Each case resolves sides, skips the record when the actor is dead, points the actor at
        // its target and starts an animation; single-target cases set targets[0], all-target cases
        // hand over the whole target array.
        switch (actionType) {
            case 0:
                selectSlots(actionSide, actionTargetSide);
                // A dead actor's record is skipped by finishing it at once; the index still
                // advances at the end of the method.
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                // A dead target also skips the record, but the completion flag is raised on Game's
                // world canvas.
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                actingUnits[actionActor].changeState(0, 2);
                // Plain attack: the actor walks to the target's anchor in animation state 2, and
                // the damage is computed now from both stat blocks.
                lastDamage = actingUnits[actionActor].targets[0].stats.physicalDamage(actingUnits[actionActor].stats);
                break;
            case 1:
                {
                    selectSlots(actionSide, actionTargetSide);
                    if (actingUnits[actionActor].dead) {
                        actionDone = 1;
                        break;
                    }
                    // Item use: effect sprite 58 is placed on actingUnits at the record's target
                    // index, which is in the acting side's array.
                    Actor effect = battleActors.fetchActor(58);
                    effect.setAnimation(0, true, false);
                    int source = actionQueue[actionIndex][2];
                    effect.posX = actingUnits[source].posX;
                    effect.posY = actingUnits[source].posY;
                    break;
                }
            case 2:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                // Cases 2 to 36 pair a Spell id with an actor animation code and state; the Spell
                // id is not always the type minus 2 (type 23 uses Spell 22, 24 to 36 use their own
                // numbers).
                actingUnits[actionActor].actionCode = 59;
                currentSpell = new Spell(0);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 3:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                // All-target spells share the target side's array itself, so the actor sees later
                // changes to that array.
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 59;
                currentSpell = new Spell(1);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 4:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 66;
                currentSpell = new Spell(2);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 5:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 66;
                currentSpell = new Spell(3);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 6:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 57;
                currentSpell = new Spell(4);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 7:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 57;
                currentSpell = new Spell(5);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 8:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 64;
                currentSpell = new Spell(6);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 9:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 64;
                currentSpell = new Spell(7);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 10:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 67;
                currentSpell = new Spell(8);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 11:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 67;
                currentSpell = new Spell(9);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 12:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 68;
                currentSpell = new Spell(10);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 13:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 63;
                currentSpell = new Spell(11);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 14:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 65;
                currentSpell = new Spell(12);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 15:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 66;
                currentSpell = new Spell(13);
                actingUnits[actionActor].changeState(0, 18);
                break;
            case 16:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 58;
                currentSpell = new Spell(14);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 17:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 58;
                currentSpell = new Spell(15);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 18:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 58;
                currentSpell = new Spell(16);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 19:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 58;
                currentSpell = new Spell(17);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 20:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 58;
                currentSpell = new Spell(18);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 21:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                // This spell sets no actionCode, so the actor keeps whatever code it last had.
                currentSpell = new Spell(19);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 22:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 60;
                currentSpell = new Spell(20);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 23:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 61;
                currentSpell = new Spell(22);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 24:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                // Spells that move the actor first copy the target's anchor, like a plain attack.
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(23);
                actingUnits[actionActor].changeState(0, 9);
                break;
            case 25:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].actionCode = 69;
                currentSpell = new Spell(24);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 26:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                // This record takes no target; only the actor's animation starts.
                currentSpell = new Spell(25);
                actingUnits[actionActor].changeState(0, 8);
                break;
            case 27:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(27);
                actingUnits[actionActor].changeState(0, 13);
                break;
            case 28:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(28);
                actingUnits[actionActor].changeState(0, 14);
                break;
            case 29:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                // Targets the first player of type 72
                for (int i = 0; i < partySlots.length; i++) {
                    // Scans the party in slot order; targets is not cleared first, so the other
                    // target entries keep their old values.
                    if (partySlots[i].kind == 72) {
                        actingUnits[actionActor].targets[0] = partySlots[i];
                        break;
                    }
                }
                actingUnits[actionActor].actionCode = 58;
                currentSpell = new Spell(29);
                actingUnits[actionActor].changeState(0, 4);
                break;
            case 30:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(30);
                actingUnits[actionActor].changeState(0, 7);
                break;
            case 31:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(31);
                actingUnits[actionActor].changeState(0, 16);
                break;
            case 32:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(32);
                actingUnits[actionActor].changeState(0, 11);
                break;
            case 33:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                currentSpell = new Spell(33);
                actingUnits[actionActor].changeState(0, 17);
                break;
            case 34:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(34);
                actingUnits[actionActor].changeState(0, 15);
                break;
            case 35:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets = targetUnits;
                if (allCleared(actingUnits[actionActor].targets)) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(35);
                actingUnits[actionActor].changeState(0, 19);
                break;
            case 36:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                actingUnits[actionActor].clearTargets();
                actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
                if (actingUnits[actionActor].targets[0].dead) {
                    Game.getInstance().world.actionDone = 1;
                    break;
                }
                actingUnits[actionActor].targetX = targetUnits[actionTarget].anchorX;
                actingUnits[actionActor].targetY = targetUnits[actionTarget].anchorY;
                currentSpell = new Spell(36);
                actingUnits[actionActor].changeState(0, 12);
                break;
            case 37:
                // Cases 37 to 53 share castStatusEffect: an effect sprite id from 58, 60 or 61 and
                // an item id from 93 to 109.
                castStatusEffect(58, new Item(93));
                break;
            case 38:
                castStatusEffect(61, new Item(94));
                break;
            case 39:
                castStatusEffect(60, new Item(95));
                break;
            case 40:
                castStatusEffect(60, new Item(96));
                break;
            case 41:
                castStatusEffect(60, new Item(97));
                break;
            case 42:
                castStatusEffect(58, new Item(98));
                break;
            case 43:
                castStatusEffect(61, new Item(99));
                break;
            case 44:
                castStatusEffect(60, new Item(100));
                break;
            case 45:
                castStatusEffect(60, new Item(101));
                break;
            case 46:
                castStatusEffect(60, new Item(102));
                break;
            case 47:
                castStatusEffect(58, new Item(103));
                break;
            case 48:
                castStatusEffect(61, new Item(104));
                break;
            case 49:
                castStatusEffect(60, new Item(105));
                break;
            case 50:
                castStatusEffect(60, new Item(106));
                break;
            case 51:
                castStatusEffect(60, new Item(107));
                break;
            case 52:
                castStatusEffect(58, new Item(108));
                break;
            case 53:
                castStatusEffect(61, new Item(109));
                break;
            case 54:
                // Type 54, queued by command 3, does nothing and completes at once.
                Game.getInstance().world.actionDone = 1;
                break;
            case 55:
                selectSlots(actionSide, actionTargetSide);
                if (actingUnits[actionActor].dead) {
                    actionDone = 1;
                    break;
                }
                // Type 55, queued by command 4, only starts actor state 21.
                actingUnits[actionActor].changeState(0, 21);
                break;
            default:
                break;
        }
        // Advances past the record just started or skipped, so a skipped record never runs twice.
        if (actionIndex < queueLength) {
            actionIndex++;
        }
    }

    // Plays the cast animation and gives the target a status effect
    private void castStatusEffect(int effectId, Item status) {
        // Same skip rules as runScript: a dead actor finishes the record here, a dead target
        // finishes it on Game's world canvas.
        selectSlots(actionSide, actionTargetSide);
        if (actingUnits[actionActor].dead) {
            actionDone = 1;
            return;
        }
        actingUnits[actionActor].clearTargets();
        actingUnits[actionActor].targets[0] = targetUnits[actionTarget];
        if (actingUnits[actionActor].targets[0].dead) {
            Game.getInstance().world.actionDone = 1;
            return;
        }
        actingUnits[actionActor].actionCode = 58;
        actingUnits[actionActor].changeState(0, 20);
        Actor effect = battleActors.fetchActor(effectId);
        effect.setAnimation(0, true, false);
        // The record's target index is read from the acting side's array, both for placing the
        // sprite and for applying the status.
        int target = actionQueue[actionIndex][2];
        effect.posX = actingUnits[target].posX;
        effect.posY = actingUnits[target].posY;
        // The status is applied immediately, while the cast animation is still playing.
        actingUnits[target].stats.applyEquipment(status);
    }

    private void chooseEnemyAction(int enemy) {
        // A 0 here, or an enemy without actionTypes, gives a plain attack (type 0); otherwise one
        // of its actionTypes is drawn at random.
        int useSkill = GfxUtil.randomInt(0, 1);
        if (enemySlots[enemy].actionTypes == null || enemySlots[enemy].actionTypes.length == 0) {
            useSkill = 0;
        }
        if (useSkill == 0 || enemySlots[enemy].actionTypes == null) {
            queuedType = 0;
            this.queuedActor = enemy;
            // Targets a random living ally; randomAlive returns -1 only when no ally is alive.
            queuedTarget = randomAlive(partySlots);
            queuedSide = 1;
            queuedTargetSide = 0;
            saveRecord();
            return;
        }
        int skill = GfxUtil.randomInt(0, enemySlots[enemy].actionTypes.length - 1);
        queuedType = enemySlots[enemy].actionTypes[skill];
        this.queuedActor = enemy;
        queuedTarget = randomAlive(partySlots);
        queuedSide = 1;
        queuedTargetSide = 0;
        saveRecord();
    }

    private void chooseEnemyActions() {
        // Called after the party's records are saved, so in each round every ally acts before any
        // enemy.
        for (int i = 0; i < enemySlots.length; i++) {
            if (enemySlots[i] != null && !enemySlots[i].dead) {
                chooseEnemyAction(i);
            }
        }
    }

    private void beginPlayerSelect() {
        // Single-ally targeting: cursor on the first living ally, phase 6 reads the keys from the
        // next update.
        allAlliesTargeted = false;
        battlePhase = 6;
        focusIndex = firstAlive(partySlots);
        if (battlePhase != 1 && battlePhase != 6 && battlePhase != 0) {
            Game.getInstance().changeScene(11, (byte) 2);
        }
        Game.resetInput();
    }

    private void beginAllPlayersSelect() {
        // Same as beginPlayerSelect, but the flag makes every living ally be drawn as targeted.
        allAlliesTargeted = true;
        battlePhase = 6;
        focusIndex = firstAlive(partySlots);
        if (battlePhase != 1 && battlePhase != 6 && battlePhase != 0) {
            Game.getInstance().changeScene(11, (byte) 2);
        }
        Game.resetInput();
    }

    private void beginEnemySelect() {
        // Single-enemy targeting: cursor on the first living enemy, phase 1 reads the keys.
        allEnemiesTargeted = false;
        battlePhase = 1;
        enemyFocusIndex = firstAlive(enemySlots);
        if (battlePhase != 1 && battlePhase != 6 && battlePhase != 0) {
            Game.getInstance().changeScene(11, (byte) 2);
        }
        Game.resetInput();
    }

    private void beginAllEnemiesSelect() {
        // Same as beginEnemySelect with all enemies drawn as targeted.
        allEnemiesTargeted = true;
        battlePhase = 1;
        enemyFocusIndex = firstAlive(enemySlots);
        if (battlePhase != 1 && battlePhase != 6 && battlePhase != 0) {
            Game.getInstance().changeScene(11, (byte) 2);
        }
        Game.resetInput();
    }

    // Index of the first living battler, or 0 if there is none
    private static int firstAlive(Soldier[] battlers) {
        // Also 0 when slot 0 is the first living one, so callers cannot tell the two cases apart.
        int found = 0;
        for (int i = 0; i < battlers.length; i++) {
            if (battlers[i] != null && !battlers[i].dead) {
                found = i;
                break;
            }
        }
        return found;
    }

    public final void resetBattle() {
        // Homes are placed before anchors are computed and before the idle state sets each unit's
        // target to its home.
        placeBattlers();
        resetBattlers();
        startIdle();
        initRecords();
        resetPlayerCursor();
        queueLength = 0;
        actionIndex = 0;
    }

    private void endScript() {
        // After the queue has run, units walk home (phase 5) and the cursor returns to the first
        // living ally.
        beginReturn();
        resetPlayerCursor();
        queueLength = 0;
        actionIndex = 0;
    }

    private void resetPlayerCursor() {
        // Leaves focusIndex and turnIndex unchanged when no ally is alive.
        for (int i = 0; i < partySlots.length; i++) {
            if (partySlots[i] != null && !partySlots[i].dead) {
                focusIndex = i;
                turnIndex = i;
                return;
            }
        }
    }

    private void drawPlayerCursor(Graphics graphics) {
        // Anchor 33 is BOTTOM|HCENTER, so the marker's bottom centre sits 50 pixels above the home
        // point.
        Image image = (Image) ActorManager.loadResource(46);
        if (turnIndex < partySlots.length) {
            graphics.drawImage(image, partySlots[turnIndex].homeX, partySlots[turnIndex].homeY - 50, 33);
        }
    }

    private void drawPlayerSelection(Graphics graphics) {
        Image image = (Image) ActorManager.loadResource(46);
        if (allAlliesTargeted) {
            for (int i = 0; i < partySlots.length; i++) {
                if (partySlots[i] != null && !partySlots[i].dead) {
                    graphics.drawImage(image, partySlots[i].homeX, partySlots[i].homeY - 50, 33);
                }
            }
            return;
        }
        // turnIndex is not used here: the marker follows the ally cursor.
        if (focusIndex < partySlots.length) {
            graphics.drawImage(image, partySlots[focusIndex].homeX, partySlots[focusIndex].homeY - 50, 33);
        }
    }

    private void drawEnemySelection(Graphics graphics) {
        Image image = (Image) ActorManager.loadResource(53);
        if (allEnemiesTargeted) {
            for (int i = 0; i < enemySlots.length; i++) {
                if (enemySlots[i] != null && !enemySlots[i].dead) {
                    graphics.drawImage(image, enemySlots[i].homeX, enemySlots[i].homeY - 50, 33);
                }
            }
            return;
        }
        // A single target is drawn on enemyFocusIndex without checking the slot.
        graphics.drawImage(image, enemySlots[enemyFocusIndex].homeX, enemySlots[enemyFocusIndex].homeY - 50, 33);
    }

    // Picks a random living battler; -1 if none is alive
    private static int randomAlive(Soldier[] battlers) {
        // Draws a slot and rescans until the draw lands on a living battler; a scan that finds no
        // living one ends the loop with -1.
        int noneAlive;
        do {
            int pick = GfxUtil.randomInt(0, battlers.length);
            noneAlive = 1;
            for (int i = 0; i < battlers.length; i++) {
                if (battlers[i] != null && !battlers[i].dead) {
                    noneAlive = 0;
                    if (pick == i) {
                        return i;
                    }
                }
            }
        } while (noneAlive == 0);
        return -1;
    }

    // Puts battlers on their slots and sets the off-screen points they enter from
    private void placeBattlers() {
        // Party slot 0 enters from x -20 on the left and slot 1 from x 260 on the right; other
        // slots start where they already are.
        for (int i = 0; i < partySlots.length; i++) {
            if (partySlots[i] != null) {
                partySlots[i].homeX = slotPositions[i][0];
                partySlots[i].homeY = slotPositions[i][1];
                switch (i) {
                    case 0:
                        partySlots[i].posX = -20;
                        partySlots[i].posY = partySlots[i].homeY;
                        break;
                    case 1:
                        partySlots[i].posX = 260;
                        partySlots[i].posY = partySlots[i].homeY;
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < enemySlots.length; i++) {
            if (enemySlots[i] != null) {
                // Enemy slot 0 enters from the left, slot 1 drops in from y -20 and slot 2 comes
                // from x 260 on the right.
                enemySlots[i].homeX = slotPositions[i + 2][0];
                enemySlots[i].homeY = slotPositions[i + 2][1];
                switch (i) {
                    case 0:
                        enemySlots[i].posX = -20;
                        enemySlots[i].posY = enemySlots[i].homeY;
                        break;
                    case 1:
                        enemySlots[i].posX = enemySlots[i].homeX;
                        enemySlots[i].posY = -20;
                        break;
                    case 2:
                        enemySlots[i].posX = 260;
                        enemySlots[i].posY = enemySlots[i].homeY;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void resetBattlers() {
        // Anchors are computed after placeBattlers has set the homes.
        for (int i = 0; i < partySlots.length; i++) {
            if (partySlots[i] != null) {
                partySlots[i].computeAnchor();
            }
        }
        for (int i = 0; i < enemySlots.length; i++) {
            if (enemySlots[i] != null) {
                enemySlots[i].computeAnchor();
            }
        }
    }

    private void startIdle() {
        if (partySlots != null) {
            for (int i = 0; i < partySlots.length; i++) {
                if (partySlots[i] != null) {
                    // Target equals home, so units that start off screen walk to their slots.
                    partySlots[i].targetX = partySlots[i].homeX;
                    partySlots[i].targetY = partySlots[i].homeY;
                    partySlots[i].changeState(0, 0);
                }
            }
        }
        if (enemySlots != null) {
            for (int i = 0; i < enemySlots.length; i++) {
                if (enemySlots[i] != null) {
                    enemySlots[i].targetX = enemySlots[i].homeX;
                    enemySlots[i].targetY = enemySlots[i].homeY;
                    enemySlots[i].changeState(0, 0);
                }
            }
            return;
        }
    }

    public final void startBattle(int[] partyIds, int[] enemyIds) {
        initRecords();
        // The map state is saved before the scene is unloaded, so endBattle can restore it from
        // the same save.
        Game.getInstance().writeSaveData(Game.getInstance().saveFile, false);
        Game.getInstance().unloadScene();
        Game.getInstance().partyIds = partyIds;
        Game.getInstance().enemyIds = enemyIds;
        state = 3;
        commandIndex = 0;
        // The battle ids are stored on Game before the scene change that sets the battle up.
        Game.getInstance().changeScene(8, (byte) 2);
    }

    private static void checkEncounter() {
        // The flag is cleared first, so one flag starts only one battle.
        if (Hero.encounterReady) {
            Hero.encounterReady = false;
            Game.getInstance().world.startRandomBattle();
        }
    }

    private void startRandomBattle() {
        Game.getInstance().musicTrack = 3;
        Game.getInstance().musicMode = -1;
        final int enemyCount = GfxUtil.randomInt(1, 3);
        final int[] party = new int[2];
        // Layout 1 fields only id 72 in party slot 1; layout 2 adds id 73 in slot 0.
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
        // One enemy takes the middle slot, two take slots 1 and 2, three fill all slots; empty
        // slots stay -1.
        switch (enemyCount) {
            case 1: {
                foes[1] = this.randomEnemyIds[GfxUtil.randomInt(0, this.randomEnemyIds.length - 1)];
                break;
            }
            case 2: {
                foes[1] = this.randomEnemyIds[GfxUtil.randomInt(0, this.randomEnemyIds.length - 1)];
                foes[2] = this.randomEnemyIds[GfxUtil.randomInt(0, this.randomEnemyIds.length - 1)];
                break;
            }
            case 3: {
                foes[0] = this.randomEnemyIds[GfxUtil.randomInt(0, this.randomEnemyIds.length - 1)];
                foes[1] = this.randomEnemyIds[GfxUtil.randomInt(0, this.randomEnemyIds.length - 1)];
                foes[2] = this.randomEnemyIds[GfxUtil.randomInt(0, this.randomEnemyIds.length - 1)];
                break;
            }
            default: {
                break;
            }
        }
        // Random battles unlock no progress step.
        this.battleKind = 0;
        this.victoryFlag = -1;
        Game.getInstance().startTransition(party, foes);
    }

    public final void endBattle() {
        // Battle resources are released before the map is reloaded from the save written by
        // startBattle.
        this.releaseBattle();
        if (ShopMenu.getInstance() != null) {
            ShopMenu.getInstance().clearEffects();
        }
        Game.getInstance().loadFromSave(Game.getInstance().saveFile, false);
        Game.getInstance().loadScene(Game.getInstance().currentLevel);
    }

    private void releaseBattle() {
        // Battle-only bonuses on both heroes are dropped before the party and enemy ids are
        // cleared.
        this.board.clearBonuses();
        this.auxBoard.clearBonuses();
        Game.getInstance().partyIds = null;
        Game.getInstance().enemyIds = null;
        this.battleActors.releaseAll();
        this.battleActors.clear();
        ActorManager.unloadAll();
    }

    private void updateBattle() {
        switch (this.battlePhase) {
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
                // While the use/cancel box is open, its result decides: 0 casts if the acting ally
                // has enough MP, 1 closes the box.
                if (this.autoPlayOn) {
                    int choice;
                    if ((choice = this.updateChoice()) == 0) {
                        if (((Spell) this.itemSlots[this.assets.selected]).manaCost > this.partySlots[this.turnIndex].stats.mp) {
                            this.autoPlayOn = false;
                            // Shows the shortage for 10 ticks, then returns to the spell's own
                            // label.
                            this.showTimedMessage("魔法值不足", 10, this.itemSlots[this.assets.selected].getLabel());
                            return;
                        }
                        this.castSelectedSpell();
                        return;
                    }
                    if (choice == 1) {
                        this.autoPlayOn = false;
                        return;
                    }
                    break;
                }
                this.updateSpellMenu();
                return;
            }
            case 3: {
                if (this.autoPlayOn) {
                    switch (this.actionMode) {
                        case 0: {
                            int choice;
                            if ((choice = this.updateChoice()) == 0) {
                                // Item 123 is used on the party without a hero pick; its record
                                // keeps the staged target of -1.
                                if (this.itemSlots[this.assets.selected].index == 123) {
                                    this.board.buffs.removeElementAt(this.assets.selected);
                                    this.queuedTargetSide = 0;
                                    this.saveRecord();
                                    this.autoPlayOn = false;
                                    this.nextTurn();
                                    return;
                                }
                                String[] names;
                                // In layout 1 only one name is offered, so only choice 0 exists.
                                if (getLayoutMode() == 1) {
                                    names = new String[] { "凯拉" };
                                } else {
                                    names = new String[] { "凯拉", "蒂法" };
                                }
                                this.openChoice(names, 2);
                                return;
                            }
                            if (choice == 1) {
                                this.autoPlayOn = false;
                                return;
                            }
                            return;
                        }
                        case 2: {
                            switch (this.updateChoice()) {
                                case 0: {
                                    // The first name maps to slot 1 and the second to slot 0,
                                    // because the hero with id 72 sits in party slot 1.
                                    this.queuedTarget = 1;
                                    this.board.buffs.removeElementAt(this.assets.selected);
                                    this.queuedTargetSide = 0;
                                    this.saveRecord();
                                    this.autoPlayOn = false;
                                    do {
                                        ++this.turnIndex;
                                        this.focusIndex = this.turnIndex;
                                        if (this.focusIndex >= this.partySlots.length) {
                                            this.chooseEnemyActions();
                                            this.resetPhase();
                                            return;
                                        }
                                    } while (this.partySlots[this.focusIndex] == null);
                                    this.resetCommandPhase();
                                    return;
                                }
                                case 1: {
                                    this.queuedTarget = 0;
                                    this.board.buffs.removeElementAt(this.assets.selected);
                                    this.queuedTargetSide = 0;
                                    this.saveRecord();
                                    this.autoPlayOn = false;
                                    do {
                                        ++this.turnIndex;
                                        this.focusIndex = this.turnIndex;
                                        if (this.focusIndex >= this.partySlots.length) {
                                            this.chooseEnemyActions();
                                            this.resetPhase();
                                            return;
                                        }
                                    } while (this.partySlots[this.focusIndex] == null);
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
                this.runScript();
                return;
            }
            case 5: {
                this.battleActors.collectVisible();
                this.battleActors.tickActors();
                // Units walk home and return to the command bar once every one of them has
                // arrived.
                if (this.allAtHome()) {
                    this.battlePhase = 0;
                    Game.resetInput();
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
                this.updateDefeatSequence();
                break;
            }
            default: {
                break;
            }
        }
    }

    private boolean allAtHome() {
        // Null slots count as home.
        for (int i = 0; i < this.partySlots.length; ++i) {
            if (this.partySlots[i] != null && !this.partySlots[i].isAtHome()) {
                return false;
            }
        }
        for (int j = 0; j < this.enemySlots.length; ++j) {
            if (this.enemySlots[j] != null && !this.enemySlots[j].isAtHome()) {
                return false;
            }
        }
        return true;
    }

    private void beginReturn() {
        this.battlePhase = 5;
        if (this.battlePhase != 1 && this.battlePhase != 6 && this.battlePhase != 0) {
            Game.getInstance().changeScene(11, (byte)2);
        }
        Game.resetInput();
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
        switch (this.battlePhase) {
            // Phases 0 and 7 also run the result log through paintMessage, so the log advances
            // only while it is being drawn.
            case 0: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawPlayerCursor(graphics);
                this.drawHud(graphics);
                this.paintMessage(graphics);
                return;
            }
            case 1: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawEnemySelection(graphics);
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
                this.drawPlayerSelection(graphics);
                this.drawHud(graphics);
                return;
            }
            case 7: {
                this.drawBackground(graphics);
                this.battleActors.drawOverlay(renderer, graphics);
                FloatingText.drawAll(graphics);
                this.drawHud(graphics);
                this.paintMessage(graphics);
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
        // The backdrop sits below the 56-pixel HUD strip.
        graphics.drawImage((Image)ActorManager.loadResource(this.backgroundId), 0, 56, 20);
    }

    private void enterCommandPhase(final boolean resetCursor) {
        this.battlePhase = 0;
        // false keeps the highlighted command when the player backs out of target selection.
        if (resetCursor) {
            this.commandIndex = 0;
        }
        this.allAlliesTargeted = false;
        if (this.battlePhase != 1 && this.battlePhase != 6 && this.battlePhase != 0) {
            Game.getInstance().changeScene(11, (byte)2);
        }
        Game.resetInput();
    }

    private void resetCommandPhase() {
        this.enterCommandPhase(true);
    }

    private void drawHud(final Graphics graphics) {
        // HUD frame at the top and the command bar frame at the bottom-left (anchor 36 is
        // BOTTOM|LEFT).
        graphics.drawImage((Image)ActorManager.loadResource(19), 0, 0, 20);
        final Image image = (Image)ActorManager.loadResource(15);
        final Image image2 = (Image)ActorManager.loadResource(20);
        this.drawStats(graphics, 0, 2, 120, this.board, 0);
        // The second hero's stats fill the right half only in layout 2.
        if (getLayoutMode() == 2) {
            this.drawStats(graphics, 120, 2, 120, this.auxBoard, 1);
        }
        graphics.drawImage(image, 0, 320, 36);
        GfxUtil.drawFrame(graphics, 16, 316, 36, image2, this.commandIndex, 5, 1);
        this.drawCommandBar(graphics, 41, 292, 190);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the separator image with the current value right-aligned before it (anchor 24) and the
     * cap left-aligned after it, for example 35 then the separator then 50.
     */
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
        // Portrait frame n4 (0 or 1 out of two) is centred on the panel's half width.
        GfxUtil.drawFrame(graphics, n + (n3 >> 1) - 20, n2, 20, image, n4, 2, 0);
        drawStatPair(graphics, image2, image3, n + (n3 >> 1), n2 + image.getHeight(), new StringBuffer().append(playerStats.hp).toString(),
                new StringBuffer().append(playerStats.hpCap).toString());
        drawStatPair(graphics, image2, image3, n + (n3 >> 1), n2 + image.getHeight() + image2.getHeight(),
                new StringBuffer().append(playerStats.mp).toString(), new StringBuffer().append(playerStats.mpCap).toString());
    }

    private void drawCommandBar(final Graphics graphics, final int n, final int n2, final int n3) {
        // Five equal cells: a width of 190 gives 38 pixels each.
        final int n4 = n3 / 5;
        final Image image = (Image)ActorManager.loadResource(16);
        final Image image2 = (Image)ActorManager.loadResource(14);
        for (int i = 0; i < 5; ++i) {
            int n5;
            if (i == this.commandIndex) {
                // The selected cell is raised 3 pixels and framed by image 14.
                n5 = 3;
            } else {
                n5 = 0;
            }
            GfxUtil.drawFrame(graphics, n + n4 * i, n2 - n5, 20, image, i, 5, 0);
            if (i == this.commandIndex) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(image2, n + n4 * i, n2 - n5, 20);
            }
        }
    }

    private void updateCommandMenu() {
        // Keys are ignored while the result log is running.
        if (this.busy) {
            return;
        }
        // Skips an ally who died while it was their turn.
        if (this.partySlots[this.focusIndex] == null || this.partySlots[this.focusIndex].dead) {
            this.nextTurn();
        }
        switch (Game.pollKey(0)) {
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
                        // Command 0 is a plain attack: the enemy pick that follows saves the
                        // record.
                        this.beginEnemySelect();
                        this.queuedType = 0;
                        this.queuedActor = this.focusIndex;
                        this.queuedSide = 0;
                        return;
                    }
                    case 1: {
                        this.queuedActor = this.focusIndex;
                        this.queuedSide = 0;
                        this.openSpellMenu();
                        return;
                    }
                    case 2: {
                        this.queuedActor = this.focusIndex;
                        this.queuedSide = 0;
                        this.queuedType = 1;
                        this.openItemMenu();
                        return;
                    }
                    case 3: {
                        this.queuedSide = 0;
                        this.queuedType = 54;
                        this.queuedActor = this.focusIndex;
                        // Commands 3 and 4 need no target and are saved at once.
                        this.commitAction();
                        return;
                    }
                    case 4: {
                        this.queuedSide = 0;
                        this.queuedType = 55;
                        this.queuedActor = this.focusIndex;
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
        final int key = Game.pollKey(0);
        int i = this.focusIndex;
        switch (key) {
            case 1:
            case 3: {
                do {
                    // Moves to the previous living ally; the cursor stays when none is found
                    // before it.
                    if (--i < 0) {
                        return;
                    }
                    if (this.partySlots[i] != null && !this.partySlots[i].dead) {
                        this.focusIndex = i;
                        return;
                    }
                } while (i >= 0);
                return;
            }
            case 2:
            case 4: {
                do {
                    ++i;
                    if (i > this.partySlots.length - 1) {
                        return;
                    }
                    if (this.partySlots[i] != null && !this.partySlots[i].dead) {
                        this.focusIndex = i;
                        return;
                    }
                } while (i < this.partySlots.length);
                return;
            }
            case 5:
            case 6: {
                this.queuedTarget = this.focusIndex;
                this.queuedTargetSide = 0;
                this.saveRecord();
                // Advances to the next ally who may act; past the last slot, the enemies queue
                // their actions and the replay starts.
                do {
                    ++this.turnIndex;
                    this.focusIndex = this.turnIndex;
                    if (this.focusIndex >= this.partySlots.length) {
                        this.chooseEnemyActions();
                        this.resetPhase();
                        return;
                    }
                } while (this.partySlots[this.focusIndex] == null || this.partySlots[i].dead);
                this.resetCommandPhase();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateEnemySelection() {
        final int key = Game.pollKey(0);
        int i = this.enemyFocusIndex;
        switch (key) {
            case 1:
            case 3: {
                do {
                    // Moves to the previous living enemy; the cursor stays when none is found.
                    if (--i < 0) {
                        return;
                    }
                    if (this.enemySlots[i] != null && !this.enemySlots[i].dead) {
                        this.enemyFocusIndex = i;
                        return;
                    }
                } while (i >= 0);
                return;
            }
            case 2:
            case 4: {
                do {
                    ++i;
                    if (i > this.enemySlots.length - 1) {
                        return;
                    }
                    if (this.enemySlots[i] != null && !this.enemySlots[i].dead) {
                        this.enemyFocusIndex = i;
                        return;
                    }
                } while (i < this.enemySlots.length);
                return;
            }
            case 5:
            case 6: {
                // Enemy side is 1, so runScript resolves this target in enemySlots.
                this.queuedTarget = this.enemyFocusIndex;
                this.queuedTargetSide = 1;
                this.saveRecord();
                do {
                    ++this.turnIndex;
                    this.focusIndex = this.turnIndex;
                    if (this.focusIndex >= this.partySlots.length) {
                        this.chooseEnemyActions();
                        this.resetPhase();
                        return;
                    }
                } while (this.partySlots[this.focusIndex] == null || this.partySlots[this.focusIndex].dead);
                this.resetCommandPhase();
                return;
            }
            case 7: {
                // Backing out keeps the highlighted command.
                this.enterCommandPhase(false);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void openItemMenu() {
        this.battlePhase = 3;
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
        // The grid is centred by half its total width.
        this.drawGrid(graphics, 120 - (this.assets.totalWidth >> 1), 87);
        this.drawMemberStats(graphics);
        this.drawMemberDetail(graphics);
        drawMenuArrows(graphics);
    }

    private static void drawMenuArrows(final Graphics graphics) {
        final Image image = (Image)ActorManager.loadResource(210);
        final Image image2 = (Image)ActorManager.loadResource(211);
        // Drawn only when both images are available; the right arrow is right-aligned to the
        // screen edge.
        if (image != null && image2 != null) {
            graphics.drawImage(image, 0, 160, 20);
            graphics.drawImage(image2, 240, 160, 24);
        }
    }

    // Pads the grid to at least one full page and to whole rows.
    private void fillGrid(final Vector vector) {
        // With 4 columns and 2 rows, 3 items give 8 slots and 10 items give 12.
        this.itemSlots = null;
        int size;
        if ((size = vector.size()) < this.assets.columnCount * this.assets.visibleRows) {
            size = this.assets.columnCount * this.assets.visibleRows;
        } else if (size % this.assets.columnCount > 0) {
            size = (size / this.assets.columnCount + 1) * this.assets.columnCount;
        }
        this.itemSlots = new GameItem[size];
        for (int i = 0; i < this.itemSlots.length; ++i) {
            if (i < vector.size()) {
                this.itemSlots[i] = (GameItem)vector.elementAt(i);
            } else {
                this.itemSlots[i] = null;
            }
        }
    }

    private void showPartyItems() {
        this.assets.columnCount = 4;
        this.assets.visibleRows = 2;
        this.fillGrid(this.board.buffs);
        // Sets up the grid for the padded slot count so the cursor can reach every cell.
        this.assets.setup(0, 22, 22, this.itemSlots.length);
        String label;
        // Padding guarantees at least one slot, so itemSlots[0] exists even when the list is
        // empty.
        if (this.itemSlots[0] == null) {
            label = "";
        } else {
            label = this.itemSlots[0].getLabel();
        }
        this.showMessage(label);
    }

    private void showItems(final PlayerStats playerStats) {
        this.assets.columnCount = 4;
        this.assets.visibleRows = 2;
        this.fillGrid(playerStats.buffs);
        this.assets.setup(0, 22, 22, this.itemSlots.length);
        String label;
        if (this.itemSlots[0] == null) {
            label = "";
        } else {
            label = this.itemSlots[0].getLabel();
        }
        this.showMessage(label);
    }

    private void showSpells() {
        this.assets.columnCount = 4;
        this.assets.visibleRows = 2;
        // The spell grid lists the focused ally's debuffs vector.
        this.fillGrid(this.partySlots[this.focusIndex].stats.debuffs);
        this.assets.setup(0, 22, 22, this.itemSlots.length);
        String label;
        if (this.itemSlots[0] == null) {
            label = "";
        } else {
            label = this.itemSlots[0].getLabel();
        }
        this.showMessage(label);
    }

    private static void drawMenuTitle(final Graphics graphics, final int n) {
        graphics.drawImage((Image)ActorManager.loadResource(48), 120, n, 17);
    }

    private void drawGrid(final Graphics graphics, final int x, final int y) {
        // first and last bound the visible page: topRow 1 with 4 columns gives slots 4 to 11.
        final int first = this.assets.topRow * this.assets.columnCount;
        final int last = this.assets.topRow * this.assets.columnCount + this.assets.columnCount * this.assets.visibleRows;
        // Release the icons of the rows just above and below the visible page.
        for (int i = first - this.assets.columnCount; i < first - this.assets.columnCount + 4; ++i) {
            if (i >= 0 && this.itemSlots != null && i < this.itemSlots.length && this.itemSlots[i] != null) {
                ActorManager.unloadResource(this.itemSlots[i].imageId);
            }
        }
        for (int j = last; j < last + 4; ++j) {
            if (j >= 0 && this.itemSlots != null && j < this.itemSlots.length && this.itemSlots[j] != null) {
                ActorManager.unloadResource(this.itemSlots[j].imageId);
            }
        }
        for (int k = first; k < last; ++k) {
            final int cellX = x + this.assets.padding + k % this.assets.columnCount * (this.assets.itemWidth + this.assets.spacing);
            // Rows are shifted up by topRow rows so the first visible row starts at y plus the
            // padding.
            final int cellY = y + this.assets.padding + k / this.assets.columnCount * (this.assets.itemHeight + this.assets.spacing) - this.assets.topRow * (this.assets.itemHeight + this.assets.spacing);
            Image icon;
            if (this.itemSlots[k] == null) {
                icon = null;
            } else {
                icon = (Image)ActorManager.loadResource(this.itemSlots[k].imageId);
            }
            // Empty cells are filled with a black 22x22 square.
            if (icon == null) {
                graphics.setColor(0);
                graphics.fillRect(cellX, cellY, 22, 22);
            } else {
                graphics.drawImage(icon, cellX, cellY, 20);
            }
            if (this.assets.selected == k) {
                graphics.drawImage((Image)ActorManager.loadResource(14), cellX, cellY, 20);
            }
        }
        // An open choice box takes the caption's place.
        if (this.autoPlayOn) {
            this.drawChoices(graphics);
        } else {
            this.drawMessage(graphics);
        }
        graphics.setClip(0, 0, 240, 320);
        this.assets.drawScrollBar(graphics, x + 149, y + 8, 2, 66);
    }

    private void updateItemMenu() {
        this.tickMessage();
        final int key = Game.pollKey(0);
        this.assets.moveCursor(key);
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // The caption follows the cursor; empty cells clear it.
                if (this.assets.selected < this.itemSlots.length && this.itemSlots[this.assets.selected] != null) {
                    this.showMessage(this.itemSlots[this.assets.selected].getLabel());
                    return;
                }
                this.showMessage("");
                return;
            }
            case 5:
            case 6: {
                // Only items for which isCompleted holds can be used from this grid.
                if (this.itemSlots[this.assets.selected] != null && this.itemSlots[this.assets.selected].isCompleted()) {
                    this.queuedType = this.itemSlots[this.assets.selected].getActionType();
                    this.openChoice(new String[] { "使用", "取消" }, 0);
                    return;
                }
                break;
            }
            case 7: {
                // In battle, backing out returns to the command bar; elsewhere it opens the main
                // menu.
                if (this.state == 3) {
                    this.resetCommandPhase();
                    return;
                }
                this.state = 2;
                Game.getInstance().changeScene(12, (byte)2);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void showMessageAt(final String s, final int x, final int y, final int width) {
        // The parameters land in shifted fields: x in panelY, y in panelWidth, width in
        // panelHeight, while panelX restarts the scroll at 0.
        this.caption = s;
        this.panelX = 0;
        this.panelY = x;
        this.panelWidth = y;
        this.panelHeight = width;
        this.scrollOffset = 0;
        this.scrollMax = 0;
        this.choiceOpen = false;
    }

    private void showMessage(final String s) {
        // Default caption strip: from x 38, centred on y 196, 164 pixels wide.
        this.showMessageAt(s, 38, 196, 164);
    }

    // Shows a caption, then switches to the next one after the given delay.
    private void showTimedMessage(final String s, final int delay, final String next) {
        // The caption is replaced by next once the delay runs out in tickMessage.
        this.showMessage(s);
        this.footerText = next;
        this.scrollMax = delay;
        this.choiceOpen = true;
    }

    private void drawMessage(final Graphics graphics) {
        if (this.caption == null) {
            return;
        }
        // Clips to one font line centred on the panel line, so a scrolled caption never leaves the
        // strip.
        graphics.setClip(this.panelY, this.panelWidth - (graphics.getFont().getHeight() >> 1), this.panelHeight, graphics.getFont().getHeight());
        graphics.drawString(this.caption, this.panelY + this.panelX, this.panelWidth - (graphics.getFont().getHeight() >> 1), 20);
        graphics.setClip(0, 0, 240, 320);
    }

    private void tickMessage() {
        // The countdown is read before it is decreased: a delay of 10 swaps in footerText on the
        // twelfth tick.
        if (this.choiceOpen && this.scrollMax-- < 0) {
            this.showMessage(this.footerText);
        }
        if (this.caption == null) {
            return;
        }
        this.scrollOffset++;
        // A caption wider than the strip stays still for 15 ticks and then scrolls left 3 pixels
        // per tick.
        if (Game.GAME_FONT.stringWidth(this.caption) > this.panelHeight && this.scrollOffset > 15) {
            this.panelX -= 3;
        }
        // Once the caption has scrolled fully past the left edge, it restarts at the right end of
        // the strip.
        if (this.caption != null && this.panelX + this.panelY + Game.GAME_FONT.stringWidth(this.caption) < this.panelY) {
            this.panelX = this.panelHeight;
        }
    }

    private void openChoice(final String[] options, final int context) {
        this.choiceTexts = options;
        // The box opens with the first option highlighted.
        this.choiceCount = 0;
        this.autoPlayOn = true;
        this.actionMode = context;
    }

    private void drawChoices(final Graphics graphics) {
        if (this.choiceTexts == null) {
            return;
        }
        final Image image = (Image)ActorManager.loadResource(105);
        // Options share the strip evenly: two options in 164 pixels get 82 each.
        final int n = this.panelHeight / this.choiceTexts.length;
        for (int i = 0; i < this.choiceTexts.length; ++i) {
            graphics.drawString(this.choiceTexts[i], this.panelY + 10 + n * i, this.panelWidth - (graphics.getFont().getHeight() >> 1), 20);
            if (this.choiceCount == i) {
                graphics.drawImage(image, this.panelY + n * i, this.panelWidth - (image.getHeight() >> 1), 20);
            }
        }
    }

    private int updateChoice() {
        switch (Game.pollKey(0)) {
            case 1:
            case 3: {
                // Both directions wrap around the option list.
                if (this.choiceCount <= 0) {
                    this.choiceCount = this.choiceTexts.length - 1;
                    break;
                }
                --this.choiceCount;
                break;
            }
            case 2:
            case 4: {
                if (this.choiceCount >= this.choiceTexts.length - 1) {
                    this.choiceCount = 0;
                    break;
                }
                ++this.choiceCount;
                break;
            }
            case 5:
            case 6: {
                return this.confirmChoice();
            }
            // Key 7 closes the box without choosing; callers then get -1.
            case 7: {
                this.autoPlayOn = false;
                break;
            }
            default: {
                break;
            }
        }
        return -1;
    }

    private int confirmChoice() {
        this.autoPlayOn = false;
        return this.choiceCount;
    }

    private void castSelectedSpell() {
        // targetKind 0 needs no pick, 1 and 3 target one or all allies, 2 and 4 one or all
        // enemies.
        switch (((Spell) this.itemSlots[this.assets.selected]).targetKind) {
            case 0: {
                this.queuedTargetSide = 0;
                this.commitAction();
                break;
            }
            case 1: {
                // Spell 19 goes straight to the first fallen ally, or slot 0 when none has fallen.
                if (((Spell) this.itemSlots[this.assets.selected]).index == 19) {
                    int fallen = 0;
                    for (int i = 0; i < this.partySlots.length; ++i) {
                        if (this.partySlots[i] != null && this.partySlots[i].dead) {
                            fallen = i;
                            break;
                        }
                    }
                    this.queuedTargetSide = 0;
                    this.queuedTarget = fallen;
                    this.commitAction();
                    return;
                }
                this.beginPlayerSelect();
                return;
            }
            case 2: {
                this.beginEnemySelect();
                return;
            }
            case 3: {
                if (((Spell) this.itemSlots[this.assets.selected]).index == 19) {
                    int fallen = 0;
                    for (int i = 0; i < this.partySlots.length; ++i) {
                        if (this.partySlots[i] != null && this.partySlots[i].dead) {
                            fallen = i;
                            break;
                        }
                    }
                    this.queuedTargetSide = 0;
                    this.queuedTarget = fallen;
                    this.commitAction();
                    return;
                }
                this.beginAllPlayersSelect();
                return;
            }
            case 4: {
                this.beginAllEnemiesSelect();
                return;
            }
            default: {
                break;
            }
        }
    }

    private void commitAction() {
        // The record is saved before the turn moves on, so it keeps this ally's choices.
        this.saveRecord();
        this.nextTurn();
    }

    // Moves on to the next living ally; once every ally has acted, the round starts.
    private void nextTurn() {
        // turnIndex and focusIndex move together; only a slot past the end starts the round.
        do {
            ++this.turnIndex;
            this.focusIndex = this.turnIndex;
            if (this.focusIndex >= this.partySlots.length) {
                this.chooseEnemyActions();
                this.resetPhase();
                return;
            }
        } while (this.partySlots[this.focusIndex] == null || this.partySlots[this.focusIndex].dead);
        this.resetCommandPhase();
    }

    private void openSpellMenu() {
        this.battlePhase = 2;
        this.showSpells();
    }

    private void drawSpellMenu(final Graphics graphics) {
        graphics.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
        drawMenuTitle(graphics, 80);
        this.drawGrid(graphics, 120 - (this.assets.totalWidth >> 1), 87);
        this.drawMemberStats(graphics);
        this.drawMemberDetail(graphics);
        drawMenuArrows(graphics);
    }

    private void updateSpellMenu() {
        this.tickMessage();
        final int key = Game.pollKey(0);
        this.assets.moveCursor(key);
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4: {
                if (this.assets.selected < this.itemSlots.length && this.itemSlots[this.assets.selected] != null) {
                    this.showMessage(this.itemSlots[this.assets.selected].getLabel());
                    return;
                }
                this.showMessage("");
                return;
            }
            case 5:
            case 6: {
                // Only entries for which isIdle holds can be cast from this grid.
                if (this.itemSlots[this.assets.selected] != null && this.itemSlots[this.assets.selected].isIdle()) {
                    this.queuedType = this.itemSlots[this.assets.selected].getActionType();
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

  /**
   * 绘制顶部生命与魔法值
   */
  private void drawHeroStats(final Graphics g, final PlayerStats h) {
    // Portrait 178 is shown for heroId 0 and 179 for any other hero.
    final Image img_statek = (Image)ActorManager.loadResource(52);
    g.drawImage(img_statek, 5, 5, 20);
    Image img_status;
    if(h.heroId == 0) {
      img_status = (Image)ActorManager.loadResource(178);
    }
    else {
      img_status = (Image)ActorManager.loadResource(179);
    }
    g.drawImage(img_status, 8, 8, 20);
    final Image img_n = (Image)ActorManager.loadResource(51);
    final Image img_sep = (Image)ActorManager.loadResource(107);
    // HP and MP pairs, right-aligned at x 150, one row of 18 pixels apart.
    drawStatPair(g, img_n, img_sep, 150, 20, new StringBuffer().append(h.hp).toString(), new StringBuffer().append(h.hpCap).toString());
    drawStatPair(g, img_n, img_sep, 150, 38, new StringBuffer().append(h.mp).toString(), new StringBuffer().append(h.mpCap).toString());
  }

  private void drawMemberStats(final Graphics g) {
    // The focused ally's stats.
    this.drawHeroStats(g, this.partySlots[this.focusIndex].stats);
  }

  /**
   * 绘制底部状态数值
   */
  private static void drawHeroDetail(final Graphics g, final PlayerStats h) {
    // Attack and defence on the first row, magic and gauge on the second.
    final Image img_n = (Image)ActorManager.loadResource(51);
    g.drawImage((Image)ActorManager.loadResource(50), 120, 250, 17);
    GfxUtil.drawNumber(g, 80, 258, 20, img_n, new StringBuffer().append(h.attack).toString());
    GfxUtil.drawNumber(g, 180, 258, 20, img_n, new StringBuffer().append(h.defense).toString());
    GfxUtil.drawNumber(g, 80, 281, 20, img_n, new StringBuffer().append(h.magic).toString());
    GfxUtil.drawNumber(g, 180, 281, 20, img_n, new StringBuffer().append(h.gauge).toString());
  }

  private void drawMemberDetail(final Graphics g) {
    drawHeroDetail(g, this.partySlots[this.focusIndex].stats);
  }

  private boolean isIdle() {
    // The map text box is the only thing that makes the game busy here.
    if(this.textBoxOpen) {
      return false;
    }
    else {
      return true;
    }
  }

  /**  打开主菜单  */
  public final void openMenu() {
    // Refuses while the game is not finished loading or a text box is open.
    if(!this.finished || !this.isIdle()) {
      return;
    }
    this.mainMenuRow = 0;
    this.state = 2;
    // Spell lists are rebuilt from each hero's current level, with hero index 0 for board and 1
    // for auxBoard.
    this.board.debuffs=Spell.listAvailable(this.board.level,0);
    this.auxBoard.debuffs=Spell.listAvailable(this.auxBoard.level,1);
    Game.getInstance().changeScene(12, (byte)2);
  }

  /**  加载主菜单资源并创建光标精灵  */
  public final void loadMainMenu() {
    // Loads the menu backdrop and label strip, and gives the cursor sprite two animation images.
    ActorManager.loadResource(110);
    ActorManager.loadResource(111);
    this.cursorSprite = new Actor();
    this.cursorSprite.loadImages(new int[] { 108, 109 });
  }

  private void drawCursor(final Renderer r, final Graphics g) {
    final Image img_mainbg = (Image)ActorManager.loadResource(110);
    final Image img_1p = (Image)ActorManager.loadResource(111);
    g.setClip(0, 0, 240, 320);
    g.drawImage(img_mainbg, 0, 0, 20);
    // Label strip of 5 frames, one per row; the frame of the selected row is shown.
    GfxUtil.drawFrame(g, 18, 9, 20, img_1p, this.mainMenuRow, 5, 1);
    // Cursor at the row offset plus (32, 50): row 2 lands at y 110.
    this.cursorSprite.posX = GameCanvas.menuOffsets[this.mainMenuRow][0] + 120 - 88;
    this.cursorSprite.posY = GameCanvas.menuOffsets[this.mainMenuRow][1] + 160 - 110;
    this.cursorSprite.draw(r);
    this.cursorSprite.refresh();
  }

  private void handleMainMenuKey() {

    // 获取输入
    final int key = Game.pollKey(0);

    // Both movement directions wrap between row 0 and row 4.
    switch (key) {

      // 光标下移
      case 2: case 4: {

        // 移动光标
        this.mainMenuRow++;

        // 滚到底部,重置到顶部选项
        if (this.mainMenuRow >= 5) {
          this.mainMenuRow = 0;
          return;
        }
      }
      break;

      // 光标上移
      case 1: case 3: {
        this.mainMenuRow--;
        if (this.mainMenuRow < 0) {
          this.mainMenuRow = 4;
          return;
        }
      }
      break;

      // 数字键5-fire， 数字键left2-softkey,确定
      case 5: case 6: {

        // 切换到指定界面
        switch(this.mainMenuRow){

          // @item 装备
          case 1:
            // Row 1 opens the equipment page, row 0 the hero page, row 2 the spell list, row 3 the
            // quest page and row 4 the item list.
            this.enterStatusMode();
            break;

          // @item 状态
          case 0:
            this.showMainMenu();
            break;

          // @item 物品
          case 2:
            this.enterItemList();
            break;

          // @item 任务
          case 3:
            this.enterInfoMode();
            break;

          case 4:
            this.openMainMenu();
            break;
        }
      }
      break;

      case 7: // 数字键select
        // Back key returns to the map directly.
        this.state = 0;
        break;

      // 其他
      default: {
      }
      break;
    }
  }

  private void drawScreen(final Graphics gfx) {
    // menuPage picks the drawer for state 4; other values draw nothing.
    switch(this.menuPage) {
      case 0: {
        this.drawHeroScreen(gfx);
        return;
      }
      case 1: {
        this.drawStatusScreen(gfx);
        return;
      }
      case 2: {
        this.drawItemList(gfx);
        return;
      }
      case 3: {
        this.drawInfoScreen(gfx);
        return;
      }
      case 4: {
        this.drawStatus(gfx);
        return;
      }
      default: {
      }
      break;
    }
  }


  private void updateScreen() {
    // menuPage also picks the key handler; the quest page only waits for a back key.
    switch (this.menuPage) {
      case 0: {
        //角色界面
        this.handleHeroKey();
        return;
      }
      case 1: {
        //装备界面
        this.updateEquipScreen();
        return;
      }
      case 2: {
        //物品菜单
        if (!this.autoPlayOn) {
          this.handleItemKey();
          break;
        }

        switch (this.actionMode) {
          case 1: {
            final int n2;
            if ((n2 = this.updateChoice()) != 0) {
              if (n2 == 1) {
                this.autoPlayOn = false;
              }
              break;
            }

            // MP is checked against the hero whose list is shown.
            if (((Spell)this.itemSlots[this.assets.selected]).manaCost > ((this.menuHero == 0) ? this.board.mp : this.auxBoard.mp)) {
              this.autoPlayOn = false;
              this.showTimedMessage("魔法值不足", 10, this.itemSlots[this.assets.selected].getLabel());
              return;
            }
            // targetKind 3 applies the spell to each hero with HP above 0, then charges the caster
            // once.
            if (((Spell)this.itemSlots[this.assets.selected]).targetKind == 3) {
              if (this.board.hp > 0) {
                this.applyItem(this.itemSlots[this.assets.selected], new PlayerStats[] { this.board });
              }
              if (this.auxBoard.hp > 0) {
                this.applyItem(this.itemSlots[this.assets.selected], new PlayerStats[] { this.auxBoard });
              }
              ((this.menuHero == 0) ? this.board : this.auxBoard).mp -= ((Spell)this.itemSlots[this.assets.selected]).manaCost;
              this.autoPlayOn = false;
              break;
            }
            else {
              if (getLayoutMode() == 1) {
                this.openChoice(new String[] { "凯拉" }, 2);
                return;
              }
              this.openChoice(new String[] { "凯拉", "蒂法" }, 2);
              return;
            }
          }
          case 2: {
            final int n2 = this.updateChoice();
            // The cost is charged to the shown hero, while the choice picks the receiver: 0 board,
            // 1 auxBoard.
            final PlayerStats heroStats = (this.menuHero == 0) ? this.board : this.auxBoard;
            if (n2 == 0) {
              this.applyItem(this.itemSlots[this.assets.selected], new PlayerStats[] { this.board });
              heroStats.mp -= ((Spell)this.itemSlots[this.assets.selected]).manaCost;
              this.autoPlayOn = false;
              return;
            }
            if (n2 == 1) {
              this.applyItem(this.itemSlots[this.assets.selected], new PlayerStats[] { this.auxBoard });
              heroStats.mp -= ((Spell)this.itemSlots[this.assets.selected]).manaCost;
              this.autoPlayOn = false;
              return;
            }
            return;
          }
          default: {
            return;
          }
        }
      }
      break;
      case 3: {
        //任务界面
        this.exitMenu();
        return;
      }
      case 4: {
        this.handleKeys();
        return;
      }
      default: {
      }
      break;
    }
  }

  /**
   * 应用物品
   */
  private static void applyItem(final GameItem item, final PlayerStats[] array) {

    // Item 123 and spell 19 only revive: a hero at 0 HP gets 20% of both caps (hpCap 250 gives 50
    // HP); they do nothing to living heroes.
    if (item.isCompleted()) {
      for (int i = 0; i < array.length; ++i) {
        if (item.index == 123) {
          if (array[i].hp == 0) {
            array[i].hp = array[i].hpCap * 20 / 100;
            array[i].mp = array[i].mpCap * 20 / 100;
          }
        }
        else {
          array[i].applyEquipment((Item) item);
        }
      }
    }
    else if (item.isIdle()) {
      for (int j = 0; j < array.length; ++j) {
        if (item.index == 19) {
          if (array[j].hp == 0) {
            array[j].hp = array[j].hpCap * 20 / 100;
            array[j].mp = array[j].mpCap * 20 / 100;
          }
        }
        else {
          // Other spells act through applyAction on each listed hero.
          array[j].applyAction((Spell) item);
        }
      }
    }
  }

  public final void enterItemMode(final int selected) {
    // Same guard as openMenu.
    if(!this.finished || !this.isIdle()) {
      return;
    }
    this.listMenuRow = selected;
    this.state = 6;
    // The scene change keeps Game's current state.
    Game.getInstance().changeScene(24, Game.getInstance().state);
  }

  public static void preloadMenuImages() {
    ActorManager.loadResource(103);
    ActorManager.loadResource(104);
    ActorManager.loadResource(105);
    ActorManager.loadResource(106);
  }

  private void drawMenuList(final Renderer r, final Graphics g) {
    g.setClip(0, 0, 240, 320);
    final Image img_3 = (Image)ActorManager.loadResource(105);
    final Image img_menu = (Image)ActorManager.loadResource(104);
    // Row pitch is one fifth of the label strip plus 6 pixels of spacing.
    final int stringH = img_menu.getHeight() / 5 + 6;
    final Image img_4 = (Image)ActorManager.loadResource(103);
    // Panel image centred on the 240x320 screen.
    g.drawImage(img_4, 240 - img_4.getWidth() >> 1, 320 - img_4.getHeight() >> 1, 20);
    for (int i = 0; i < 5; ++i) {
      if (i == this.listMenuRow) {
        g.setColor(12362893);
        // The selected row is highlighted, then its label is drawn, then a marker is drawn on each
        // side.
        g.fillRect((240 - img_menu.getWidth() >> 1) - 2, (320 - stringH * 5 >> 1) + stringH * i, img_menu.getWidth() + 6, img_menu.getHeight() / 5);
      }
      GfxUtil.drawFrame(g, 240 - img_menu.getWidth() >> 1, (320 - stringH * 5 >> 1) + stringH * i, 20, img_menu, i, 5, 1);
      if (i == this.listMenuRow) {
        r.draw(img_3, 0, 0, img_3.getWidth(), img_3.getHeight(), 0, (240 - img_menu.getWidth() >> 1) - 10, (320 - stringH * 5 >> 1) + 3 + stringH * i, 20);
        r.draw(img_3, 0, 0, img_3.getWidth(), img_3.getHeight(), 2, (240 - img_menu.getWidth() >> 1) + img_menu.getWidth() + 4, (320 - stringH * 5 >> 1) + 3 + stringH * i, 20);
      }
    }
  }

  private void handleListKey() {
    final int keyCode = Game.pollKey(0);
    switch (keyCode) {
      case 2: case 4: {
        // Rows stop at 0 and 4 instead of wrapping.
        if (this.listMenuRow < 4) {
          ++this.listMenuRow;
          return;
        }
        return;
      }
      case 1: case 3: {
        if (this.listMenuRow > 0) {
          --this.listMenuRow;
          return;
        }
        return;
      }
      // 53 is Canvas.KEY_NUM5, accepted as confirm in addition to the abstract keys.
      case 53: case 5: case 6: {
        switch (this.listMenuRow) {
          case 0: {
            this.state=0;
            return;
          }
          case 1: {
            // Rows 1 and 3 both go to selectSaveOption, with 1 and 0; row 2 asks for a slot; row 4
            // unloads and returns to menu index 0.
            Game.getInstance().selectSaveOption(1, Game.getInstance().state);
            return;
          }
          case 2: {
            Game.getInstance().chooseSlot(Game.getInstance().state);
            return;
          }
          case 3: {
            Game.getInstance().selectSaveOption(0, Game.getInstance().state);
            return;
          }
          case 4: {
            Game.getInstance().unloadScene();
            Game.getInstance().setMenuIndex(0);
            return;
          }
          default: {
            return;
          }
        }
      }
      default: {

      }
    }
  }

  private void showMainMenu() {

    //切换到角色界面
    this.menuPage = 0;
    // Hero page: state 4 with page 0.
    this.state = 4;

    //发送通知
    Game.getInstance().changeScene(13, (byte)2);
  }
  private void drawHeroScreen(final Graphics g) {
    // Stats of the shown hero, plus its level, experience against the next table entry and the
    // party gold held by board.
    final Image img_wuji = (Image)ActorManager.loadResource(49);
    final Image img_n = (Image)ActorManager.loadResource(51);
    final Image img_sep = (Image)ActorManager.loadResource(107);
    g.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
    this.drawHeroStats(g, (this.menuHero == 0) ? this.board : this.auxBoard);
    final Image img_side = (Image)ActorManager.loadResource(17);
    this.drawHeroDetail(g, (this.menuHero == 0) ? this.board : this.auxBoard);
    g.drawImage(img_wuji, 5, 80, 20);
    GfxUtil.drawFrame(g, 12, 85, 20, img_side, this.menuHero, 2, 0);
    final PlayerStats heroStats = (this.menuHero == 0) ? this.board : this.auxBoard;
    GfxUtil.drawNumber(g, 115, 88, 20, img_n, new StringBuffer().append(heroStats.level).toString());
    GfxUtil.drawNumber(g, 217, 87, 24, img_n, new StringBuffer().append(this.board.gold).toString());
    // Experience is shown against EXP_TABLE at the current level.
    drawStatPair(g, img_n, img_sep, 135, 110, new StringBuffer().append(heroStats.experience).toString(), new StringBuffer().append(PlayerStats.EXP_TABLE[heroStats.level]).toString());
    // Each line pairs a scale value with the result of the matching getter.
    GfxUtil.drawNumber(g, 55, 156, 20, img_n, new StringBuffer().append(heroStats.attackScale).toString());
    GfxUtil.drawNumber(g, 178, 156, 20, img_n, new StringBuffer().append(heroStats.getAttack()).toString());
    GfxUtil.drawNumber(g, 55, 184, 20, img_n, new StringBuffer().append(heroStats.defenseScale).toString());
    GfxUtil.drawNumber(g, 178, 184, 20, img_n, new StringBuffer().append(heroStats.getDefense()).toString());
    GfxUtil.drawNumber(g, 55, 212, 20, img_n, new StringBuffer().append(heroStats.magicScale).toString());
    GfxUtil.drawNumber(g, 178, 212, 20, img_n, new StringBuffer().append(heroStats.getMagic()).toString());
    this.drawMenuArrows(g);
  }

  private void handleHeroKey() {
    final int key = Game.pollKey(0);
    switch (key) {
      case 7: //select返回主菜单
        this.state = 2;
        Game.getInstance().changeScene(12, (byte)2);
        return;
      case 35:
      case 42: // # pad 切换左右玩家
        // 35 and 42 are Canvas.KEY_POUND and KEY_STAR; they switch heroes only in layout 2.
        if (getLayoutMode() == 2) {
          this.menuHero = ((this.menuHero == 0) ? 1 : 0);
        }
        break;
      default:
        break;
    }
  }

  private void startSlide(final boolean b) {
    this.paintPending = true;
    // true slides the grid in (leftwards), false slides it out (rightwards), 60 pixels per frame.
    if (b) {
      this.slideStep = -60;
      return;
    }
    this.slideStep = 60;
  }

  private void updateSlide() {
    // With totalWidth 100 the grid starts at 340 and comes to rest at 70 after five steps (280,
    // 220, 160, 100, then 40 clamped to 70).
    this.slideX += this.slideStep;
    if (this.slideX <= this.slideTargetX) {
      this.slideStep = 0;
      this.slideX = this.slideTargetX;
      this.ended = true;
      this.paintPending = false;
    }
    // Sliding out stops at 255 plus the grid width, fully off screen, and hands the keys back to
    // the equipment cells.
    if (this.slideX >= 255 + this.assets.totalWidth) {
      this.slideX = 255 + this.assets.totalWidth;
      this.slideStep = 0;
      this.ended = false;
      this.paintPending = false;
    }
  }

  private void enterStatusMode() {

    //填充装备槽位
    this.showItems((this.menuHero == 0) ? this.board : this.auxBoard);

    //切换活动面板
    this.menuHero = 0;

    //生成模拟滑动动画
    this.slideStep = 0;
    // The grid starts off screen on the right, with no slide in progress.
    this.slideX = 240 + this.assets.totalWidth;
    // Resting x centres the grid on the screen.
    this.slideTargetX = 120 - (this.assets.totalWidth >> 1);


    //切换到装备界面
    this.menuPage = 1;
    this.state = 4;

    //发送通知
    Game.getInstance().changeScene(14, (byte)2);
  }

  public static void loadUiImages() {
    ActorManager.loadResource(47);
    ActorManager.loadResource(50);
    ActorManager.loadResource(51);
    ActorManager.loadResource(52);
    ActorManager.loadResource(105);
    ActorManager.loadResource(107);
    ActorManager.loadResource(14);
  }

  private void drawStatusScreen(final Graphics g) {
    g.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
    // Equipment panel first, then the shown hero's stats over it.
    this.drawEquipScreen(g, this.equipPanelX, this.equipPanelY, this.menuHero);
    this.drawHeroStats(g, (this.menuHero == 0) ? this.board : this.auxBoard);
    this.drawHeroDetail(g, (this.menuHero == 0) ? this.board : this.auxBoard);
    this.drawMenuArrows(g);
  }

  /**
   * 绘制装备槽位
   */
  private void drawEquipScreen(final Graphics g, final int n, final int n2, final int n3) {
    // The panel image is 114 for hero 0 and 115 for hero 1.
    Image img_equip = null;
    if (n3 == 0) {
      img_equip = (Image)ActorManager.loadResource(114);
    }
    else if (n3 == 1) {
      img_equip = (Image)ActorManager.loadResource(115);
    }

    //装备列表
    final Equipment[] array = (n3 == 0) ? this.board.equipment : this.auxBoard.equipment;
    g.drawImage(img_equip, n, n2, 20);

    //渲染装备到槽位
    for (int i = 0; i < array.length; ++i) {
      if (array[i]!=null) {
        //渲染装备
        array[i].draw(g, n + GameCanvas.equipSlotOffsets[i][0], n2 + GameCanvas.equipSlotOffsets[i][1], 20);
      }
      if (i == this.equipSlot) {
        //渲染选中光标
        g.drawImage((Image)ActorManager.loadResource(14), n + GameCanvas.equipSlotOffsets[i][0], n2 + GameCanvas.equipSlotOffsets[i][1], 20);
      }
    }

    // The grid is shifted by its distance from the resting x, so at rest it is drawn in place; the
    // translation is undone right after.
    g.translate(this.slideX - (120 - (this.assets.totalWidth >> 1)), 0);
    this.drawMenuTitle(g, n2);
    this.drawGrid(g, 120 - (this.assets.totalWidth >> 1), 87);
    g.translate(-this.slideX + (120 - (this.assets.totalWidth >> 1)), 0);
    g.setClip(0, 0, 240, 320);
  }

  private boolean canEquip(final int n, final int n2, final Equipment equipment) {
    // Category 2 fits any hero; category 0 fits only hero 0 and category 1 only hero 1.
    int errorIcon = 0;
    int n3 = 0;
    if (equipment.category == 2) {
      errorIcon = 1;
    }
    else if (n == 0 && equipment.category == 0) {
      errorIcon = 1;
    }
    else if (n == 1&& equipment.category == 1) {
      errorIcon = 1;
    }

    // The equipment's kind must equal the slot index.
    if (GameCanvas.toSlotIndex(n2) == equipment.kind) {
      n3 = 1;
    }

    //角色不可装备
    if (errorIcon == 0) {
      // When both checks fail, the hero message is the one kept.
      this.errorText = "此人无法装备";
    }

    //不同槽位不可装备
    else if (n3 == 0) {
      this.errorText = "不能装备在此位置";
    }
    if (errorIcon == 0 || n3 == 0) {
      return false;
    }
    return true;
  }

  private static int toSlotIndex(final int n) {
    // Slots 0 to 3 map to themselves; any other value gives -1, which matches no kind.
    int n2 = -1;
    switch (n) {
      case 0: {
        n2 = 0;
        break;
      }
      case 1: {
        n2 = 1;
        break;
      }
      case 2: {
        n2 = 2;
        break;
      }
      case 3: {
        n2 = 3;
        break;
      }
    }
    return n2;
  }

  private void updateEquipScreen() {
    // 滑动面板
    this.updateSlide();

    // The key is read every frame, so presses made during a slide are consumed and lost.
    final int key = Game.pollKey(0);

    //物品界面
    if (this.ended && !this.paintPending) {
      this.handleEquipKey(key);
    }

    //装备槽位界面
    else if (!this.ended && !this.paintPending) {
      this.handleSlotKey(key);
    }
  }

  private void handleEquipKey(final int key) {

    // 清除提示图标
    this.tickMessage();

    // 处理键盘上下左右
    this.assets.moveCursor(key);

    switch (key) {

      // 上下左右
      case 1: case 2: case 3: case 4: {

        // 选中项目
        if ((this.assets.selected < this.itemSlots.length) && (this.itemSlots[this.assets.selected] != null)) {
          this.showMessage(this.itemSlots[this.assets.selected].getLabel());
          return;
        }

        // 空项目
        this.showMessage("");
        return;
      }

      // 菜单键
      case 5: case 6: {

        // 非空槽位
        if ((this.itemSlots[this.assets.selected] != null) && this.itemSlots[this.assets.selected].isActive()) {

          // On success the new piece goes into the slot, the maxima are recalculated, and the old
          // piece takes its place in the list at the same index.
          if (this.canEquip(this.menuHero, this.equipSlot, (Equipment)this.itemSlots[this.assets.selected])) {

            //选中的玩家
            final PlayerStats selected = (this.menuHero == 0) ? this.board : this.auxBoard;

            // 查找已经存在的装备项目
            final Equipment oldEquip = selected.equipment[this.equipSlot];

            // 交换当前装备和选中的项目
            selected.equipment[this.equipSlot] = (Equipment)this.itemSlots[this.assets.selected];

            // 更新角色属性参考
            selected.recalcMaxes();

            // 交换buff表
            final Vector vBuffs = selected.buffs;
            // The equipped item leaves the list; the old piece, if any, is inserted where it was.
            vBuffs.removeElementAt(this.assets.selected);
            if (oldEquip != null) {
              vBuffs.insertElementAt(oldEquip, this.assets.selected);
            }

            // 切换到状态界面2
            this.startSlide(false);
            return;
          }

          // 不满足条件,显示错误信息
          this.showTimedMessage(this.errorText, 10, this.itemSlots[this.assets.selected].getLabel());
          return;
        }
      }
      break;
      case 7: // 返回状态界面
        this.startSlide(false);
        break;
      default: {
      }
      break;
    }
  }

  /**
   * 装备槽位为2x2网格
   */
  private void handleSlotKey(final int n) {

    // Moves inside the 2x2 grid and undoes steps that leave it: slot 0 up gives -2 and returns to
    // 0, slot 1 right gives 2 and returns to 1.
    switch (n) {
      case 1: case 50: // 数字键2，上
        this.equipSlot -= 2;
        if (this.equipSlot < 0) {
          this.equipSlot += 2;
        }
        return;
      case 2: case 56: // 数字键8，下
        this.equipSlot += 2;
        if (this.equipSlot >= 4) {
          this.equipSlot -= 2;
        }
        return;
      case 3: case 52: // 数字键4，左
        this.equipSlot--;
        // 左列不能再左移
        if (this.equipSlot < 0 || this.equipSlot == 1) {
          this.equipSlot++;
        }
        return;
      case 4: case 54: // 数字键6，右
        this.equipSlot++;
        // 右列不能再右移
        if (this.equipSlot == 2 || this.equipSlot == 4) {
          this.equipSlot--;
        }
        return;
      case 5: case 6: {
        // Confirm fills the grid with the hero's items and slides it in.
        this.showItems((this.menuHero == 0) ? this.board : this.auxBoard);
        this.startSlide(true);
        return;
      }
      case 7: {
        this.state = 2;
        Game.getInstance().changeScene(12, (byte)2);
        return;
      }
      case 42: case 35: {// #pad 切换左右玩家
        if (getLayoutMode() == 2) {
          this.menuHero = ((this.menuHero == 0) ? 1 : 0);
          return;
        }
        return;
      }
      default:
        return;
    }
  }

  /**
   * 进入物品菜单
   */
  private void enterItemList() {

    // 设置网格布局2x4
    this.assets.columnCount = 4;
    // Two rows of four cells.
    this.assets.visibleRows = 2;

    // 填充物品列表
    this.fillGrid((this.menuHero == 0) ? this.board.debuffs : this.auxBoard.debuffs);
    this.assets.setup(0, 22, 22, this.itemSlots.length);

    // 显示第一个物品描述
    final String caption = (this.itemSlots[0] == null) ? "" : this.itemSlots[0].getLabel();
    this.showMessage(caption);

    //切换到物品界面
    this.menuPage = 2;
    this.state = 4;

    //发送信号
    Game.getInstance().changeScene(19, (byte)2);
  }

  public static void loadItemImages() {
    ActorManager.loadResource(47);
    ActorManager.loadResource(48);
    ActorManager.loadResource(50);
    ActorManager.loadResource(51);
    ActorManager.loadResource(52);
  }

  private void drawItemList(final Graphics g) {
    g.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
    this.drawMenuTitle(g, 80);
    this.drawGrid(g, 120 - (this.assets.totalWidth >> 1), 87);
    this.drawHeroStats(g, (this.menuHero == 0) ? this.board : this.auxBoard);
    this.drawHeroDetail(g, (this.menuHero == 0) ? this.board : this.auxBoard);
    this.drawMenuArrows(g);
  }

  private void handleItemKey() {

    // 清除提示图标
    this.tickMessage();

    // 读取键盘事件
    final int key = Game.pollKey(0);

    // 处理键盘上下左右
    this.assets.moveCursor(key);

    switch(key){

        // 上下左右
        case 1: case 2: case 3: case 4: {

          // 恢复文本
          if ((this.assets.selected < this.itemSlots.length) && (this.itemSlots[this.assets.selected] != null)) {
            // The caption follows the cursor.
            this.showMessage(this.itemSlots[this.assets.selected].getLabel());
          }

          // 空提示文本
          else {
            this.showMessage("");
          }
        }
        break;

        // 菜单键
        case 5: case 6: {

          //触发医疗选项
          if (this.itemSlots[this.assets.selected] != null && ((Spell)this.itemSlots[this.assets.selected]).isHealingItem() && this.itemSlots[this.assets.selected].isIdle()) {

            //记录目标类型
            this.queuedType = this.itemSlots[this.assets.selected].getActionType();

            //使用和取消
            final String[] equipables = new String[2];
            equipables[0] = "使用";
            equipables[1] = "取消";
            this.openChoice(equipables, 1);
          }
        }
        break;

        // 返回状态界面
        case 7: {
          this.state = 2;
          Game.getInstance().changeScene(12, (byte)2);
        }
        break;

        case 35: case 42: // #pad 切换左右玩家
        {
          // After a switch the grid is rebuilt for the new hero; in layout 1 it is rebuilt for the
          // same hero.
          if (getLayoutMode() == 2) {
            this.menuHero = ((this.menuHero == 0) ? 1 : 0);
          }
          this.enterItemList();
        }

        //其他
        default: {
        }
        break;
    }
  }

  private void buildInfoText() {

    final Progress progress = Game.getInstance().globalFlags;

    int n = 0;
    // Later checks override earlier ones, so the last set flag in this order decides the quest
    // line.
    if (progress.flags[17] == 0) {
      n = 0;
    }
    else if (progress.flags[17] == 1 && progress.flags[23] == 0) {
      // The collection quest shows a count, for example flags[19] of 4 gives the quest text
      // followed by (4/10).
      this.showText(new StringBuffer(String.valueOf(GameCanvas.questTexts[1])).append(" ").append("(").append(progress.flags[19]).append("/").append("10)").toString());
      return;
    }

    if (progress.flags[6] == 1) {
      n = 18;
    }
    if (progress.flags[7] == 1) {
      n = 19;
    }
    if (progress.flags[8] == 1) {
      n = 20;
    }
    if (progress.flags[14] == 1) {
      n = 21;
    }
    if (progress.flags[23] == 1) {
      n = 2;
    }
    if (progress.flags[24] == 1) {
      n = 3;
    }
    if (progress.flags[26] == 1) {
      n = 4;
    }
    if (progress.flags[30] == 1) {
      n = 5;
    }
    if (progress.flags[32] == 1) {
      n = 6;
    }
    if (progress.flags[38] == 1) {
      n = 7;
    }
    if (progress.flags[407] == 1) {
      n = 8;
    }
    if (progress.flags[40] == 1) {
      n = 9;
    }
    if (progress.flags[42] == 1) {
      n = 10;
    }
    if (progress.flags[45] == 1) {
      n = 11;
    }
    if (progress.flags[46] == 1) {
      n = 12;
    }
    if (progress.flags[406] == 1) {
      n = 13;
    }
    if (progress.flags[51] == 1) {
      n = 14;
    }
    if (progress.flags[50] == 1) {
      n = 15;
    }
    if (progress.flags[53] == 1) {
      n = 16;
    }
    this.showText(GameCanvas.questTexts[n]);
  }

  private void showText(final String s) {
    // Text width leaves room for three CJK characters.
    this.wrapText(s, 240 - Game.GAME_FONT.stringWidth("汉") * 3);
  }

  private void wrapText(final String s, final int defaultMaxWidth) {
    this.skillNamesWidth = defaultMaxWidth;
    String s2 = "";
    final Vector<String> list = new Vector<String>();
    for (int i = 0; i < s.length(); ++i) {
      s2 = new StringBuffer(String.valueOf(s2)).append(s.substring(i, i + 1)).toString();
      // A newline or reaching the width closes the line; the character that triggered it stays at
      // its end.
      if (s.charAt(i) == '\n' || Game.GAME_FONT.stringWidth(s2) >= defaultMaxWidth) {
        list.addElement(s2);
        s2 = "";
      }
      else if (i == s.length() - 1) {
        list.addElement(s2);
        break;
      }
    }
    this.skillNames = null;
    this.skillNames = new String[list.size()];
    for (int j = 0; j < this.skillNames.length; ++j) {
      this.skillNames[j] = list.elementAt(j);
    }
  }

  /**
   * 绘制文本,居中.
   */
  private void drawWrappedText(final Graphics g, final int n) {
    for (int i = 0; i < this.skillNames.length; ++i) {
      // Every line starts at the same x, centred on the wrap width rather than on its own width.
      g.drawString(this.skillNames[i], 120 - (this.skillNamesWidth >> 1), n + (g.getFont().getHeight() + 1) * i, 20);
    }
  }

  private void enterInfoMode() {

    //切换到任务界面
    this.menuPage = 3;
    this.state = 4;
    // The quest text is built before the scene changes, so the page has lines on its first frame.
    this.buildInfoText();

    //发送通知
    Game.getInstance().changeScene(19, (byte)2);
  }

  public static void loadInfoImages() {
    ActorManager.loadResource(47);
  }

  /** 绘制任务界面
   * */
  private void drawInfoScreen(final Graphics g) {
    g.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
    // Page heading at the top centre, drawn in colour 0 with an outline colour of 0xFFFFFF.
    GfxUtil.drawOutlinedText(g, "任务", 120, 3, 17, 0, 16777215);
    this.drawWrappedText(g, g.getFont().getHeight() + 5);
  }

	private void exitMenu() {
		int i;
		// Key 6 or 7 returns to the main menu.
		switch (i = Game.pollKey(0)) {
		case 6:
		case 7:
			state = 2;
			Game.getInstance().changeScene(12, (byte) 2);
			break;

		}
	}

	private void openMainMenu() {
		assets.columnCount = 4;
		assets.visibleRows = 2;
		// Page 4 lists the shown hero's buffs vector, the same list the battle item grid uses.
		fillGrid(menuHero == 0 ? board.buffs : auxBoard.buffs);
		assets.setup(0, 22, 22, itemSlots.length);
		showMessage(itemSlots[0] == null ? "" : itemSlots[0]
				.getLabel());

		menuPage = 4;
		state = 4;

		Game.getInstance().changeScene(20, (byte) 2);
	}

	public static void preloadStatusImages() {
		ActorManager.loadResource(47);
		ActorManager.loadResource(48);
		ActorManager.loadResource(50);
		ActorManager.loadResource(51);
		ActorManager.loadResource(52);
		ActorManager.loadResource(105);
	}

	private void drawStatus(Graphics g) {
		// Graphics.LEFT | Graphics.TOP, the same anchor as 20 elsewhere.
		g.drawImage((Image) ActorManager.loadResource(47), 0, 0,
				Graphics.LEFT | Graphics.TOP);

		drawMenuTitle(g, 80);

		drawGrid(g, 120 - (assets.totalWidth >> 1), 87);

		drawHeroStats(g, menuHero == 0 ? board : auxBoard);
		drawHeroDetail(g, menuHero == 0 ? board : auxBoard);

		drawMenuArrows(g);
	}

	private void handleKeys() {

		// While a box is open: context 0 asks which hero receives the item, context 2 uses it.
		if (autoPlayOn) {
			int n;
			switch (actionMode) {
			case 0:
				String[] names;
				if ((n = updateChoice()) == 0) {
					if (getLayoutMode() == 1) {
						names = new String[1];
						names[0] = "凯拉";
					} else {
						names = new String[2];
						names[0] = "凯拉";
						names[1] = "蒂法";
					}
					openChoice(names, 2);
				} else if (n == 1) {
					autoPlayOn = false;
				}
				break;

			case 2:
				switch (n = updateChoice()) {
				case 0:
					// The entry is removed from board.buffs, but itemSlots still holds it until
					// showPartyItems rebuilds the grid, so it can still be read and applied.
					board.buffs.removeElementAt(assets.selected);
					GameItem item = itemSlots[assets.selected];
					applyItem(item, new PlayerStats[] { board });
					showPartyItems();
					break;
				case 1:
					board.buffs.removeElementAt(assets.selected);
					GameItem item2 = itemSlots[assets.selected];
					applyItem(item2, new PlayerStats[] { auxBoard });
					showPartyItems();
					break;
				}
				break;
			}

			return;
		}

		tickMessage();

		int n = Game.pollKey(0);
		assets.moveCursor(n);
		switch (n) {
		case 1:
		case 2:
		case 3:
		case 4:
			if (assets.selected >= itemSlots.length || itemSlots[assets.selected] == null) {
				showMessage("");
			} else {
				showMessage(itemSlots[assets.selected].getLabel());
			}
			break;

		// Only entries for which both isCompleted and isHealingItem hold open the use/cancel box.
		case 5:
		case 6:
			if (itemSlots[assets.selected] != null
					&& itemSlots[assets.selected].isCompleted()
					&& itemSlots[assets.selected].isHealingItem()) {
				String[] items2;
				(items2 = new String[2])[0] = "使用";
				items2[1] = "取消";
				openChoice(items2, 0);
			}

			break;
		case 7:
			// In battle, backing out ends the ally's turn.
			if (state == 3) {
				nextTurn();
				break;
			}
			state = 2;
			Game.getInstance().changeScene(12, (byte) 2);
			break;

		case 35:
		case 42:
			if (getLayoutMode() == 2) {
				menuHero = menuHero == 0 ? 1 : 0;
			}

			break;

		}
	}

	private void loadMedicines(int n) {
		Vector vector = new Vector();
		// Mode 0 keeps items 93 to 109 and 123 of category exactly 2; mode 1 keeps category 2 and
		// above.
		switch (n) {
		case 0:
			for (int i = 0; i < 17; ++i) {
				Item item;
				if ((item = new Item(93 + i)).category == 2) {
					vector.addElement(item);
				}
			}

			Item item2;
			if ((item2 = new Item(123)).category == 2) {
				vector.addElement(item2);
			}

			break;

		case 1:
			for (int j = 0; j < 17; ++j) {
				Item item3;
				if ((item3 = new Item(93 + j)).category >= 2) {
					vector.addElement(item3);
				}
			}

			Item item4;
			if ((item4 = new Item(123)).category >= 2) {
				vector.addElement(item4);
			}
			break;
		}

		shopList = new GameItem[vector.size()];

		for (int k = 0; k < shopList.length; ++k) {
			shopList[k] = (Item) vector.elementAt(k);
		}
	}

	private void loadEquipments(int n) {
		Vector vector = new Vector();
		// Equipment ids 37 to 92: mode 0 sells tier 2, mode 1 tiers 3 and 4.
		switch (n) {
		case 0:
			for (int i = 37; i < 93; ++i) {
				Equipment equipment;
				if ((equipment = (Equipment) GameItem.create(i)).tier == 2) {
					vector.addElement(equipment);
				}
			}

			break;

		case 1:
			for (int j = 37; j < 93; ++j) {
				Equipment equipment2;
				if ((equipment2 = (Equipment) GameItem.create(j)).tier == 3
						|| equipment2.tier == 4) {
					vector.addElement(equipment2);
				}
			}
			break;

		}

		shopList = new GameItem[vector.size()];
		for (int k = 0; k < vector.size(); ++k) {
			shopList[k] = (Equipment) vector.elementAt(k);
		}
	}

	public final void openItemList(String str, int n) {
		// Any other category string keeps the previous shopList.
		if (str.equals("药水")) {
			loadMedicines(n);
		} else if (str.equals("装备")) {
			loadEquipments(n);
		}

		shopMode = 0;
		// The map is saved before it is unloaded; leaveShop restores it from that save.
		Game.getInstance().writeSaveData(Game.getInstance().saveFile, false);

		Game.getInstance().unloadScene();
		assets.setupGrid(0, 22, 22, shopList.length, 1, 4);
		state = 5;
		if (assets.selected >= shopList.length || shopList[assets.selected] == null) {
			showMessageAt("", 38, 196, 164);
		} else {
			showMessageAt(shopList[assets.selected].getLabel(), 38, 196, 164);
		}

		Game.getInstance().changeScene(18, (byte) 2);
		// Keeps the buy list so switchItemList can restore it after the sell view.
		shopStock = shopList;
	}

	private void switchItemList(int n) {
		switch (n) {
		case 0:
			shopList = shopStock;
			break;

		case 1:
			// The sell view is the player's own items, padded to at least 4 entries.
			shopList = new GameItem[board.buffs.size()];
			if (shopList.length < 4) {
				shopList = new GameItem[4];
			}

			for (int i = 0; i < shopList.length; ++i) {
				if (i >= board.buffs.size()) {
					shopList[i] = null;
				} else {
					shopList[i] = (GameItem) board.buffs.elementAt(i);
				}
			}
			break;

		}

		// The grid is reset for the new list before the caption is chosen.
		assets.setupGrid(0, 22, 22, shopList.length, 1, 4);
		int axisY = 0;

		if (assets.selected >= shopList.length || shopList[assets.selected] == null) {
			showMessageAt("", 38, 196, 164);
		} else {
			showMessageAt(shopList[assets.selected].getLabel(), 38, 196, 164);
		}

	}

	public static void preloadShopImages() {
		ActorManager.loadResource(112);
		ActorManager.loadResource(113);
		ActorManager.loadResource(47);
		ActorManager.loadResource(50);
		ActorManager.loadResource(188);
	}

	private static void releaseShopImages() {
		// Releases the shop artwork; resource 188 stays loaded.
		ActorManager.unloadResource(112);
		ActorManager.unloadResource(113);
		ActorManager.unloadResource(47);
		ActorManager.unloadResource(50);
	}

	/**
	 * Releases the shop images, then reloads the map from the save written on entry.
	 */
	private void leaveShop() {
		releaseShopImages();
		ActorManager.unloadAll();
		Game.getInstance().loadFromSave(Game.getInstance().saveFile, false);
		Game.getInstance().loadScene(Game.getInstance().currentLevel);
	}

	private void drawShop(Graphics g) {

		Image image = (Image) ActorManager.loadResource(112);

		g.drawImage((Image) ActorManager.loadResource(47), 0, 0, 20);

		g.drawImage(image, 4, 4, 20);
		g.drawImage((Image) ActorManager.loadResource(113), 120, 150, 17);

		Image image2 = (Image) ActorManager.loadResource(188);
		Image image3 = (Image) ActorManager.loadResource(18);

		GfxUtil.drawFrame(g, 180, 14, 20, image2, shopMode, 2, 0);

		// Sell mode halves the price with integer division: 75 is shown as 37.
		if (shopList[assets.selected] != null) {
			int rank = shopList[assets.selected].getPrice();
			if (shopMode == 1) {
				rank >>= 1;
			}

			GfxUtil.drawNumber(g, 215, 78, 24, image3, new StringBuffer()
					.append(rank).toString());
		}

		// The player's gold, right-aligned (anchor 24) below the price.
		GfxUtil.drawNumber(g, 219, 106, 24, image3, new StringBuffer()
				.append(board.gold).toString());

		drawShopGrid(g, 8, 8);

		assets.drawScrollBar(g, 148, 17, 2, 102);

		// Buying shows board's stats, selling shows auxBoard's.
		drawCharacterStats(g, shopMode == 0 ? board : auxBoard);

	}

	private static void drawCharacterStats(Graphics g, PlayerStats status) {
		Image numbersImg = (Image) ActorManager.loadResource(51);

		g.drawImage((Image) ActorManager.loadResource(50), 120, 250, 17);

		GfxUtil.drawNumber(g, 80, 258, 20, numbersImg, new StringBuffer()
				.append(status.attack).toString());

		GfxUtil.drawNumber(g, 180, 258, 20, numbersImg, new StringBuffer()
				.append(status.defense).toString());

		GfxUtil.drawNumber(g, 80, 281, 20, numbersImg, new StringBuffer()
				.append(status.magic).toString());

		GfxUtil.drawNumber(g, 180, 281, 20, numbersImg, new StringBuffer()
				.append(status.gauge).toString());

	}

	private void handleShopKeys() {
		// Keys are ignored while a shop notice is visible.
		if (shopNoticeShown) {
			return;
		}

		if (autoPlayOn) {
			switch (updateChoice()) {
			case 0:
				autoPlayOn = false;
				switch (shopMode) {
				case 0:
					// A purchase adds a new item created from the entry's index, so the shop list
					// itself never shrinks.
					if (shopList[assets.selected].getPrice() > board.gold) {
						showShopNotice("\u91d1\u5e01\u4e0d\u8db3");
					} else {
						board.gold -= shopList[assets.selected].getPrice();
						board.buffs.addElement(GameItem
								.create(shopList[assets.selected].index));
						showShopNotice("\u8d2d\u4e70\u6210\u529f");
					}

					break;
				case 1:
					// A sale pays half the price, removes the entry at the cursor and rebuilds the
					// sell list.
					board.gold += shopList[assets.selected].getPrice() / 2;
					board.buffs.removeElementAt(assets.selected);
					switchItemList(shopMode);
					break;
				}

				break;

			case 1:
				autoPlayOn = false;
				break;
			}

			return;
		}

		tickMessage();

		int n;
		switch (n = Game.pollKey(0)) {
		case 1:
		case 2:
			// Only up and down move the cursor; left and right toggle buying and selling.
			assets.moveCursor(n);

			if (assets.selected >= shopList.length
					|| shopList[assets.selected] == null) {
				showMessageAt("", 38, 196, 164);
			} else {
				showMessageAt(shopList[assets.selected].getLabel(), 38, 196, 164);
			}

			resetNameScroll();
			int index;
			if (shopList[assets.selected] != null) {
				countMatches(index = shopList[assets.selected].index);
			}
			break;

		case 3:
		case 4:
			shopMode = shopMode == 0 ? 1 : 0;
			switchItemList(shopMode);
			switch (shopMode) {
			case 0:
				break;
			default:
				break;
			}

			break;

		case 5:
		case 6:
			if (shopList[assets.selected] != null) {
				switch (shopMode) {
				case 0:
					openChoice(new String[] { "购买", "取消" }, 3);
					break;

				case 1:
					openChoice(new String[] { "卖出", "取消" }, 3);
					break;
				}
			}

			break;
		case 7:
			leaveShop();
			break;
		}
	}

	private void resetNameScroll() {
		// The name waits 15 frames before it starts to scroll.
		nameScrollX = 0;
		nameScrollDelay = 15;
	}

	private void drawShopGrid(Graphics g, int n, int n2) {
		// Icons above and below the visible page are released the same way as in drawGrid.
		int topRow = assets.topRow * assets.columnCount;
		int axisY = assets.topRow * assets.columnCount + assets.columnCount
				* assets.visibleRows;

		for (int i = topRow - assets.columnCount; i < topRow
				- assets.columnCount + 4; ++i) {
			if (i >= 0 && itemSlots != null && i < itemSlots.length
					&& itemSlots[i] != null) {
				ActorManager.unloadResource(itemSlots[i].imageId);
			}
		}

		for (int j = axisY; j < axisY + 4; ++j) {
			if (j >= 0 && itemSlots != null && j < itemSlots.length
					&& itemSlots[j] != null) {
				ActorManager.unloadResource(itemSlots[j].imageId);
			}
		}

		for (int k = assets.topRow * assets.columnCount; k < assets.topRow
				* assets.columnCount + assets.columnCount * assets.visibleRows; ++k) {
			int axisX = n + assets.padding + k % assets.columnCount
					* (assets.itemWidth + assets.spacing);
			int axisY2 = n2
					+ assets.padding
					+ k
					/ assets.columnCount
					* (assets.itemHeight + assets.spacing)
					- assets.topRow * (assets.itemHeight + assets.spacing);

			Image img;
			if (shopList[k] == null) {
				img = null;
			} else {
				img = (Image) ActorManager.loadResource(shopList[k].imageId);
			}

			if (img == null) {
				g.setColor(0);
				g.fillRect(axisX, axisY2, 22, 22);
			} else {
				g.drawImage(img, axisX, axisY2, 20);
				String name = shopList[k].getName();
				int stringWidth = g.getFont().stringWidth(name);

				// Names are clipped to a 90-pixel strip right of the icon.
				g.setClip(axisX + 22, axisY2, 90, assets.itemHeight);

				g.setColor(0);
				// The selected entry's name scrolls sideways after a short pause
				if (k == assets.selected) {
					// The delay counts down first; after it, the name moves 2 pixels per frame.
					if (--nameScrollDelay < 0) {
						nameScrollX -= 2;
					}

					// Once the name has fully left the strip it re-enters from the right.
					if (-nameScrollX > stringWidth) {
						nameScrollX = assets.itemWidth + 40;
					}

					// Names narrower than 88 pixels never scroll.
					if (nameScrollDelay < 0 && stringWidth >= 88) {
						g.drawString(name, axisX + 1 + 22 + nameScrollX, axisY2,
								20);
					} else {
						g.drawString(name, axisX + 1 + 22, axisY2, 20);
					}
				} else {
					g.drawString(name, axisX + 1 + 22, axisY2, 20);
				}

				g.setClip(0, 0, 240, 320);
			}

			if (assets.selected == k) {
				g.drawImage((Image) ActorManager.loadResource(14), axisX, axisY2, 20);
			}
		}

		// An open choice box has priority over the notice, which has priority over the caption.
		if (autoPlayOn) {
			drawChoices(g);
		} else if (shopNoticeShown) {
			drawShopNotice(g);
		} else {
			drawMessage(g);
		}
	}

	private void showShopNotice(String caption2) {
		// Black text centred in a full-width band from y 150, 56 pixels tall.
		showBanner(caption2, 0, 150, 240, 56, 0);
	}

	private void showBanner(String text, int x, int y, int width, int height,
			int color) {
		shopNoticeText = text;
		shopNoticeColor = color;
		shopNoticeX = x;
		shopNoticeY = y;
		shopNoticeWidth = width;
		shopNoticeHeight = height;
		shopNoticeTicks = 0;
		shopNoticeShown = true;
	}

	private void drawShopNotice(Graphics g) {
		shopNoticeTicks++;
		g.setColor(shopNoticeColor);
		g.drawString(shopNoticeText, shopNoticeX + (shopNoticeWidth >> 1), shopNoticeY
				+ (shopNoticeHeight >> 1) - (g.getFont().getHeight() >> 1),
				17);
		// The notice lasts ten draws, then input is reset and the shop takes keys again.
		if (shopNoticeTicks > 9) {
			shopNoticeShown = false;
			Game.resetInput();
		}
	}

	private void computeResults() {
		computeBattleResults(Game.getInstance().world.partySlots, Game.getInstance().world.enemySlots);
	}

	private void computeBattleResults(Soldier[] players, Soldier[] enemies) {
		heroLevelUp = false;
		partnerLevelUp = false;
		int expFrom = 0;

		expGain = 0;
		goldGain = 0;
		final Soldier player;

		// Levels are compared with the first occupied party slot.
		if (players[0] != null) {
			player = players[0];
		} else {
			player = players[1];
		}

		for (int i = 0; i < enemies.length; ++i) {
			if (enemies[i] != null) {
				int levelGap;

				// Each level above the player adds 14 to the base 70: an enemy at 5 against a
				// player at 3 gives 98.
				levelGap = 70 + 14
						* (enemies[i].stats.level - player.stats.level);

				// Integer steps from left to right: 12 + 98 * 5 * 5 / 10 = 12 + 245 = 257. A large
				// level deficit makes the gap negative and the term rounds toward zero.
				int value2 = 12 + levelGap * enemies[i].stats.level
						* enemies[i].stats.level
						/ (enemies[i].stats.level + 5);

				expGain += value2;
				if (doubleExp) {
					expGain += value2;
				}

				// Gold is 8 plus the level squared over 4: level 5 gives 8 + 6 = 14.
				int a = 8 + enemies[i].stats.level * enemies[i].stats.level
						/ 4;

				goldGain += a;
				if (doubleGold) {
					goldGain += a;
				}
			}
		}

		// The battle always yields at least 1 experience in total.
		if (expGain <= 0) {
			expGain = 1;
		}

		int n = 0;
		Vector vector = new Vector();
		for (int j = 0; j < players.length; ++j) {
			if (players[j] != null && !players[j].dead) {
				// Id 72 is listed under one name and every other id under the other.
				if (players[j].kind == 72) {
					vector.addElement("\u51ef\u62c9");
				} else {
					vector.addElement("\u8482\u6cd5");
				}
				++n;
			}
		}

		expNames = new String[vector.size()];
		for (int k = 0; k < vector.size(); ++k) {
			expNames[k] = (String) vector.elementAt(k);
		}

		for (int l = 0; l < players.length; ++l) {
			if (players[l] != null && !players[l].dead) {
				int level = players[l].stats.level;
				// Each living hero gets an equal share: 257 for two heroes gives 128 each.
				players[l].stats.experience += expGain / n;
				// From level 40, experience is capped at the amount for the current level.
				if (players[l].stats.level >= 40
						&& players[l].stats.experience > PlayerStats
								.expForLevel(players[l].stats.level)) {
					players[l].stats.experience = PlayerStats
							.expForLevel(players[l].stats.level);
				}

				final int levelForExp;
				// A level-up is only recorded here; updateResults applies it when its line is
				// shown.
				if ((levelForExp = PlayerStats
						.levelForExp(players[l].stats.experience)) > level) {
					if (players[l].kind == 72) {
						heroLevelUp = true;
						heroNewLevel = levelForExp;
					} else {
						partnerLevelUp = true;
						partnerNewLevel = levelForExp;
					}
				}
			}
		}

		// The whole gold total goes to board.
		board.gold += goldGain;
	}

	public final void grantRewards() {
		// Guards against a second grant while the results are still shown.
		if (busy) {
			return;
		}

		// Up to five drop attempts; the drops go straight into the party's items.
		drops = randomDrops(5);
		for (int i = 0; i < drops.length; ++i) {
			Game.getInstance().world.board.buffs.addElement(drops[i]);
		}

		busy = true;
		resetResults();
		computeResults();
		resetResultFlags();

		final byte[] flags;
		// The collection counter is raised once per victory up to 10; the bonus is owed only while
		// the new count is still below 10 (8 becomes 9 with a bonus, 9 becomes 10 without one).
		if ((flags = Game.getInstance().globalFlags.flags)[17] == 1 && flags[19] < 10 && ++flags[19] < 10) {
			bonusReady = true;
		}
	}

	private void resetResults() {
		logCount = 0;
		chatLines = null;
		// Ten lines fit in the log.
		chatLines = new String[10];
	}

	private void addResultLine(String line) {
		// Lines beyond the tenth are dropped silently.
		if (logCount >= chatLines.length) {
			return;
		}

		chatLines[logCount] = line;
		++logCount;
		updateResultScroll();
	}

	private void resetResultFlags() {
		victoryShown = false;
		expShown = false;
		partnerExpShown = false;
		goldShown = false;
		dropsShown = false;
		dropIndex = 0;
		heroLevelShown = false;
		partnerLevelShown = false;
		resultTicks = 0;
	}

	// Adds one result line every fourth call, then closes the battle
	private void updateResults() {
		if (++resultTicks % 4 == 0) {
			// Order: victory, each hero's experience, gold, the bonus line and every drop, each
			// level-up, then a short pause before closing.
			if (!victoryShown) {
				closeCountdown = -1;
				addResultLine("战斗胜利");
				victoryShown = true;
			} else if (!expShown) {
				addResultLine(new StringBuffer()
						.append(expNames[0]).append("获得经验    ")
						.append(expGain / expNames.length).toString());
				expShown = true;
			} else if (!partnerExpShown && expNames.length > 1) {
				addResultLine(new StringBuffer()
						.append(expNames[1]).append("获得经验    ")
						.append(expGain / expNames.length).toString());

				partnerExpShown = true;
			} else if (!goldShown) {
				addResultLine(new StringBuffer().append("获得金钱    ").append(goldGain)
						.toString());

				goldShown = true;
			} else if (!dropsShown) {
				// The bonus line comes before the drops; the drop step ends once every drop is
				// listed and no bonus is owed.
				if (dropIndex == drops.length && !bonusReady) {
					dropsShown = true;
				} else if (bonusReady) {
					addResultLine("宁神花");
					bonusReady = false;
				} else {
					addResultLine(new StringBuffer()
							.append(drops[dropIndex].getName()).toString());

					++dropIndex;
				}
			} else if (!heroLevelShown && heroLevelUp) {
				// The new level takes effect only now, as its line is shown.
				board.level = difficulty;
				board.initStats(heroNewLevel, 0);
				addResultLine(new StringBuffer("凯拉等级上升至").append(heroNewLevel)
						.toString());

				heroLevelShown = true;
			} else if (!partnerLevelShown && partnerLevelUp) {
				auxBoard.level = difficulty;
				auxBoard.initStats(partnerNewLevel, 1);
				addResultLine(new StringBuffer("蒂法等级上升至").append(partnerNewLevel)
						.toString());

				partnerLevelShown = true;
			} else {
				if (closeCountdown == -1) {
					closeCountdown = 0;
				}

				// The battle closes on the third step after the last line, that is twelve paints
				// later.
				if (++closeCountdown > 2) {
					Game.getInstance().world.endBattle();
					unlockStageFlag(victoryFlag);
					busy = false;
				}
			}
		}
	}

	private static void unlockStageFlag(int i) {
		// -1 unlocks nothing; each other step sets one progress flag, and step 3 sets two.
		if (i == -1) {
			return;
		}

		switch (i) {
		case 0:
			Game.getInstance().globalFlags.flags[10] = 1;
			break;
		case 1:
			Game.getInstance().globalFlags.flags[25] = 1;
			break;
		case 2:
			Game.getInstance().globalFlags.flags[28] = 1;
			break;
		case 3:
			Game.getInstance().globalFlags.flags[39] = 1;
			Game.getInstance().globalFlags.flags[407] = 1;

			break;
		case 4:
			Game.getInstance().globalFlags.flags[42] = 1;
			break;
		case 5:
			Game.getInstance().globalFlags.flags[46] = 1;
			break;
		case 6:
			Game.getInstance().globalFlags.flags[53] = 1;
			break;
		case 7:
			Game.getInstance().globalFlags.flags[51] = 1;
			break;
		case 8:
			Game.getInstance().globalFlags.flags[55] = 1;
			break;
		case 9:
			Game.getInstance().globalFlags.flags[31] = 1;
			break;
		case 10:
			Game.getInstance().globalFlags.flags[63] = 1;
			break;
		}

	}

	private void updateResultScroll() {
		int axisY;
		// Seven lines give 5 - 7 = -2, which scrolls the text up by two line heights.
		if ((axisY = 5 - logCount) < 0) {
			chatScrollOffset = axisY * (Game.GAME_FONT.getHeight() + 1);
		} else {
			chatScrollOffset = 0;
		}
	}

	private void drawResultLog(Graphics g) {
		// The panel is 10 pixels larger than the clip on each side.
		GfxUtil.drawPanel(g, 30, chatBoxTop - 10, 180, chatBoxHeight + 20);

		g.setClip(0, chatBoxTop, 240, chatBoxHeight);

		// Lines are drawn until the first empty entry.
		for (int i = 0; i < chatLines.length && chatLines[i] != null; ++i) {
			GfxUtil.drawOutlinedText(g, chatLines[i], 120, chatBoxTop + chatScrollOffset
					+ (Game.GAME_FONT.getHeight() + 1) * i, 17, 5853509,
					16579828);
		}

		g.setClip(0, 0, 240, 320);
	}

	private static int levelTier(int n) {
		// Levels up to 10 map to tier 2, 11 to 20 to tier 3, and 21 and above to tier 4.
		if (n <= 10) {
			return 2;
		}
		if (n >= 11 && n <= 20) {
			return 3;
		}
		if (n >= 21) {
			return 4;
		}

		return 0;
	}

	private static GameItem[] filterItemsByType(int type) {
		Vector vector = new Vector();
		// Scans item ids 37 to 109.
		for (int i = 37; i < 110; ++i) {
			final GameItem gameItem;
			if ((gameItem = GameItem.create(i)).getTier() == type) {
				vector.addElement(gameItem);
			}

		}

		final GameItem[] array = new GameItem[vector.size()];
		for (int j = 0; j < vector.size(); ++j) {
			array[j] = (GameItem) vector.elementAt(j);
		}

		return array;
	}

    private GameItem[] randomDrops(int count) {
        int level = 0;
        // The level of the last occupied enemy slot decides the tier.
        for (int k = 0; k < enemySlots.length; k++) {
            if (enemySlots[k] != null) {
                level = enemySlots[k].stats.level;
            }
        }
        int tier = levelTier(level);
        Vector candidates = new Vector();
        Vector picked = new Vector();
        for (int k = 37; k < 110; k++) {
            GameItem item;
            if ((item = GameItem.create(k)).getTier() == tier) {
                candidates.addElement(item);
            }
        }
        // No candidates means no drops.
        if (candidates.size() == 0) {
            return new GameItem[0];
        }
        for (int k = 0; k < count; k++) {
            int index = GfxUtil.randomInt(0, candidates.size() - 1);
            int roll;
            // Each attempt adds a candidate only when the roll is 1, 2 or 3; the same item can be
            // added more than once.
            if ((roll = GfxUtil.randomInt(0, 100)) < 4 && roll > 0) {
                picked.addElement(candidates.elementAt(index));
            }
        }
        GameItem[] result = new GameItem[picked.size()];
        for (int k = 0; k < picked.size(); k++) {
            result[k] = (GameItem) picked.elementAt(k);
        }
        return result;
    }

    private void paintMessage(Graphics graphics) {
        // Runs only between grantRewards and the end of the result log.
        if (!busy) {
            return;
        }
        drawResultLog(graphics);
        // The log is advanced from the paint, once per drawn frame.
        resetOverlays();
    }

    private void resetOverlays() {
        updateResults();
        updateCursor();
    }

    private void updateCursor() {
    }

    public final void showNotice(String text) {
        // A null text, as for levels without a title, shows nothing.
        if (text == null) {
            return;
        }
        this.messageText = text;
        noticeVisible = true;
        noticeTicks = 0;
    }

    public final void syncTitle() {
        // Shows the title once per level change; the level is recorded even when its title is
        // null.
        if (titleShownLevel != Game.getInstance().currentLevel) {
            showNotice(sceneTitles[Game.getInstance().currentLevel]);
            titleShownLevel = Game.getInstance().currentLevel;
        }
    }

    private void drawNotice(Graphics graphics) {
        String text = messageText;
        int textWidth = graphics.getFont().stringWidth(text);
        // The panel appears two notice ticks late.
        if (noticeTicks - 2 >= 0) {
            graphics.setClip(0, 0, 240, 320);
            GfxUtil.drawColoredPanel(graphics, ((240 - textWidth) >> 1) - 20, 80 - graphics.getFont().getHeight() - 3, textWidth + 40, graphics.getFont().getHeight() + 6, 6434582, 16765580);
            graphics.setColor(6434582);
            graphics.drawString(text, 120, 80, 33);
        }
        // Hidden once noticeTicks reaches the text length plus 4: a four-character title lasts
        // until tick 8, about 40 game ticks.
        if (noticeTicks - 2 >= text.length() + 2) {
            noticeVisible = false;
        }
        // The notice counter advances only every fifth game tick.
        if (Game.tickCount % 5 == 0) {
            noticeTicks++;
        }
    }

    public final void initWipe(boolean filled) {
        this.wipeOpening = filled;
        wipeShown = true;
        wipeStep = 0;
        wipeBandHeight = 16;
        // 16-pixel bands: 320 / 16 + 1 = 21 bands, the extra one covering the remainder.
        wipeBandCount = 320 / wipeBandHeight + 1;
        wipeBands = new int[wipeBandCount];
        wipeBandMoving = new boolean[wipeBandCount];
        for (int k = 0; k < wipeBands.length; k++) {
            wipeBandMoving[k] = false;
            // An opening wipe starts fully black and shrinks; a closing wipe starts empty and
            // grows.
            if (filled) {
                wipeBands[k] = wipeBandHeight;
            } else {
                wipeBands[k] = 0;
            }
        }
    }

    private void drawWipe(Graphics graphics) {
        // One more band starts moving per frame: from the bottom when opening, from the top when
        // closing.
        if (wipeStep < wipeBandMoving.length) {
            if (wipeOpening) {
                wipeBandMoving[wipeBandMoving.length - wipeStep - 1] = true;
            } else {
                wipeBandMoving[wipeStep] = true;
            }
        }
        wipeStep++;
        graphics.setColor(0);
        for (int k = 0; k < wipeBands.length; k++) {
            // Each band is drawn at its current height from the top of its 16-pixel strip.
            graphics.fillRect(0, 0 + k * wipeBandHeight, 240, wipeBands[k]);
            if (wipeOpening) {
                if (wipeBandMoving[k]) {
                    wipeBands[k]--;
                }
                // When opening, band 0 starts last, so its passing below 0 ends the wipe after
                // about 37 frames and resumes the script.
                if (k == 0 && wipeBands[k] < 0) {
                    Game.getInstance().script.wake();
                    wipeShown = false;
                    return;
                }
            } else {
                if (wipeBandMoving[k]) {
                    wipeBands[k]++;
                }
                // When closing, the last band starts last; once it grows past the band height the
                // wipe ends and the script resumes.
                if (k == wipeBands.length - 1 && wipeBands[k] > wipeBandHeight) {
                    Game.getInstance().script.wake();
                    wipeShown = false;
                    return;
                }
            }
        }
    }

    public final void showBanner(String text) {
        this.bannerCaption = text;
        bannerVisible = true;
        // Lasts 16 draws, since the timer is decreased before it is tested.
        bannerTimer = 15;
    }

    private void drawBanner(Graphics graphics) {
        bannerTimer--;
        graphics.setColor(0);
        // The banner blanks the whole screen behind its text.
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(bannerCaption, 120, 160, 17);
        // The script waiting on the banner resumes when it expires.
        if (bannerTimer < 0) {
            Game.getInstance().script.wake();
            bannerVisible = false;
        }
    }

    public final void showSubtitle(String text) {
        this.subtitleText = text;
        subtitleShown = true;
        // Same 16-draw lifetime as showBanner.
        subtitleTimer = 15;
    }

    private void drawSubtitle(Graphics graphics) {
        subtitleTimer--;
        int fillColor = 10448946;
        int lineColor = 16765580;
        graphics.setColor(fillColor);
        // A band one font line plus 4 pixels tall at y 158, with top and bottom lines in the
        // lighter colour.
        graphics.drawRect(0, 158, 240, graphics.getFont().getHeight() + 4);
        graphics.fillRect(0, 158, 240, graphics.getFont().getHeight() + 4);
        graphics.setColor(lineColor);
        graphics.drawLine(0, 158, 240, 158);
        graphics.drawLine(0, 158 + graphics.getFont().getHeight() + 4, 240, 158 + graphics.getFont().getHeight() + 4);
        //加文字
        graphics.setColor(0xFFFFFF);
        graphics.drawString(subtitleText, 120, 160, 17);
        // The script waiting on the subtitle resumes when it expires.
        if (subtitleTimer < 0) {
            Game.getInstance().script.wake();
            subtitleShown = false;
        }
    }

    public final void resetTimer() {
        // Phase 7 runs updateDefeatSequence on each battle update.
        battlePhase = 7;
        defeatTicks = 0;
    }

    private void updateDefeatSequence() {
        // The subtitle appears at frame 15; at frame 40 the battle is released and Game goes to
        // menu index 0.
        if (defeatTicks == 15) {
            showSubtitle("全军覆没");
        }else if(defeatTicks == 40){
            releaseBattle();
            Game.getInstance().setMenuIndex(0);
        }
        defeatTicks++;
    }

    public final GameItem pickRandomItem() {
        // Below level 30 the item comes from the tier pool for that level.
        if (dropLevel < 30) {
            GameItem[] pool;
            return (pool = filterItemsByType(levelTier(dropLevel)))[GfxUtil.randomInt(0, pool.length - 1)];
        }
        int roll;
        // From level 30 on, a roll of 12 or less gives a rare id, any higher roll an item of tier
        // 4.
        if ((roll = GfxUtil.randomInt(0, 100)) <= 12) {
            GameItem item;
            return item = GameItem.create(rareDropIds[GfxUtil.randomInt(0, rareDropIds.length - 1)]);
        }
        if (roll > 12 && roll <= 100) {
            GameItem[] pool;
            return (pool = filterItemsByType(4))[GfxUtil.randomInt(0, pool.length - 1)];
        }
        return null;
    }

    //对话开场界面设置
    public final void openDialog(String text, int imageId, int nextState, int partnerId, int partnerLv, int partnerTalent) {
        // The player's tile and facing are kept so the map can be restored after the story.
        if (Game.getInstance().player != null){
            Game.getInstance().startX = Game.getInstance().player.tileX;
            Game.getInstance().startY = Game.getInstance().player.tileY;
            Game.getInstance().startFacing = Game.getInstance().player.facing;
        }
        Game.getInstance().unloadScene();
        Game.getInstance().musicTrack = 4;
        Game.getInstance().musicMode = -1;

        dialogImageId = imageId;
        dialogNextState = nextState;
        state = (byte) 7;

        // Non -1 arguments override the stored start tile and facing.
        if (partnerId != -1) {
            Game.getInstance().startX = partnerId;
        }
        if (partnerLv != -1) {
            Game.getInstance().startY = partnerLv;
        }
        if (partnerTalent != -1) {
            Game.getInstance().startFacing = partnerTalent;
        }

        // Text area 210 pixels wide and 125 tall.
        setDialogText(new String(text), 210, 125);
        Game.getInstance().changeScene(0x19, (byte) 2);
    }

    private void drawIntroImage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        Image image = (Image) ActorManager.loadResource(dialogImageId);
        // Image centred horizontally at the top, with the text below at (10, 195).
        graphics.drawImage(image, 240 - image.getWidth() >> 1, 0, 20);
        drawText(graphics, 10, 195);
    }

    private void tickText() {
        handleTextInput();
    }

    public final void preloadImage() {
        ActorManager.loadResource(dialogImageId);
    }

    // 对话数据处理
    private void setDialogText(String text, int width, int height) {
        textPos = 0;
        dialogText = text;
        dialogWidth = width;
        // With a 15-pixel font, 125 / 16 gives 7 lines per page.
        linesLeft = height / (Game.GAME_FONT.getHeight() + 1);
        linesPerPage = linesLeft;
        layoutText();
    }

    /**重点 对话处理*/
    private boolean layoutText() {
        // A missing text counts as finished.
        if (dialogText == null) {
            return true;
        }
        boolean finished = false;
        lineWidth = dialogWidth;
        messages.removeAllElements();
        String line = "";
        // As in wrapText, the end is detected on the call made after the last page was shown.
        if (textPos >= dialogText.length() - 1) {
            finished = true;
        }
        linesLeft = linesPerPage;
        int pos = textPos;
        while (pos < dialogText.length() && linesLeft > 0) {
            line = new StringBuffer(String.valueOf(line)).append(dialogText.substring(pos, pos + 1)).toString();
            // '^' and '\n' force a break and are removed from the line; otherwise a line closes
            // one CJK glyph short of the width or at the last character.
            if (dialogText.charAt(pos) == '^' || dialogText.charAt(pos) == '\n' || Game.GAME_FONT.stringWidth(line) > this.dialogWidth - Game.GAME_FONT.charWidth('\u6c49') || pos == dialogText.length() - 1) {
                if (dialogText.charAt(pos) == '\n' || dialogText.charAt(pos) == '^') {
                    line = line.substring(0, line.length() - 1);
                }
                messages.addElement(line);
                line = "";
                linesLeft--;
                if (linesLeft == 0) {
                    break;
                }
            }
            pos++;
            textPos++;
        }
        this.textPos++;
        textLines = null;
        textLines = new String[messages.size()];
        for (int k = 0; k < textLines.length; k++) {
            textLines[k] = (String) messages.elementAt(k);
        }
        // The new page starts with no line revealed.
        revealLine = -1;
        revealTick = 0;
        return finished;
    }

    private void drawText(Graphics graphics, int x, int y) {
        // One more line every 10 frames, until the page's last line index is reached.
        if (revealLine < linesPerPage - 1) {
            revealTick++;
            if (revealTick == 10) {
                revealLine++;
                revealTick = 0;
            }
        }
        graphics.setColor(0xFFFFFF);
        for (int k = 0; k < textLines.length; k++) {
            // Lines not yet revealed get an empty clip and are not visible.
            if (revealLine >= k) {
                graphics.setClip(x, y + k * (Game.GAME_FONT.getHeight() + 1), dialogWidth, graphics.getFont().getHeight() + 1);
            } else {
                graphics.setClip(0, 0, 0, 0);
            }
            graphics.drawString(textLines[k], x, y + k * (Game.GAME_FONT.getHeight() + 1), 20);
        }
    }

    //对话键入响应
    private void handleTextInput() {
        int key;
        switch (key = Game.pollKey(0)) {
            default:
                break;

            case 5:
            case 6:
                // The first confirm reveals the whole page; the next one turns it, and at the end
                // loads the state chosen in openDialog.
                if (revealLine == linesPerPage - 1) {
                    if (layoutText()) {
                        Game.storyText = null;
                        Game.getInstance().loadScene(dialogNextState);
                        return;
                    }
                    break;
                }
                revealLine = linesPerPage - 1;
                break;
        }
    }

    //初始化RC4解密
    private void rc4Init(byte[] key) {
        // Key schedule: the identity permutation is mixed with the key repeated cyclically.
        for (int k = 0; k < 256; k++) {
            keyBuffer[k] = (byte) k;
        }
        int j = 0;
        for (int k = 0; k < 256; k++) {
            // The mask applies to the whole sum, so signed bytes still give the right index modulo
            // 256.
            j = j + keyBuffer[k] + key[k % key.length] & 0xff;
            byte swap = keyBuffer[k];
            keyBuffer[k] = keyBuffer[j];
            keyBuffer[j] = swap;
        }
        // Both stream indices restart at 0 for the new key.
        bufferHead = 0;
        bufferTail = 0;
    }

    //hash
    private static final int hashString(String text) {
        // Walks the bytes from last to first, multiplying by 147 and XOR-ing each signed byte: "A"
        // gives 147 * 147 = 21609, and 21609 ^ 65 = 21544.
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long getTime() {
        // Before the splash ends, the time is reported as 0.
        if (counter >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(Class type, String name) {
        // Before the splash ends, no resource is returned.
        if (counter >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            // Without a class, the name is made absolute and loaded through the String class.
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        // Each character c becomes (c - 1) XOR its position; subtraction binds before XOR.
        int shift = (char) 0;
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] - 1 ^ shift++);
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        // Stream indices are resumed from the fields, so consecutive calls continue one keystream.
        int i = bufferHead;
        int j = bufferTail;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + keyBuffer[i] & 0xff;
            byte swap = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = swap;
            // Each output byte is the input XOR the keystream byte at the masked sum of the
            // swapped pair.
            output[outOffset + n] = (byte) (input[inOffset + n] ^ keyBuffer[keyBuffer[i] + keyBuffer[j] & 0xff]);
        }
        bufferHead = i;
        bufferTail = j;
    }

    private final void sha1Init() {
        // Standard SHA-1 initial words; the fifth goes into bufferCount, replacing the 0 set just
        // before.
        h1 = 1732584193;
        h2 = -271733879;
        h3 = -1732584194;
        h4 = 271733878;
        bufferCount = 0;
        byteCount = 0L;
        bufferLen = 0;
        bufferCount = -1009589776;
        // A fresh block buffer and schedule; sha1Finish releases both.
        buffer = new byte[64];
        frameRow = new int[80];
    }

    private static void writeInt(byte[] target, int offset, int value) {
        // Big-endian: the most significant byte goes first.
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    /**
     * SHA1（Secure Hash Algorithm）
     */
    private void sha1Block(byte[] block, int offset) {
        int[] words = frameRow;
        int i = offset;
        for (int w = 0; w < 16; w++) {
            // Big-endian words; only the first byte is left unmasked, because shifting it by 24
            // discards its sign extension.
            words[w] = block[i] << 24 | (block[i + 1] & 0xff) << 16 | (block[i + 2] & 0xff) << 8 | block[i + 3] & 0xff;
            i += 4;
        }
        for (int t = 16; t < 80; t++) {
            // Expands 16 words to 80, each rotated left by one.
            int mix = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = (mix << 1) | (mix >>> 31);
        }
        int regA = h1;
        int regB = h2;
        int regC = h3;
        int regD = h4;
        int regE = bufferCount;
        int round;
        // Four stages of 20 rounds, each with its own mixing function and constant; the registers
        // rotate after each round.
        for (round = 0; round < 20; round++) {
            int temp = ((regA << 5) | (regA >>> 27)) + ((regB & regC) | (~regB & regD)) + regE + words[round] + 0x5A827999;
            regE = regD;
            regD = regC;
            regC = (regB << 30) | (regB >>> 2);
            regB = regA;
            regA = temp;
        }
        for (; round < 40; round++) {
            int temp = ((regA << 5) | (regA >>> 27)) + (regB ^ regC ^ regD) + regE + words[round] + 0x6ED9EBA1;
            regE = regD;
            regD = regC;
            regC = (regB << 30) | (regB >>> 2);
            regB = regA;
            regA = temp;
        }
        for (; round < 60; round++) {
            int temp = ((regA << 5) | (regA >>> 27)) + ((regB & regC) | (regB & regD) | (regC & regD)) + regE + words[round] - 0x70E44324;
            regE = regD;
            regD = regC;
            regC = (regB << 30) | (regB >>> 2);
            regB = regA;
            regA = temp;
        }
        for (; round < 80; round++) {
            int temp = ((regA << 5) | (regA >>> 27)) + (regB ^ regC ^ regD) + regE + words[round] - 0x359D3E2A;
            regE = regD;
            regD = regC;
            regC = (regB << 30) | (regB >>> 2);
            regB = regA;
            regA = temp;
        }
        // The block result is added into the chaining words.
        h1 += regA;
        h2 += regB;
        h3 += regC;
        h4 += regD;
        bufferCount += regE;
        byteCount += 512L;
    }

    private final void sha1Finish(byte[] output, int offset) {
        byte[] pad = buffer;
        if (pad != null) {
            int padPos = bufferLen;
            // Total length in bits: whole blocks plus the pending bytes times 8.
            long bits = byteCount + (padPos << 3);
            pad[padPos++] = (byte) 0x80;
            // When 0x80 lands after byte 55, no room is left for the length, so one extra block is
            // hashed.
            if (padPos > 56) {
                while (padPos < 64) {
                    pad[padPos++] = 0;
                }
                sha1Block(pad, 0);
                padPos = 0;
            }
            while (padPos < 56) {
                pad[padPos++] = 0;
            }
            // The 64-bit bit count is written big-endian in the last 8 bytes.
            writeInt(pad, 56, (int) (bits >> 32));
            writeInt(pad, 60, (int) bits);
            sha1Block(pad, 0);
            // After the first finish the buffers are gone, so a repeated call only writes the same
            // digest again.
            buffer = null;
            frameRow = null;
        }
        writeInt(output, offset, h1);
        writeInt(output, offset + 4, h2);
        writeInt(output, offset + 8, h3);
        writeInt(output, offset + 12, h4);
        writeInt(output, offset + 16, bufferCount);
    }

    private final byte[] sha1Digest() {
        // 20 bytes: five big-endian words.
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] input, int offset, int length) {
        // Tops up a partly filled block first, then hashes whole blocks directly from the input.
        if (bufferLen > 0) {
            int fill = 64 - bufferLen;
            if (length >= fill) {
                System.arraycopy(input, offset, buffer, bufferLen, fill);
                sha1Block(buffer, 0);
                bufferLen = 0;
                offset += fill;
                length -= fill;
            }
        }
        for (; length >= 64; length -= 64) {
            sha1Block(input, offset);
            offset += 64;
        }
        // The remainder waits in buffer for the next update or the finish.
        System.arraycopy(input, offset, buffer, bufferLen, length);
        bufferLen += length;
    }

    public static Displayable getCurrentDisplayable() {
        // Null during the splash and whenever nothing is current.
        return Display.getDisplay(midlet).getCurrent() == null ? null : counter < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted() {
        // Called once, when the splash loop ends.
        counter++;
    }

    private static int readInt(byte[] bytes, int offset) {
        // Big-endian with every byte masked.
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    private byte[] decrypt(byte[] key, byte[] encrypted) {
        int length = encrypted.length;
        // Layout: byte 0 equals headerMagic, bytes 1 to 7 are mixed with the key into the RC4 key,
        // the rest is encrypted; 36 bytes is the minimum for the 8-byte header, the 8-byte length
        // block and the 20-byte digest.
        if (length >= 36 && encrypted[0] == headerMagic) {
            sha1Init();
            sha1Update(encrypted, 1, 7);
            sha1Update(key, 0, key.length);
            // The 20-byte SHA-1 digest of header bytes 1 to 7 and the key becomes the RC4 key.
            rc4Init(sha1Digest());
            byte[] body = new byte[length - 8];
            rc4Crypt(encrypted, 8, body, 0, length - 8);
            sha1Init();
            sha1Update(encrypted, 0, 8);
            // The digest over the plain header and all but the last 20 body bytes must equal those
            // 20 bytes, or the payload is rejected.
            sha1Update(body, 0, length - 28);
            byte[] check = sha1Digest();
            for (int k = 0; k < 20; k++) {
                if (check[k] != body[length - 28 + k]) {
                    throw new IllegalArgumentException();
                }
            }
            // The body starts with the plain length and a marker that must be -1.
            int plainLength = readInt(body, 0);
            int marker = readInt(body, 4);
            byte[] plain = new byte[plainLength];
            if (marker == -1) {
                // The plain bytes lie between the 8-byte body header and the 20-byte digest:
                // length - 36 bytes.
                System.arraycopy(body, 8, plain, 0, length - 36);
                return plain;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            // The 16-byte key is two decoded 8-character halves.
            System.arraycopy(decodeString("482858@7").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("b1e5==c6").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = loadPayload();
            int offset = 0;
            // The first four bytes per entry are read as a big-endian int and stored as its
            // decimal string.
            for (int index = 0; index < decodedStrings.length; index++) {
                decodedStrings[index] = new StringBuffer().append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }
            // The logo image starts at byte 80 of the plain payload.
            logoImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private final static void drawOutlinedText(Graphics graphics, String text, int x, int y) {
        // Black copies one pixel up, left, right and down form an outline under the white text.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, 20);
    }

    /**启动游戏*/
    public void startGame() throws Exception {
        ((GameMIDlet) midlet).restartGame();
        ((GameMIDlet) midlet).continueGame();
    }

    private void tick() {}

    public GameCanvas(MIDlet dlet) {
        // Splash of 2048 ms counted in 64 ms frames.
        frameMillis = 64;
        pointerTime = 2048L;
        elapsedMillis = 0L;
        midlet = dlet;
        // Resources are loaded before the canvas becomes current, so the first paint can show the
        // logo.
        loadResources();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**时间线程*/
    public void run() {
        // Counts only frames while the canvas is shown; each frame adds exactly frameMillis
        // whatever time it actually took.
        while (elapsedMillis < pointerTime) {
            if (isShown()) {
                long startMillis = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startMillis);
                if (elapsed < frameMillis) {
                    try {
                        // Sleeps the rest of the 64 ms frame.
                        Thread.sleep(frameMillis - elapsed);
                    } catch (Exception e) {
                    }
                    elapsedMillis += frameMillis;
                } else {
                    elapsedMillis += frameMillis;
                }
            }
        }
        // After the splash, counter is raised and the game is started; any exception from starting
        // is swallowed.
        markStarted();
        try {
            startGame();
        } catch (Exception e) {
        }
    }

    /**启动游戏*/
    public void start2() {
        // Starts the splash loop on its own thread.
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        // During the splash each paint transforms one more table entry, up to 20, and draws the
        // logo centred on black (anchor 3 is VCENTER|HCENTER); afterwards this draws nothing.
        if (counter < 1) {
            if (decodeIndex < 20) {
                decodedStrings[decodeIndex] = decodeString(decodedStrings[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xFFFFFF);
            if (logoImage != null) {
                graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    public static boolean checkTable3() {
        // Returns true when the reference value differs from the entry's hash minus elapsedMillis,
        // which is 2048 once the splash has run.
        return expected3 != hashString(decodedStrings[3]) - elapsedMillis;
    }

    public static boolean checkTable1() {
        // Same comparison for entry 1.
        return expected1 != hashString(decodedStrings[1]) - elapsedMillis;
    }

    public static boolean checkTable19() {
        // Same comparison for entry 19.
        return expected19 != hashString(decodedStrings[19]) - elapsedMillis;
    }
}
