package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part of the GameCanvas class: the status screen, the shop and item lists,
// battle results and banner messages. Members used here but not declared
// here belong to the other parts of the class.
public final class GameCanvas extends Canvas implements Runnable {

	public byte difficulty;

	public boolean dirty;

	public ActorManager imageCache;

	public PlayerStats board;

	public PlayerStats auxBoard;

	public byte state;

	public int[][] grid;

	public boolean listOpen;

	public int[] keyCodes;

	public int[][] cells;

	public boolean paused;

	public Vector messages;

	public String title;

	public int pageIndex;

	public int[][] gridPositions;

	public int counter2;

	public int offsetX2;

	public int firstPick;

	public int bonusPoints;

	public Soldier[] enemySlots;

	public int hitPoints;

	public int ammo;

	private GameItem[] items;

	public ScrollGrid assets;

	public String caption;

	public String footerText;

	public int choiceIndex;

	public boolean autoPlay;

	public int actionMode;

	public int offsetX;

	public int activeSide;

	public int delay;

	public int boxWidth;

	public boolean paintPending;

	public boolean ended;

	public static final int[][] exitPoints;

	public String errorText;

	public static final String[] labels;

	public GameItem[] heroes;

	public GameItem[] npcs;

	private int goldCount;

	private int questStep;

	private int pauseTicks;

	private int bestTime;

	private int boxY;

	private int boxWidth2;

	private int boxHeight;

	private int comboTimer;

	private String bannerText2;

	private boolean bannerShown;

	private int flashTimer;

	private boolean busy;

	private boolean heroLevelUp;

	private boolean enemyLevelUp;

	private String[] chatLines;

	private int boxHeight2;

	private int boxTop;

	private int boxOffset;

	private String[] helpLines;

	private int expGain;

	private int goldGain;

	private GameItem[] drops;

	private int heroNewLevel;

	private int enemyNewLevel;

	public boolean doubleExp;

	public boolean doubleGold;

	private int logCount;

	private boolean victoryShown;

	private boolean expShown;

	private boolean enemyExpShown;

	private boolean goldShown;

	private boolean dropsShown;

	private int dropIndex;

	private boolean heroLevelShown;

	private boolean daytime;

	private int dayCount;

	private int closeCountdown;

	public boolean bonusReady;

	private void exitMenu() {
		int i;
		switch (i = Game.readKey(0)) {
		case 6:
		case 7:
			state = 2;
			Game.getInstance().switchScreen(12, (byte) 2);
			break;

		}
	}

	private void openMainMenu() {
		assets.columnCount = 4;
		assets.visibleRows = 2;
		fillItemSlots(activeSide == 0 ? board.buffs : auxBoard.buffs);
		assets.setup(0, 22, 22, items.length);
		showMessage(items[0] == null ? "" : items[0]
				.getLabel());

		offsetX = 4;
		state = 4;

		Game.getInstance().switchScreen(20, (byte) 2);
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
		g.drawImage((Image) ActorManager.loadResource(47), 0, 0,
				Graphics.LEFT | Graphics.TOP);

		drawMenuBanner(g, 80);

		drawItemGrid(g, 120 - (assets.totalWidth >> 1), 87);

		drawHeroStats(g, activeSide == 0 ? board : auxBoard);
		drawHeroDetail(g, activeSide == 0 ? board : auxBoard);

		drawSideArt(g);
	}

	private void handleKeys() {

		if (autoPlay) {
			int n;
			switch (actionMode) {
			case 0:
				String[] names;
				if ((n = handleChoiceInput()) == 0) {
					if (getLayoutMode() == 1) {
						names = new String[1];
						names[0] = "凯拉";
					} else {
						names = new String[2];
						names[0] = "凯拉";
						names[1] = "蒂法";
					}
					setChoices(names, 2);
				} else if (n == 1) {
					autoPlay = false;
				}
				break;

			case 2:
				switch (n = handleChoiceInput()) {
				case 0:
					board.buffs.removeElementAt(assets.selected);
					GameItem item = items[assets.selected];
					applyItem(item, new PlayerStats[] { board });
					openInventory();
					break;
				case 1:
					board.buffs.removeElementAt(assets.selected);
					GameItem item2 = items[assets.selected];
					applyItem(item2, new PlayerStats[] { auxBoard });
					openInventory();
					break;
				}
				break;
			}

			return;
		}

		tickMessage();

		int n = Game.readKey(0);
		assets.moveCursor(n);
		switch (n) {
		case 1:
		case 2:
		case 3:
		case 4:
			if (assets.selected >= items.length || items[assets.selected] == null) {
				showMessage("");
			} else {
				showMessage(items[assets.selected].getLabel());
			}
			break;

		case 5:
		case 6:
			if (items[assets.selected] != null
					&& items[assets.selected].isCompleted()
					&& items[assets.selected].isHealingItem()) {
				String[] items2;
				(items2 = new String[2])[0] = "使用";
				items2[1] = "取消";
				setChoices(items2, 0);
			}

			break;
		case 7:
			if (state == 3) {
				nextTurn();
				break;
			}
			state = 2;
			Game.getInstance().switchScreen(12, (byte) 2);
			break;

		case 35:
		case 42:
			if (getLayoutMode() == 2) {
				activeSide = activeSide == 0 ? 1 : 0;
			}

			break;

		}
	}

