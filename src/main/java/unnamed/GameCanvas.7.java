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

    /*渲染游戏过程中各效果*/
    public boolean dirty;
    /**当前游戏状态**/
    public byte state;
    public int grid[][];
    public int cells[][];
    public boolean paused;
    private String textLines[];
    private int lineWidth;
    private int textPos;
  public Vector messages;
    public String statusText;
    public int actionTable[][];
    public int actorId;
    public int powerPoints;
    public int turnCount;
    public int activeAttackOffset;
    public int selectRow;
    public int selectCol;
    public int totalDamage;
    public int maxMissileSteps;
    public static int ammoType;
    public int actionMode;
    public boolean selectFlash;
    public Unit[] units;
    public int itemValue;
    private int flashTimer;
    private boolean busy;
    public boolean showYellowText;
    public boolean showGreenText;
    private String messageText;
    public boolean showIndicator;
    public int indicatorTimer;
    public int selectIndex;
    public static String[] titleNames;
    public boolean hintShowing;
    public int hintX;
    public int hintTimer;
    public int hintNodeCount;
    public int[] hintNodes;
    public boolean[] hintExpand;
    public boolean hintExpandMode;
    private String bannerText;
    public boolean bannerShowing;
    public int bannerTimer;
    private String infoText;
    public boolean infoShowing;
    public int infoTimer;
    public int infoX;
    public int dropLevel;
    public static int[] itemIds;
    private int dialogImageId;
    private int dialogNextState;
    private String difficultyText;
    private int difficulty2;
    private int linesLeft;
    private int linesPerPage;
    private int revealLine;
    private int revealTick;
    private static String[] decodedStrings;
    private static byte[] data;
    private int decodeIndex = 0;
    private int frameMillis;
    private long pointerTime;
    private static long elapsedMillis;
    private static MIDlet midlet;
    private Image logoImage;
    private byte headerMagic = 2;
    private final byte[] keyBuffer = new byte[256];
    private int bufferHead;
    private int bufferTail;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private int bufferCount;
    private long byteCount;
    private int bufferLen;
    private byte[] buffer;
    private int[] frameRow;
    private static int counter;
    private static long expected1 = -1042433201;
    private static long expected3 = -1867857405;
    private static long expected19 = 19526;

    private Item[] randomDrops(int count) {
        int level = 0;
        for (int k = 0; k < units.length; k++) {
            if (units[k] != null) {
                level = units[k].stats.level;
            }
        }
        int tier = levelTier(level);
        Vector candidates = new Vector();
        Vector picked = new Vector();
        for (int k = 37; k < 110; k++) {
            Item item;
            if ((item = Item.byId(k)).getTier() == tier) {
                candidates.addElement(item);
            }
        }
        if (candidates.size() == 0) {
            return new Item[0];
        }
        for (int k = 0; k < count; k++) {
            int index = Util.random(0, candidates.size());
            int roll;
            if ((roll = Util.random(0, 100)) < 4 && roll > 0) {
                picked.addElement(candidates.elementAt(index));
            }
        }
        Item[] result = new Item[picked.size()];
        for (int k = 0; k < picked.size(); k++) {
            result[k] = (Item) picked.elementAt(k);
        }
        return result;
    }

    private void paintMessage(Graphics graphics) {
        if (!busy) {
            return;
        }
        drawBusyOverlay(graphics);
        resetOverlays();
    }

    private void resetOverlays() {
        updateEffects();
        updateCursor();
    }

    private void showMessage3(String text) {
        if (text == null) {
            return;
        }
        this.messageText = text;
        showIndicator = true;
        indicatorTimer = 0;
    }

    public final void syncTitle() {
        if (selectIndex != Game.getInstance().titleIndex) {
            showMessage3(titleNames[Game.getInstance().titleIndex]);
            selectIndex = Game.getInstance().titleIndex;
        }
    }

    private void drawMessage3(Graphics graphics) {
        String text = messageText;
        int textWidth = graphics.getFont().stringWidth(text);
        if (indicatorTimer - 2 >= 0) {
            graphics.setClip(0, 0, 240, 320);
            Util.drawFrame(graphics, ((240 - textWidth) >> 1) - 20, 80 - graphics.getFont().getHeight() - 3, textWidth + 40, graphics.getFont().getHeight() + 6, 6434582, 16765580);
            graphics.setColor(6434582);
            graphics.drawString(text, 120, 80, 33);
        }
        if (indicatorTimer - 2 >= text.length() + 2) {
            showIndicator = false;
        }
        if (Game.frameCount % 5 == 0) {
            indicatorTimer++;
        }
    }

    public final void initWipe(boolean filled) {
        this.hintExpandMode = filled;
        hintShowing = true;
        hintX = 0;
        hintTimer = 16;
        hintNodeCount = 320 / hintTimer + 1;
        hintNodes = new int[hintNodeCount];
        hintExpand = new boolean[hintNodeCount];
        for (int k = 0; k < hintNodes.length; k++) {
            hintExpand[k] = false;
            if (filled) {
                hintNodes[k] = hintTimer;
            } else {
                hintNodes[k] = 0;
            }
        }
    }

    private void drawWipe(Graphics graphics) {
        if (hintX < hintExpand.length) {
            if (hintExpandMode) {
                hintExpand[hintExpand.length - hintX - 1] = true;
            } else {
                hintExpand[hintX] = true;
            }
        }
        hintX++;
        graphics.setColor(0);
        for (int k = 0; k < hintNodes.length; k++) {
            graphics.fillRect(0, 0 + k * hintTimer, 240, hintNodes[k]);
            if (hintExpandMode) {
                if (hintExpand[k]) {
                    hintNodes[k]--;
                }
                if (k == 0 && hintNodes[k] < 0) {
                    Game.getInstance().script.next();
                    hintShowing = false;
                    return;
                }
            } else {
                if (hintExpand[k]) {
                    hintNodes[k]++;
                }
                if (k == hintNodes.length - 1 && hintNodes[k] > hintTimer) {
                    Game.getInstance().script.next();
                    hintShowing = false;
                    return;
                }
            }
        }
    }

    public final void showBanner(String text) {
        this.bannerText = text;
        bannerShowing = true;
        bannerTimer = 15;
    }

    private void drawBanner(Graphics graphics) {
        bannerTimer--;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(bannerText, 120, 160, 17);
        if (bannerTimer < 0) {
            Game.getInstance().script.next();
            bannerShowing = false;
        }
    }

    public final void showSubtitle(String text) {
        this.infoText = text;
        infoShowing = true;
        infoTimer = 15;
    }

    private void drawSubtitle(Graphics graphics) {
        infoTimer--;
        int fillColor = 10448946;
        int lineColor = 16765580;
        graphics.setColor(fillColor);
        graphics.drawRect(0, 158, 240, graphics.getFont().getHeight() + 4);
        graphics.fillRect(0, 158, 240, graphics.getFont().getHeight() + 4);
        graphics.setColor(lineColor);
        graphics.drawLine(0, 158, 240, 158);
        graphics.drawLine(0, 158 + graphics.getFont().getHeight() + 4, 240, 158 + graphics.getFont().getHeight() + 4);
        //加文字
        graphics.setColor(0xFFFFFF);
        graphics.drawString(infoText, 120, 160, 17);
        if (infoTimer < 0) {
            Game.getInstance().script.next();
            infoShowing = false;
        }
    }

    public final void resetTimer() {
        actionMode = 7;
        infoX = 0;
    }

    private void updateSequence() {
        if (infoX == 15) {
            showSubtitle("全军覆没");
        }else if(infoX == 40){
            releaseBattle();
            Game.getInstance().endBattle(0);
        }
        infoX++;
    }

    public final Item pickRandomItem() {
        if (dropLevel < 30) {
            Item[] pool;
            return (pool = filterItemsByType(levelTier(dropLevel)))[Util.random(0, pool.length - 1)];
        }
        int roll;
        if ((roll = Util.random(0, 100)) <= 12) {
            Item item;
            return item = Item.byId(itemIds[Util.random(0, itemIds.length - 1)]);
        }
        if (roll > 12 && roll <= 100) {
            Item[] pool;
            return (pool = filterItemsByType(4))[Util.random(0, pool.length - 1)];
        }
        return null;
    }

    //对话开场界面设置
    public final void openDialog(String text, int imageId, int nextState, int partnerId, int partnerLv, int partnerTalent) {
        if (Game.getInstance().partner != null){
            Game.getInstance().partnerId = Game.getInstance().partner.id;
            Game.getInstance().partnerLevel = Game.getInstance().partner.level;
            Game.getInstance().partnerTalent = Game.getInstance().partner.talent;
        }
        Game.getInstance().prepareScene();
        Game.getInstance().sceneMode = 4;
        Game.getInstance().sceneTarget = -1;

        dialogImageId = imageId;
        dialogNextState = nextState;
        state = (byte) 7;

        if (partnerId != -1) {
            Game.getInstance().partnerId = partnerId;
        }
        if (partnerLv != -1) {
            Game.getInstance().partnerLevel = partnerLv;
        }
        if (partnerTalent != -1) {
            Game.getInstance().partnerTalent = partnerTalent;
        }

        setText2(new String(text), 210, 125);
        Game.getInstance().playSound(0x19, (byte) 2);
    }

    private void drawIntroImage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        Image image = (Image) ActorManager.loadResource(dialogImageId);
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
    private void setText2(String text, int width, int height) {
        textPos = 0;
        difficultyText = text;
        difficulty2 = width;
        linesLeft = height / (Game.font.getHeight() + 1);
        linesPerPage = linesLeft;
        layoutText();
    }

    /**重点 对话处理*/
    private boolean layoutText() {
        if (difficultyText == null) {
            return true;
        }
        boolean finished = false;
        lineWidth = difficulty2;
        messages.removeAllElements();
        String line = "";
        if (textPos >= difficultyText.length() - 1) {
            finished = true;
        }
        linesLeft = linesPerPage;
        int pos = textPos;
        while (pos < difficultyText.length() && linesLeft > 0) {
            line = new StringBuffer(String.valueOf(line)).append(difficultyText.substring(pos, pos + 1)).toString();
            if (difficultyText.charAt(pos) == '^' || difficultyText.charAt(pos) == '\n' || Game.font.stringWidth(line) > this.difficulty2 - Game.font.charWidth('\u6c49') || pos == difficultyText.length() - 1) {
                if (difficultyText.charAt(pos) == '\n' || difficultyText.charAt(pos) == '^') {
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
        revealLine = -1;
        revealTick = 0;
        return finished;
    }

    private void drawText(Graphics graphics, int x, int y) {
        if (revealLine < linesPerPage - 1) {
            revealTick++;
            if (revealTick == 10) {
                revealLine++;
                revealTick = 0;
            }
        }
        graphics.setColor(0xFFFFFF);
        for (int k = 0; k < textLines.length; k++) {
            if (revealLine >= k) {
                graphics.setClip(x, y + k * (Game.font.getHeight() + 1), difficulty2, graphics.getFont().getHeight() + 1);
            } else {
                graphics.setClip(0, 0, 0, 0);
            }
            graphics.drawString(textLines[k], x, y + k * (Game.font.getHeight() + 1), 20);
        }
    }

    //对话键入响应
    private void handleTextInput() {
        int key;
        switch (key = Game.readKey(0)) {
            default:
                break;

            case 5:
            case 6:
                if (revealLine == linesPerPage - 1) {
                    if (layoutText()) {
                        Game.pendingDialog = null;
                        Game.getInstance().setState(dialogNextState);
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
        for (int k = 0; k < 256; k++) {
            keyBuffer[k] = (byte) k;
        }
        int j = 0;
        for (int k = 0; k < 256; k++) {
            j = j + keyBuffer[k] + key[k % key.length] & 0xff;
            byte swap = keyBuffer[k];
            keyBuffer[k] = keyBuffer[j];
            keyBuffer[j] = swap;
        }
        bufferHead = 0;
        bufferTail = 0;
    }

    //hash
    private static final int hashString(String text) {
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
        if (counter >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(Class type, String name) {
        if (counter >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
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
        int shift = (char) 0;
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] - 1 ^ shift++);
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = bufferHead;
        int j = bufferTail;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + keyBuffer[i] & 0xff;
            byte swap = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = swap;
            output[outOffset + n] = (byte) (input[inOffset + n] ^ keyBuffer[keyBuffer[i] + keyBuffer[j] & 0xff]);
        }
        bufferHead = i;
        bufferTail = j;
    }

    private final void sha1Init() {
        h1 = 1732584193;
        h2 = -271733879;
        h3 = -1732584194;
        h4 = 271733878;
        bufferCount = 0;
        byteCount = 0L;
        bufferLen = 0;
        bufferCount = -1009589776;
        buffer = new byte[64];
        frameRow = new int[80];
    }

    private static void writeInt(byte[] target, int offset, int value) {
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
            words[w] = block[i] << 24 | (block[i + 1] & 0xff) << 16 | (block[i + 2] & 0xff) << 8 | block[i + 3] & 0xff;
            i += 4;
        }
        for (int t = 16; t < 80; t++) {
            int mix = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = (mix << 1) | (mix >>> 31);
        }
        int regA = h1;
        int regB = h2;
        int regC = h3;
        int regD = h4;
        int regE = bufferCount;
        int round;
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
            long bits = byteCount + (padPos << 3);
            pad[padPos++] = (byte) 0x80;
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
            writeInt(pad, 56, (int) (bits >> 32));
            writeInt(pad, 60, (int) bits);
            sha1Block(pad, 0);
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
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] input, int offset, int length) {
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
        System.arraycopy(input, offset, buffer, bufferLen, length);
        bufferLen += length;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : counter < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted() {
        counter++;
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    private byte[] decrypt(byte[] key, byte[] encrypted) {
        int length = encrypted.length;
        if (length >= 36 && encrypted[0] == headerMagic) {
            sha1Init();
            sha1Update(encrypted, 1, 7);
            sha1Update(key, 0, key.length);
            rc4Init(sha1Digest());
            byte[] body = new byte[length - 8];
            rc4Crypt(encrypted, 8, body, 0, length - 8);
            sha1Init();
            sha1Update(encrypted, 0, 8);
            sha1Update(body, 0, length - 28);
            byte[] check = sha1Digest();
            for (int k = 0; k < 20; k++) {
                if (check[k] != body[length - 28 + k]) {
                    throw new IllegalArgumentException();
                }
            }
            int plainLength = readInt(body, 0);
            int marker = readInt(body, 4);
            byte[] plain = new byte[plainLength];
            if (marker == -1) {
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
            for (int index = 0; index < decodedStrings.length; index++) {
                decodedStrings[index] = new StringBuffer().append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }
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

    private final static void DrawEffect(Graphics graphics, String text, int x, int y) {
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
        frameMillis = 64;
        pointerTime = 2048L;
        elapsedMillis = 0L;
        midlet = dlet;
        loadResources();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**时间线程*/
    public void run() {
        while (elapsedMillis < pointerTime) {
            if (isShown()) {
                long startMillis = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startMillis);
                if (elapsed < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - elapsed);
                    } catch (Exception e) {
                    }
                    elapsedMillis += frameMillis;
                } else {
                    elapsedMillis += frameMillis;
                }
            }
        }
        markStarted();
        try {
            startGame();
        } catch (Exception e) {
        }
    }

    /**启动游戏*/
    public void start2() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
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
        return expected3 != hashString(decodedStrings[3]) - elapsedMillis;
    }

    public static boolean checkTable1() {
        return expected1 != hashString(decodedStrings[1]) - elapsedMillis;
    }

    public static boolean checkTable19() {
        return expected19 != hashString(decodedStrings[19]) - elapsedMillis;
    }
}
