package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public byte difficulty;
    public boolean dirty;
    public ActorManager imageCache;
    public PlayerStats board;
    public PlayerStats auxBoard;
    public byte state;
    public int[] itemIds2;
    public int[][] grid;
    public int[] keyCodes;
    public boolean paused;
    private String[] textLines;
    private String text;
    private int lineWidth;
    private int textOffsetY;
    private int textPos;
    public Vector messages;
    public String title;
    public int pageIndex;
    public int revealWidth;
    public int[][] gridPositions;
    public int counter2;
    public int offsetX2;
    public int firstPick;
    public int activeIndex;
    public int actorIndex;
    public int cursorOffset;
    public int counter3;
    public int bonusPoints;
    public static int frameCounter;
    public Soldier[] currentSlots;
    public Soldier[] bullets;
    public int cursorY;
    public int focusIndex;
    public int keyCode;
    public Soldier[] partySlots;
    public Soldier[] enemySlots;
    public ScrollGrid assets;
    public int choiceIndex;
    public boolean autoPlay;
    public boolean finished;
    public int delay;
    public int boxWidth;
    public String errorText;
    private int boxHeight2;
    private int boxTop;
    private int boxOffset;
    public boolean bonusReady;
    public boolean messageVisible;
    public int cursorCol;
    public boolean hintShown;
    public boolean infoShown;
    public boolean bannerVisible;

    public GameCanvas()
    {
        difficulty = 0;
        imageCache = new ActorManager();
        state = 1;
        messages = new Vector();
        currentSlots = null;
        bullets = null;
        assets = new ScrollGrid();
        delay = 10;
        boxWidth = 0x50;
        boxHeight2 = (Game.font.getHeight() + 1) * 5 + 6;
        boxTop = 0x140 - boxHeight2 >> 1;
        boxOffset = 0;
        bonusReady = false;
        cursorCol = -1;
    }

    private int countMatches(int id)
    {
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
        byte layout;

        if((layout = Game.getGame().script.vars[11]) == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    public final int indexOfSlot(int id)
    {
        for(int index = 0; index < itemIds2.length; ++index) {
            if(id == itemIds2[index]) {
                return index;
            }
        }

        return 0;
    }

    public final int indexOfKey(int id)
    {
        for(int index = 0; index < keyCodes.length; ++index) {
            if(id == keyCodes[index]) {
                return index;
            }
        }

        return 0;
    }

    public final void paintFrame(Renderer renderer, Graphics graphics)
    {
        switch(state) {
        case 0:
            Game.getGame().map.render(renderer, graphics);
            graphics.setClip(0, 0, 240, 320);
            imageCache.drawActors(renderer, graphics);
            Game.getGame().map.renderOverlay(renderer);
            if(Game.getGame().script.vars[58] == 1) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }

            if(paused) {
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
            Game.getGame().map.render(renderer, graphics);
            graphics.setClip(0, 0, 240, 320);
            imageCache.drawActors(renderer, graphics);
            Game.getGame().map.renderOverlay(renderer);
            if(paused) {
                drawTextLine(graphics, 5, 315, 32);
            }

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

        if(bannerVisible) {
            drawSubtitle(graphics);
        }

        if(infoShown) {
            drawBanner(graphics);
        }

        if(hintShown) {
            drawWipe(graphics);
        }

        if(messageVisible) {
            drawMessage3(graphics);
        }
    }

    public final void updateFrame()
    {
        switch(state) {
        case 1:
        default:
            break;
        case 0:
            TileMap.updateCamera();

            for(int index = 0; index < Game.getGame().actors.count; ++index) {
                Game.getGame().actors.placeActor(Game.getGame().actors.ids[index], Game.getGame().player.tileX, Game.getGame().player.tileY);
            }

            if(Game.getGame().mode == 0) {
                break;
            }

            Game.getGame().actors.reset();
            imageCache.update();
            imageCache.tickActors();
            if(paused) {
                handleKey();
            }

            releaseAudio();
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

        return;
    }

    public final void setText(String text, int lines, int width)
    {
        this.text = text;
        textPos = 0;
        textOffsetY = (Game.font.getHeight() + 1) * (lines + 1) + 5;
        wrapText(lines, width);
    }

    // Splits the next page of the text into lines that fit the given width; true once the text end is reached.
    private boolean wrapText(int lines, int width)
    {
        if(text == null) {
            return true;
        }

        boolean lastPage = false;
        lineWidth = width;
        messages.removeAllElements();
        String line = "";
        if(textPos >= text.length() - 1) {
            lastPage = true;
        }

        int start = textPos;
        while(start < text.length() && lines > 0) {
            line = new StringBuffer(String.valueOf(line)).append(text.substring(start, start + 1)).toString();
            if(Game.font.stringWidth(line) > width - Game.font.charWidth('\u6C49') || start == text.length() - 1) {
                messages.addElement(line);
                line = "";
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

        revealWidth = -20;
        pageIndex = messages.size() * lineWidth;
        return lastPage;
    }

    private void drawTextLine(Graphics graphics, int posX, int posY, int style)
    {
        if(style == 32) {
            drawTextBox(graphics, posX, posY - textOffsetY);
        } else {
            drawTextBox(graphics, posX, posY);
        }
    }

    private void drawTextBox(Graphics graphics, int posX, int posY)
    {
        if(revealWidth <= pageIndex) {
            revealWidth += 10;
        }

        GfxUtil.drawFramedBox(graphics, posX - 5, posY - 5, lineWidth + 10, (Game.font.getHeight() + 1) * 3 + 10);
        graphics.setColor(0x142E8E);
        graphics.drawString(title, posX, posY, 20);
        graphics.setColor(0);

        for(int index = 0; index < textLines.length; ++index) {
            graphics.setClip(posX, posY + (index + 1) * (Game.font.getHeight() + 1), revealWidth - index * lineWidth, Game.font.getHeight());
            graphics.drawString(textLines[index], posX, posY + (index + 1) * (Game.font.getHeight() + 1), 20);
        }
    }

    private void handleKey()
    {
        int sceneState;

        switch(sceneState = Game.getState(0)) {
        case 5:
        case 6:
            if(revealWidth <= pageIndex) {
                revealWidth = pageIndex + 1;
                return;
            }

            if(wrapText(2, 230)) {
                Game.getGame().audio.play();
            }
            break;
        }

        return;
    }

    private void initRecords()
    {
        gridPositions = new int[50][];
    }

    private int[] currentRecord()
    {
        return (new int[] {
            firstPick, activeIndex, actorIndex, cursorOffset, counter3
        });
    }

    private void saveRecord()
    {
        gridPositions[offsetX2] = currentRecord();
        ++offsetX2;
        firstPick = -1;
        activeIndex = -1;
        actorIndex = -1;
        cursorOffset = -1;
        counter3 = -1;
    }

    private void resetPhase()
    {
        bonusPoints = 1;
        cursorY = 4;
    }

    // Returns 1 when every party unit is dead, 2 when every enemy unit is dead, else -1.
    public final int allDone()
    {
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
        if(side == 0) {
            currentSlots = partySlots;
        } else {
            currentSlots = enemySlots;
        }

        if(target == 0) {
            bullets = partySlots;
            return;
        }
        bullets = enemySlots;
    }

    private static boolean allCleared(Soldier[] units)
    {
        boolean cleared = true;
        for(int index = 0; index < units.length; ++index) {
            if(units[index] != null && !units[index].dead) {
                cleared = false;
                break;
            }
        }

        return cleared;
    }
}