	private void loadMedicines(int n) {
		Vector vector = new Vector();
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

		heroes = new GameItem[vector.size()];

		for (int k = 0; k < heroes.length; ++k) {
			heroes[k] = (Item) vector.elementAt(k);
		}
	}

	private void loadEquipments(int n) {
		Vector vector = new Vector();
		switch (n) {
		case 0:
			for (int i = 37; i < 93; ++i) {
				Equipment equipment;
				if ((equipment = (Equipment) GameItem.create(i)).slots == 2) {
					vector.addElement(equipment);
				}
			}

			break;

		case 1:
			for (int j = 37; j < 93; ++j) {
				Equipment equipment2;
				if ((equipment2 = (Equipment) GameItem.create(j)).slots == 3
						|| equipment2.slots == 4) {
					vector.addElement(equipment2);
				}
			}
			break;

		}

		heroes = new GameItem[vector.size()];
		for (int k = 0; k < vector.size(); ++k) {
			heroes[k] = (Equipment) vector.elementAt(k);
		}
	}

	public final void openItemList(String str, int n) {
		if (str.equals("药水")) {
			loadMedicines(n);
		} else if (str.equals("装备")) {
			loadEquipments(n);
		}

		goldCount = 0;
		Game.getInstance().enterScene(Game.getInstance().shopScene, false);

		Game.getInstance().refresh();
		assets.setupGrid(0, 22, 22, heroes.length, 1, 4);
		state = 5;
		if (assets.selected >= heroes.length || heroes[assets.selected] == null) {
			showDescription("", 38, 196, 164);
		} else {
			showDescription(heroes[assets.selected].getLabel(), 38, 196, 164);
		}

		Game.getInstance().switchScreen(18, (byte) 2);
		npcs = heroes;
	}

