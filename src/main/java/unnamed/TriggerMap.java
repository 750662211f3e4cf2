package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TriggerMap {
	private int cellWidth;
	private int cellHeight;

	private int lastCellX;
	private int lastCellY;

	public short[][][] tileIndex;
	public TileRect[] triggers;

	public int visibleCount;
	public int[] visibleIds = new int[100];

	public int playerTileX;
	public int playerTileY;

	public final void buildGrid(int screenWidth, int screenHeight, int mapWidth, int mapHeight) {
		lastCellX = -1;
		lastCellY = -1;

		cellWidth = screenWidth / 16 + 1;
		cellHeight = screenHeight / 16 + 1;

		// 每个格子最多存放 25 个对象索引
		tileIndex = new short[mapWidth / (cellWidth * 16) + 1][mapHeight / (cellHeight * 16) + 1][25];

		// 先全部填充为 -1
		for (int i = 0; i < tileIndex.length; i++) {
			for (int j = 0; j < tileIndex[i].length; j++) {
				for (int k = 0; k < tileIndex[i][j].length; k++) {
					tileIndex[i][j][k] = -1;
				}
			}
		}
		// 逐格填充非（-1）的 ID
		for (int i = 0; i < tileIndex.length; i++) {
			for (int j = 0; j < tileIndex[i].length; j++) {
				for (int k = 0; k < triggers.length; k++) {
					if (triggers[k] == null) {
						continue;
					}
					// 重叠 (i,j) 位置 cellWidth cellHeight 大小
					if (triggers[k].overlapsRect(i * cellWidth, j * cellHeight, cellWidth, cellHeight)) {
						for (int m = 0; m < tileIndex[i][j].length; m++) {
							if (tileIndex[i][j][m] != -1) {
								continue;
							}
							tileIndex[i][j][m] = (short) k;
							break;
						}

					}

				}

			}
		}

	}

	public final void updateVisible() {
		playerTileX = Game.getInstance().player.posX / 16;
		playerTileY = Game.getInstance().player.posY / 16;
		int cellX = playerTileX / cellWidth;
		int cellY = playerTileY / cellHeight;

		if (cellX == lastCellX && cellY == lastCellY) {
			return;
		}

		lastCellX = cellX;
		lastCellY = cellY;
		visibleCount = 0;

		for (int i = 0; i < tileIndex[cellX][cellY].length; i++) {
			if (tileIndex[cellX][cellY][i] != -1) {
				visibleIds[visibleCount] = tileIndex[cellX][cellY][i];
				visibleCount++;
			}
		}
		if (cellX - 1 >= 0) {
			for (int i = 0; i < tileIndex[cellX - 1][cellY].length; i++) {
				if (tileIndex[cellX - 1][cellY][i] != -1) {
					visibleIds[visibleCount] = tileIndex[cellX - 1][cellY][i];
					visibleCount++;
				}
			}
		}
		if (cellY - 1 >= 0) {
			for (int i = 0; i < tileIndex[cellX][cellY - 1].length; i++) {
				if (tileIndex[cellX][cellY - 1][i] != -1) {
					visibleIds[visibleCount] = tileIndex[cellX][cellY - 1][i];
					visibleCount++;
				}
			}
		}
		if (cellY - 1 < 0 || cellX - 1 < 0) {
			return;
		}
		for (int i = 0; i < tileIndex[cellX - 1][cellY - 1].length; i++) {
			if (tileIndex[cellX - 1][cellY - 1][i] != -1) {
				visibleIds[visibleCount] = tileIndex[cellX - 1][cellY - 1][i];
				visibleCount++;
			}
		}
	}

	public final void drawObjects(Graphics g) {
		for (int i = 0; i < visibleCount; i++) {
			triggers[visibleIds[i]].drawOutline(g);
		}

		for (int i = 0; i < Game.getInstance().triggerMap.visibleCount; i++) {
			triggers[Game.getInstance().triggerMap.visibleIds[i]].drawOutline(g);
		}
	}

	public final void drawGrid(Graphics g) {
		g.setColor(65280);
		int countX = TileMap.mapPixelW / (cellWidth * 16) + 1;
		int countY = TileMap.mapPixelH / (cellHeight * 16) + 1;
		int pixX = cellWidth * 16;
		int pixY = cellHeight * 16;

		for (int i = 0; i < countY; i++) {
			g.drawLine(-TileMap.cameraX() + 0, -TileMap.cameraY() + pixY * i + 0,
					-TileMap.cameraX() + TileMap.mapPixelW + 0, -TileMap.cameraY() + pixY * i + 0);
		}
		for (int i = 0; i < countX; i++) {
			g.drawLine(-TileMap.cameraX() + pixX * i + 0, -TileMap.cameraY() + 0, -TileMap.cameraX() + pixX * i + 0,
					-TileMap.cameraY() + TileMap.mapPixelH + 0);
		}
	}

	public final void handleObject(int objectIndex, int tileX, int tileY) {
		if (triggers[objectIndex].containsTile(tileX, tileY)) {
			if (!triggers[objectIndex].triggered) {
				if (!triggers[objectIndex].playerInside) {
					triggers[objectIndex].playerInside = true;
					Hero.idleCount = 0;
				}
				if (triggers[objectIndex].repeatable && tileX == Game.getInstance().startX && tileY == Game.getInstance().startY
						&& triggers[objectIndex].triggerType == 8) {
					triggers[objectIndex].triggered = true;
					Game.getInstance().startX = -1;
					Game.getInstance().startY = -1;
					return;
				}
				if (applyTrigger(triggers[objectIndex])) {
					triggers[objectIndex].triggered = true;
					return;
				}
			}
		}

		else {

			if (triggers[objectIndex].repeatable) {
				triggers[objectIndex].triggered = false;
			}
			triggers[objectIndex].playerInside = false;
		}

	}

	private static boolean applyTrigger(TileRect trigger) {
		switch (trigger.triggerType) {
		case 0:
			if (Game.getInstance().player.blocking && Game.getInstance().player.facing == 2 && Hero.idleCount > 3) {
				Game.getInstance().player.onAction(0, 3);
				return true;
			}
			break;
		case 1:
			if ((Game.getInstance().player.blocking) && (Game.getInstance().player.facing == -2)) {
				Game.resetInput();
				Game.getInstance().startX = trigger.params[1];
				Game.getInstance().startY = trigger.params[2];
				Game.getInstance().startFacing = trigger.params[3];
				Game.getInstance().loadScene(trigger.params[0]);
				return true;
			}
			break;
		case 2:
			if (Game.getInstance().player.blocking && (Game.getInstance().player.facing == 2)) {
				Game.resetInput();
				Game.getInstance().startX = trigger.params[1];
				Game.getInstance().startY = trigger.params[2];
				Game.getInstance().startFacing = trigger.params[3];
				Game.getInstance().loadScene(trigger.params[0]);
				return true;
			}
			break;
		case 3:
			if (Game.getInstance().player.blocking && (Game.getInstance().player.facing == -2)) {
				Game.resetInput();
				Game.getInstance().pendingValue = trigger.params[0];
				return true;
			}
			break;
		case 4:
			if (Game.getInstance().player.blocking && Game.key == 5 && (Game.getInstance().player.facing == -2)) {
				Game.resetInput();
				Game.getInstance().pendingValue = trigger.params[0];
				return true;
			}
			break;
		case 5:
			if (Game.getInstance().player.blocking && Game.key == 5) {
				Game.getInstance().writeSaveData(Game.getInstance().saveFile, true);
				Game.getInstance().saveGame();
				Game.getInstance().world.showNotice("游戏已保存");
				System.out.println("游戏已保存");
				return true;
			}
			break;
		case 6:
			if ((Game.getInstance().player.blocking) && (Game.getInstance().player.facing == -1)) {
				Game.resetInput();
				Game.getInstance().startX = trigger.params[1];
				Game.getInstance().startY = trigger.params[2];
				Game.getInstance().startFacing = trigger.params[3];
				Game.getInstance().loadScene(trigger.params[0]);
				return true;
			}
			break;
		case 7:
			if ((Game.getInstance().player.blocking) && (Game.getInstance().player.facing == 1)) {
				Game.resetInput();
				Game.getInstance().startX = trigger.params[1];
				Game.getInstance().startY = trigger.params[2];
				Game.getInstance().startFacing = trigger.params[3];
				Game.getInstance().loadScene(trigger.params[0]);
				return true;
			}
			break;
		case 8:
			if (Game.getInstance().player.blocking) {
				Game.resetInput();
				Game.getInstance().startX = trigger.params[1];
				Game.getInstance().startY = trigger.params[2];
				Game.getInstance().startFacing = trigger.params[3];
				Game.getInstance().loadScene(trigger.params[0]);
				return true;
			}
			break;
		case 9:
			if (Game.getInstance().player.blocking) {
				Game.resetInput();
				Game.getInstance().pendingValue = trigger.params[0];
				return true;
			}
			break;
		default:
			break;

		}
		return false;

	}

}