	private void switchItemList(int n) {
		switch (n) {
		case 0:
			heroes = npcs;
			break;

		case 1:
			heroes = new GameItem[board.buffs.size()];
			if (heroes.length < 3) {
				heroes = new GameItem[4];
			}

			for (int i = 0; i < heroes.length; ++i) {
				if (i >= board.buffs.size()) {
					heroes[i] = null;
				} else {
					heroes[i] = (GameItem) board.buffs.elementAt(i);
				}
			}
			break;

		}

		assets.setupGrid(0, 22, 22, heroes.length, 1, 4);
		int axisY = 0;

		if (assets.selected >= heroes.length || heroes[assets.selected] == null) {
			showDescription("", 38, 196, 164);
		} else {
			showDescription(heroes[assets.selected].getLabel(), 38, 196, 164);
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
		ActorManager.unloadResource(112);
		ActorManager.unloadResource(113);
		ActorManager.unloadResource(47);
		ActorManager.unloadResource(50);
	}

	private void leaveShop() {
		releaseShopImages();
		ActorManager.unloadAll();
		Game.getInstance().exitScene(Game.getInstance().shopScene, false);
		Game.getInstance().resumeScene(Game.getInstance().mainScene);
	}

	private void drawShop(Graphics g) {

		Image image = (Image) ActorManager.loadResource(112);

		g.drawImage((Image) ActorManager.loadResource(47), 0, 0, 20);

		g.drawImage(image, 4, 4, 20);
		g.drawImage((Image) ActorManager.loadResource(113), 120, 150, 17);

		Image image2 = (Image) ActorManager.loadResource(188);
		Image image3 = (Image) ActorManager.loadResource(18);

		GfxUtil.drawFrame(g, 180, 14, 20, image2, goldCount, 2, 0);

		if (heroes[assets.selected] != null) {
			int rank = heroes[assets.selected].getRank();
			if (goldCount == 1) {
				rank >>= 1;
			}

			GfxUtil.drawNumber(g, 215, 78, 24, image3, new StringBuffer()
					.append(rank).toString());
		}

		GfxUtil.drawNumber(g, 219, 106, 24, image3, new StringBuffer()
				.append(board.actionCount).toString());

		drawItemGrid2(g, 8, 8);

		assets.drawScrollBar(g, 148, 17, 2, 102);

		drawCharacterStats(g, goldCount == 0 ? board : auxBoard);

	}

	private static void drawCharacterStats(Graphics g, PlayerStats status) {
		Image numbersImg = (Image) ActorManager.loadResource(51);

		g.drawImage((Image) ActorManager.loadResource(50), 120, 250, 17);

		GfxUtil.drawNumber(g, 80, 258, 20, numbersImg, new StringBuffer()
				.append(status.maxHp).toString());

		GfxUtil.drawNumber(g, 180, 258, 20, numbersImg, new StringBuffer()
				.append(status.maxMp).toString());

		GfxUtil.drawNumber(g, 80, 281, 20, numbersImg, new StringBuffer()
				.append(status.maxSp).toString());

		GfxUtil.drawNumber(g, 180, 281, 20, numbersImg, new StringBuffer()
				.append(status.gauge).toString());

	}

	private void handleShopKeys() {
		if (bannerShown) {
			return;
		}

		if (autoPlay) {
			switch (handleChoiceInput()) {
			case 0:
				autoPlay = false;
				switch (goldCount) {
				case 0:
					if (heroes[assets.selected].getRank() > board.actionCount) {
						showMessage2("\u91d1\u5e01\u4e0d\u8db3");
					} else {
						board.actionCount -= heroes[assets.selected].getRank();
						board.buffs.addElement(GameItem
								.create(heroes[assets.selected].index));
						showMessage2("\u8d2d\u4e70\u6210\u529f");
					}

					break;
				case 1:
					board.actionCount += heroes[assets.selected].getRank() / 2;
					board.buffs.removeElementAt(assets.selected);
					switchItemList(goldCount);
					break;
				}

				break;

			case 1:
				autoPlay = false;
				break;
			}

			return;
		}

		tickMessage();

		int n;
		switch (n = Game.readKey(0)) {
		case 1:
		case 2:
			assets.moveCursor(n);

			if (assets.selected >= heroes.length
					|| heroes[assets.selected] == null) {
				showDescription("", 38, 196, 164);
			} else {
				showDescription(heroes[assets.selected].getLabel(), 38, 196, 164);
			}

			resetNameScroll();
			int index;
			if (heroes[assets.selected] != null) {
				countMatches(index = heroes[assets.selected].index);
			}
			break;

		case 3:
		case 4:
			goldCount = goldCount == 0 ? 1 : 0;
			switchItemList(goldCount);
			switch (goldCount) {
			case 0:
				break;
			default:
				break;
			}

			break;

		case 5:
		case 6:
			if (heroes[assets.selected] != null) {
				switch (goldCount) {
				case 0:
					setChoices(new String[] { "购买", "取消" }, 3);
					break;

				case 1:
					setChoices(new String[] { "卖出", "取消" }, 3);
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
		questStep = 0;
		pauseTicks = 15;
	}

	private void drawItemGrid2(Graphics g, int n, int n2) {
		int topRow = assets.topRow * assets.columnCount;
		int axisY = assets.topRow * assets.columnCount + assets.columnCount
				* assets.visibleRows;

		for (int i = topRow - assets.columnCount; i < topRow
				- assets.columnCount + 4; ++i) {
			if (i >= 0 && items != null && i < items.length
					&& items[i] != null) {
				ActorManager.unloadResource(items[i].imageId);
			}
		}

		for (int j = axisY; j < axisY + 4; ++j) {
			if (j >= 0 && items != null && j < items.length
					&& items[j] != null) {
				ActorManager.unloadResource(items[j].imageId);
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
			if (heroes[k] == null) {
				img = null;
			} else {
				img = (Image) ActorManager.loadResource(heroes[k].imageId);
			}

			if (img == null) {
				g.setColor(0);
				g.fillRect(axisX, axisY2, 22, 22);
			} else {
				g.drawImage(img, axisX, axisY2, 20);
				String name = heroes[k].getName();
				int stringWidth = g.getFont().stringWidth(name);

				g.setClip(axisX + 22, axisY2, 90, assets.itemHeight);

				g.setColor(0);
				// The selected entry's name scrolls sideways after a short pause
				if (k == assets.selected) {
					if (--pauseTicks < 0) {
						questStep -= 2;
					}

					if (-questStep > stringWidth) {
						questStep = assets.itemWidth + 40;
					}

					if (pauseTicks < 0 && stringWidth >= 88) {
						g.drawString(name, axisX + 1 + 22 + questStep, axisY2,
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

		if (autoPlay) {
			drawChoices(g);
		} else if (bannerShown) {
			drawMessage2(g);
		} else {
			drawMessage(g);
		}
	}

	private void showMessage2(String caption2) {
		showBanner(caption2, 0, 150, 240, 56, 0);
	}

	private void showBanner(String text, int x, int y, int width, int height,
			int color) {
		bannerText2 = text;
		comboTimer = color;
		bestTime = x;
		boxY = y;
		boxWidth2 = width;
		boxHeight = height;
		flashTimer = 0;
		bannerShown = true;
	}

	private void drawMessage2(Graphics g) {
		flashTimer++;
		g.setColor(comboTimer);
		g.drawString(bannerText2, bestTime + (boxWidth2 >> 1), boxY
				+ (boxHeight >> 1) - (g.getFont().getHeight() >> 1),
				17);
		if (flashTimer > 9) {
			bannerShown = false;
			Game.clearKeys();
		}
	}

	private void startBattle() {
		computeBattleResults(Game.getInstance().battle.players, Game.getInstance().battle.enemies);
	}

	private void computeBattleResults(Soldier[] players, Soldier[] enemies) {
		heroLevelUp = false;
		enemyLevelUp = false;
		int expFrom = 0;

		expGain = 0;
		goldGain = 0;
		final Soldier player;

		if (players[0] != null) {
			player = players[0];
		} else {
			player = players[1];
		}

		for (int i = 0; i < enemies.length; ++i) {
			if (enemies[i] != null) {
				int levelGap;

				levelGap = 70 + 14
						* (enemies[i].stats.level - player.stats.level);

				int value2 = 12 + levelGap * enemies[i].stats.level
						* enemies[i].stats.level
						/ (enemies[i].stats.level + 5);

				expGain += value2;
				if (doubleExp) {
					expGain *= 2;
				}

				int a = 8 + enemies[i].stats.level * enemies[i].stats.level
						/ 4;

				goldGain += a;
				if (doubleGold) {
					goldGain *= 2;
				}
			}
		}

		if (expGain <= 0) {
			expGain = 1;
		}

		int n = 0;
		Vector vector = new Vector();
		for (int j = 0; j < players.length; ++j) {
			if (players[j] != null && !players[j].dead) {
				if (players[j].kind == 72) {
					vector.addElement("\u51ef\u62c9");
				} else {
					vector.addElement("\u8482\u6cd5");
				}
				++n;
			}
		}

		helpLines = new String[vector.size()];
		for (int k = 0; k < vector.size(); ++k) {
			helpLines[k] = (String) vector.elementAt(k);
		}

		for (int l = 0; l < players.length; ++l) {
			if (players[l] != null && !players[l].dead) {
				int level = players[l].stats.level;
				players[l].stats.turnCount += expGain / n;
				if (players[l].stats.level >= 40
						&& players[l].stats.turnCount > PlayerStats
								.expForLevel(players[l].stats.level)) {
					players[l].stats.turnCount = PlayerStats
							.expForLevel(players[l].stats.level);
				}

				final int levelForExp;
				if ((levelForExp = PlayerStats
						.levelForExp(players[l].stats.turnCount)) > level) {
					if (players[l].kind == 72) {
						heroLevelUp = true;
						heroNewLevel = levelForExp;
					} else {
						enemyLevelUp = true;
						enemyNewLevel = levelForExp;
					}
				}
			}
		}

		board.actionCount += goldGain;
	}

	public final void grantRewards() {
		if (busy) {
			return;
		}

		drops = randomDrops(5);
		for (int i = 0; i < drops.length; ++i) {
			Game.getInstance().battle.hero.buffs.addElement(drops[i]);
		}

		busy = true;
		resetResults();
		startBattle();
		resetResultFlags();

		final byte[] flags;
		if ((flags = Game.getInstance().progress.flags)[17] == 1 && flags[19] < 10 && ++flags[19] < 10) {
			bonusReady = true;
		}
	}

	private void resetResults() {
		logCount = 0;
		chatLines = null;
		chatLines = new String[10];
	}

	private void addResultLine(String line) {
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
		enemyExpShown = false;
		goldShown = false;
		dropsShown = false;
		dropIndex = 0;
		heroLevelShown = false;
		daytime = false;
		dayCount = 0;
	}

	// Adds one result line every fourth call, then closes the battle
	private void updateResults() {
		Object o = null;
		if (++dayCount % 4 == 0) {
			if (!victoryShown) {
				closeCountdown = -1;
				addResultLine("战斗胜利");
				victoryShown = true;
			} else if (!expShown) {
				addResultLine(new StringBuffer()
						.append(helpLines[0]).append("获得经验    ")
						.append(expGain / helpLines.length).toString());
				expShown = true;
			} else if (!enemyExpShown && helpLines.length > 1) {
				addResultLine(new StringBuffer()
						.append(helpLines[1]).append("获得经验    ")
						.append(expGain / helpLines.length).toString());

				enemyExpShown = true;
			} else if (!goldShown) {
				addResultLine(new StringBuffer().append("获得金钱    ").append(goldGain)
						.toString());

				goldShown = true;
			} else if (!dropsShown) {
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
				board.level = difficulty;
				board.initStats(heroNewLevel, 0);
				addResultLine(new StringBuffer("凯拉等级上升至").append(heroNewLevel)
						.toString());

				heroLevelShown = true;
			} else if (!daytime && enemyLevelUp) {
				auxBoard.level = difficulty;
				auxBoard.initStats(enemyNewLevel, 1);
				addResultLine(new StringBuffer("蒂法等级上升至").append(enemyNewLevel)
						.toString());

				daytime = true;
			} else {
				if (closeCountdown == -1) {
					closeCountdown = 0;
				}

				if (++closeCountdown > 2) {
					Game.getInstance().battle.finish();
					unlockStageFlag(hitPoints);
					busy = false;
				}
			}
		}
	}

	private static void unlockStageFlag(int i) {
		if (i == -1) {
			return;
		}

		switch (i) {
		case 0:
			Game.getInstance().progress.flags[10] = 1;
			break;
		case 1:
			Game.getInstance().progress.flags[25] = 1;
			break;
		case 2:
			Game.getInstance().progress.flags[28] = 1;
			break;
		case 3:
			Game.getInstance().progress.flags[39] = 1;
			Game.getInstance().progress.flags[407] = 1;

			break;
		case 4:
			Game.getInstance().progress.flags[42] = 1;
			break;
		case 5:
			Game.getInstance().progress.flags[46] = 1;
			break;
		case 6:
			Game.getInstance().progress.flags[53] = 1;
			break;
		case 7:
			Game.getInstance().progress.flags[51] = 1;
			break;
		case 8:
			Game.getInstance().progress.flags[55] = 1;
			break;
		case 9:
			Game.getInstance().progress.flags[31] = 1;
			break;
		case 10:
			Game.getInstance().progress.flags[63] = 1;
			break;
		}

	}

	private void updateResultScroll() {
		int axisY;
		if ((axisY = 5 - logCount) < 0) {
			boxOffset = axisY * (Game.font.getHeight() + 1);
		} else {
			boxOffset = 0;
		}
	}

	private void drawResultLog(Graphics g) {
		GfxUtil.drawPanel(g, 30, boxTop - 10, 180, boxHeight2 + 20);

		g.setClip(0, boxTop, 240, boxHeight2);

		for (int i = 0; i < chatLines.length && chatLines[i] != null; ++i) {
			GfxUtil.drawOutlinedText(g, chatLines[i], 120, boxTop + boxOffset
					+ (Game.font.getHeight() + 1) * i, 17, 5853509,
					16579828);
		}

		g.setClip(0, 0, 240, 320);
	}

	private static int levelTier(int n) {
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
		for (int i = 37; i < 110; ++i) {
			final GameItem gameItem;
			if ((gameItem = GameItem.create(i)).getCharges() == type) {
				vector.addElement(gameItem);
			}

		}

		final GameItem[] array = new GameItem[vector.size()];
		for (int j = 0; j < vector.size(); ++j) {
			array[j] = (GameItem) vector.elementAt(j);
		}

		return array;
	}
}
