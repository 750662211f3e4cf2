package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public boolean dirty;
  public ActorManager imageCache;
  public PlayerStats board;
  public PlayerStats auxBoard;
  public byte state;
  public static final String[][] textTable;
  public int[][] cellTable;
  public boolean active;
  public int[] values;
  public int[][] lookupTable;
  public boolean paused;
  public Vector entries;
  public String message;
  public int counter;
  public int[][] rects;
  public int firstPick;
  public int stage;
  public int memberIndex;
  public PartySlot[] members;
  private GameItem[] listItems;
  public ListGrid assets;
  public String titleText;
  public String hintText;
  public int delay;
  public boolean shown;
  public int timer;
  public boolean autoPlay;
  public int actionMode;
  public AnimSprite cursorSprite;
  public int menuIndex2;
  public boolean finished;
  public static final int[][] menuOffsets;
  public int pageIndex;
  public int selection;
  public int activeSide;
  public int gravity;
  public int equipPanelX;
  public int equipPanelY;
  private int slideX;
  /**  之后位置的  */
  private int slideTarget;
  private int exitX;
  public boolean paintPending;
  public boolean ended;
  public static final int[][] exitPoints;
  public String errorText;
  public static final String[] labels;
  private String[] skillNames;
  private int skillCount;

  /**
   * 绘制顶部生命与魔法值
   */
  private void drawHeroStats(final Graphics g, final PlayerStats h) {
    final Image img_statek = (Image)ActorManager.loadResource(52);
    g.drawImage(img_statek, 5, 5, 20);
    Image img_status;
    if(h.exp == 0) {
      img_status = (Image)ActorManager.loadResource(178);
    }
    else {
      img_status = (Image)ActorManager.loadResource(179);
    }
    g.drawImage(img_status, 8, 8, 20);
    final Image img_n = (Image)ActorManager.loadResource(51);
    final Image img_sep = (Image)ActorManager.loadResource(107);
    drawStatPair(g, img_n, img_sep, 150, 20, new StringBuffer().append(h.hp).toString(), new StringBuffer().append(h.hpCap).toString());
    drawStatPair(g, img_n, img_sep, 150, 38, new StringBuffer().append(h.mp).toString(), new StringBuffer().append(h.mpCap).toString());
  }

  private void drawMemberStats(final Graphics g) {
    this.drawHeroStats(g, this.members[this.memberIndex].stats);
  }

  /**
   * 绘制底部状态数值
   */
  private static void drawHeroDetail(final Graphics g, final PlayerStats h) {
    final Image img_n = (Image)ActorManager.loadResource(51);
    g.drawImage((Image)ActorManager.loadResource(50), 120, 250, 17);
    GfxUtil.drawNumber(g, 80, 258, 20, img_n, new StringBuffer().append(h.statTopLeft).toString());
    GfxUtil.drawNumber(g, 180, 258, 20, img_n, new StringBuffer().append(h.statTopRight).toString());
    GfxUtil.drawNumber(g, 80, 281, 20, img_n, new StringBuffer().append(h.statBottomLeft).toString());
    GfxUtil.drawNumber(g, 180, 281, 20, img_n, new StringBuffer().append(h.statBottomRight).toString());
  }

  private void drawMemberDetail(final Graphics g) {
    drawHeroDetail(g, this.members[this.memberIndex].stats);
  }

  private boolean isIdle() {
    if(this.paused) {
      return false;
    }
    else {
      return true;
    }
  }

  /**  打开主菜单  */
  public final void openMenu() {
    if(!this.finished || !this.isIdle()) {
      return;
    }
    this.menuIndex2 = 0;
    this.state = 2;
    this.board.debuffs=Spell.configure(this.board.level,0);
    this.auxBoard.debuffs=Spell.configure(this.auxBoard.level,1);
    Game.getCurrent().sendEvent(12, (byte)2);
  }

  /**  加载主菜单资源并创建光标精灵  */
  public final void loadMainMenu() {
    ActorManager.loadResource(110);
    ActorManager.loadResource(111);
    this.cursorSprite = new AnimSprite();
    this.cursorSprite.loadFrames(new int[] { 108, 109 });
  }

  private void drawCursor(final Renderer r, final Graphics g) {
    final Image img_mainbg = (Image)ActorManager.loadResource(110);
    final Image img_1p = (Image)ActorManager.loadResource(111);
    g.setClip(0, 0, 240, 320);
    g.drawImage(img_mainbg, 0, 0, 20);
    GfxUtil.drawFrame(g, 18, 9, 20, img_1p, this.menuIndex2, 5, 1);
    this.cursorSprite.posX = GameCanvas.menuOffsets[this.menuIndex2][0] + 120 - 88;
    this.cursorSprite.posY = GameCanvas.menuOffsets[this.menuIndex2][1] + 160 - 110;
    this.cursorSprite.draw(r);
    this.cursorSprite.refresh();
  }

  private void handleMainMenuKey() {

    // 获取输入
    final int key = Game.pollKey(0);

    switch (key) {

      // 光标下移
      case 2,4 -> {

        // 移动光标
        this.menuIndex2++;

        // 滚到底部,重置到顶部选项
        if (this.menuIndex2 >= 5) {
          this.menuIndex2 = 0;
          return;
        }
      }

      // 光标上移
      case 1,3 -> {
        this.menuIndex2--;
        if (this.menuIndex2 < 0) {
          this.menuIndex2 = 4;
          return;
        }
      }

      // 数字键5-fire， 数字键left2-softkey,确定
      case 5,6 ->  {

        // 切换到指定界面
        switch(this.menuIndex2){

          // @item 装备
          case 1:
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

      case 7 ->  // 数字键select
        this.state = 0;

      // 其他
      default -> {
      }
    }
  }

  private void drawScreen(final Graphics gfx) {
    switch(this.pageIndex) {
      case 0 -> {
        this.drawPartyScreen2(gfx);
        return;
      }
      case 1 -> {
        this.drawStatusScreen(gfx);
        return;
      }
      case 2 -> {
        this.drawItemList(gfx);
        return;
      }
      case 3 -> {
        this.drawInfoScreen(gfx);
        return;
      }
      case 4 -> {
        this.drawStatus(gfx);
        return;
      }
      default -> {
      }
    }
  }


  private void updateScreen() {
    switch (this.pageIndex) {
      case 0 -> {
        //角色界面
        this.handleHeroKey();
        return;
      }
      case 1 -> {
        //装备界面
        this.updateEquipScreen();
        return;
      }
      case 2 -> {
        //物品菜单
        if (!this.autoPlay) {
          this.handleItemKey();
          break;
        }

        switch (this.actionMode) {
          case 1: {
            final int n2;
            if ((n2 = this.handleChoiceInput()) != 0) {
              if (n2 == 1) {
                this.autoPlay = false;
              }
              break;
            }

            if (((Spell)this.listItems[this.assets.selected]).manaCost > ((this.activeSide == 0) ? this.board.mp : this.auxBoard.mp)) {
              this.autoPlay = false;
              this.setText("魔法值不足", 10, this.listItems[this.assets.selected].getLabel());
              return;
            }
            if (((Spell)this.listItems[this.assets.selected]).targetKind == 3) {
              if (this.board.hp > 0) {
                this.applyItem(this.listItems[this.assets.selected], new PlayerStats[] { this.board });
              }
              if (this.auxBoard.hp > 0) {
                this.applyItem(this.listItems[this.assets.selected], new PlayerStats[] { this.auxBoard });
                return;
              }
              break;
            }
            else {
              if (getLayoutMode() == 1) {
                this.setChoices(new String[] { "凯拉" }, 2);
                return;
              }
              this.setChoices(new String[] { "凯拉", "蒂法" }, 2);
              return;
            }
          }
          case 2: {
            final int n2 = this.handleChoiceInput();
            final PlayerStats heroStats = (this.activeSide == 0) ? this.board : this.auxBoard;
            if (n2 == 0) {
              this.applyItem(this.listItems[this.assets.selected], new PlayerStats[] { this.board });
              heroStats.mp -= ((Spell)this.listItems[this.assets.selected]).manaCost;
              this.autoPlay = false;
              return;
            }
            if (n2 == 1) {
              this.applyItem(this.listItems[this.assets.selected], new PlayerStats[] { this.auxBoard });
              heroStats.mp -= ((Spell)this.listItems[this.assets.selected]).manaCost;
              this.autoPlay = false;
              return;
            }
            return;
          }
          default: {
            return;
          }
        }
      }
      case 3 -> {
        //任务界面
        this.exitMenu();
        return;
      }
      case 4 -> {
        this.handleKeys();
        return;
      }
      default -> {
      }
    }
  }

  /**
   * 应用物品
   */
  private static void applyItem(final GameItem item, final PlayerStats[] array) {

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
          array[j].applyAction((Spell) item);
        }
      }
    }
  }

  public final void enterItemMode(final int selected) {
    if(!this.finished || !this.isIdle()) {
      return;
    }
    this.selection = selected;
    this.state = 6;
    Game.getCurrent().sendEvent(24, Game.getCurrent().lastValue);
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
    final int stringH = img_menu.getHeight() / 5 + 6;
    final Image img_4 = (Image)ActorManager.loadResource(103);
    g.drawImage(img_4, 240 - img_4.getWidth() >> 1, 320 - img_4.getHeight() >> 1, 20);
    for (int i = 0; i < 5; ++i) {
      if (i == this.selection) {
        g.setColor(12362893);
        g.fillRect((240 - img_menu.getWidth() >> 1) - 2, (320 - stringH * 5 >> 1) + stringH * i, img_menu.getWidth() + 6, img_menu.getHeight() / 5);
      }
      GfxUtil.drawFrame(g, 240 - img_menu.getWidth() >> 1, (320 - stringH * 5 >> 1) + stringH * i, 20, img_menu, i, 5, 1);
      if (i == this.selection) {
        r.draw(img_3, 0, 0, img_3.getWidth(), img_3.getHeight(), 0, (240 - img_menu.getWidth() >> 1) - 10, (320 - stringH * 5 >> 1) + 3 + stringH * i, 20);
        r.draw(img_3, 0, 0, img_3.getWidth(), img_3.getHeight(), 2, (240 - img_menu.getWidth() >> 1) + img_menu.getWidth() + 4, (320 - stringH * 5 >> 1) + 3 + stringH * i, 20);
      }
    }
  }

  private void handleListKey() {
    final int keyCode = Game.pollKey(0);
    switch (keyCode) {
      case 2,4: {
        if (this.selection < 4) {
          ++this.selection;
          return;
        }
        return;
      }
      case 1,3: {
        if (this.selection > 0) {
          --this.selection;
          return;
        }
        return;
      }
      case 53,5,6: {
        switch (this.selection) {
          case 0 -> {
            this.state=0;
            return;
          }
          case 1 -> {
            Game.getCurrent().audio.play();
            return;
          }
          case 2 -> {
            Game.getCurrent().setMode(Game.getCurrent().lastValue);
            return;
          }
          case 3 -> {
            Game.getCurrent().setValue(0, Game.getCurrent().lastValue);
            return;
          }
          case 4 -> {
            Game.getCurrent().commit();
            Game.getCurrent().selectSlot(0);
            return;
          }
          default -> {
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
    this.pageIndex = 0;
    this.state = 4;

    //发送通知
    Game.getCurrent().sendEvent(13, (byte)2);
  }
  private void drawPartyScreen2(final Graphics g) {
    final Image img_wuji = (Image)ActorManager.loadResource(49);
    final Image img_n = (Image)ActorManager.loadResource(51);
    final Image img_sep = (Image)ActorManager.loadResource(107);
    g.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
    this.drawHeroStats(g, (this.activeSide == 0) ? this.board : this.auxBoard);
    final Image img_side = (Image)ActorManager.loadResource(17);
    this.drawHeroDetail(g, (this.activeSide == 0) ? this.board : this.auxBoard);
    g.drawImage(img_wuji, 5, 80, 20);
    GfxUtil.drawFrame(g, 12, 85, 20, img_side, this.activeSide, 2, 0);
    final PlayerStats heroStats = (this.activeSide == 0) ? this.board : this.auxBoard;
    GfxUtil.drawNumber(g, 115, 88, 20, img_n, new StringBuffer().append(heroStats.level).toString());
    GfxUtil.drawNumber(g, 217, 87, 24, img_n, new StringBuffer().append(this.board.actionCount).toString());
    drawStatPair(g, img_n, img_sep, 135, 110, new StringBuffer().append(heroStats.turnCount).toString(), new StringBuffer().append(PlayerStats.EXP_TABLE[heroStats.level]).toString());
    GfxUtil.drawNumber(g, 55, 156, 20, img_n, new StringBuffer().append(heroStats.hpScale).toString());
    GfxUtil.drawNumber(g, 178, 156, 20, img_n, new StringBuffer().append(heroStats.getAttack()).toString());
    GfxUtil.drawNumber(g, 55, 184, 20, img_n, new StringBuffer().append(heroStats.mpScale).toString());
    GfxUtil.drawNumber(g, 178, 184, 20, img_n, new StringBuffer().append(heroStats.getDefense()).toString());
    GfxUtil.drawNumber(g, 55, 212, 20, img_n, new StringBuffer().append(heroStats.spScale).toString());
    GfxUtil.drawNumber(g, 178, 212, 20, img_n, new StringBuffer().append(heroStats.getMagic()).toString());
    this.drawSideArt(g);
  }

  private void handleHeroKey() {
    final int key = Game.pollKey(0);
    switch (key) {
      case 7: //select返回主菜单
        this.state = 2;
        Game.getCurrent().sendEvent(12, (byte)2);
        return;
      case 35:
      case 42: // # pad 切换左右玩家
        if (getLayoutMode() == 2) {
          this.activeSide = ((this.activeSide == 0) ? 1 : 0);
        }
        break;
      default:
        break;
    }
  }

  private void startSlide(final boolean b) {
    this.paintPending = true;
    if (b) {
      this.exitX = -60;
      return;
    }
    this.exitX = 60;
  }

  private void updateSlide() {
    this.slideX += this.exitX;
    if (this.slideX <= this.slideTarget) {
      this.exitX = 0;
      this.slideX = this.slideTarget;
      this.ended = true;
      this.paintPending = false;
    }
    if (this.slideX >= 255 + this.assets.totalWidth) {
      this.slideX = 255 + this.assets.totalWidth;
      this.exitX = 0;
      this.ended = false;
      this.paintPending = false;
    }
  }

  private void enterStatusMode() {

    //填充装备槽位
    this.fillSlotsFromParty((this.activeSide == 0) ? this.board : this.auxBoard);

    //切换活动面板
    this.activeSide = 0;

    //生成模拟滑动动画
    this.exitX = 0;
    this.slideX = 240 + this.assets.totalWidth;
    this.slideTarget = 120 - (this.assets.totalWidth >> 1);


    //切换到装备界面
    this.pageIndex = 1;
    this.state = 4;

    //发送通知
    Game.getCurrent().sendEvent(14, (byte)2);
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
    this.drawEquipScreen(g, this.equipPanelX, this.equipPanelY, this.activeSide);
    this.drawHeroStats(g, (this.activeSide == 0) ? this.board : this.auxBoard);
    this.drawHeroDetail(g, (this.activeSide == 0) ? this.board : this.auxBoard);
    this.drawSideArt(g);
  }

  /**
   * 绘制装备槽位
   */
  private void drawEquipScreen(final Graphics g, final int n, final int n2, final int n3) {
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
        array[i].draw(g, n + GameCanvas.exitPoints[i][0], n2 + GameCanvas.exitPoints[i][1], 20);
      }
      if (i == this.gravity) {
        //渲染选中光标
        g.drawImage((Image)ActorManager.loadResource(14), n + GameCanvas.exitPoints[i][0], n2 + GameCanvas.exitPoints[i][1], 20);
      }
    }

    g.translate(this.slideX - (120 - (this.assets.totalWidth >> 1)), 0);
    this.drawMenuBanner(g, n2);
    this.drawItemGrid(g, 120 - (this.assets.totalWidth >> 1), 87);
    g.translate(-this.slideX + (120 - (this.assets.totalWidth >> 1)), 0);
    g.setClip(0, 0, 240, 320);
  }

  private boolean canEquip(final int n, final int n2, final Equipment equipment) {
    int errorIcon = 0;
    int n3 = 0;
    if (equipment.wearer == 2) {
      errorIcon = 1;
    }
    else if (n == 0 && equipment.wearer == 0) {
      errorIcon = 1;
    }
    else if (n == 1&& equipment.wearer == 1) {
      errorIcon = 1;
    }

    if (GameCanvas.toSlotIndex(n2) == equipment.slot) {
      n3 = 1;
    }

    //角色不可装备
    if (errorIcon == 0) {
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
      case 1,2,3,4 ->  {

        // 选中项目
        if ((this.assets.selected < this.listItems.length) && (this.listItems[this.assets.selected] != null)) {
          this.setDescription(this.listItems[this.assets.selected].getLabel());
          return;
        }

        // 空项目
        this.setDescription("");
        return;
      }

      // 菜单键
      case 5,6 ->  {

        // 非空槽位
        if ((this.listItems[this.assets.selected] != null) && this.listItems[this.assets.selected].isActive()) {

          if (this.canEquip(this.activeSide, this.gravity, (Equipment)this.listItems[this.assets.selected])) {

            //选中的玩家
            final PlayerStats selected = (this.activeSide == 0) ? this.board : this.auxBoard;

            // 查找已经存在的装备项目
            final Equipment oldEquip = selected.equipment[this.gravity];

            // 交换当前装备和选中的项目
            selected.equipment[this.gravity] = (Equipment)this.listItems[this.assets.selected];

            // 更新角色属性参考
            selected.recalcMaxes();

            // 交换buff表
            final Vector vBuffs = selected.buffs;
            vBuffs.removeElementAt(this.assets.selected);
            if (oldEquip != null) {
              vBuffs.insertElementAt(oldEquip, this.assets.selected);
            }

            // 切换到状态界面2
            this.startSlide(false);
            return;
          }

          // 不满足条件,显示错误信息
          this.setText(this.errorText, 10, this.listItems[this.assets.selected].getLabel());
          return;
        }
      }
      case 7 ->  // 返回状态界面
        this.startSlide(false);
      default -> {
      }
    }
  }

  /**
   * 装备槽位为2x2网格
   */
  private void handleSlotKey(final int n) {

    switch (n) {
      case 1,50: // 数字键2，上
        this.gravity -= 2;
        if (this.gravity < 0) {
          this.gravity += 2;
        }
        return;
      case 2,56: // 数字键8，下
        this.gravity += 2;
        if (this.gravity >= 4) {
          this.gravity -= 2;
        }
        return;
      case 3,52: // 数字键4，左
        this.gravity--;
        // 左列不能再左移
        if (this.gravity < 0 || this.gravity == 1) {
          this.gravity++;
        }
        return;
      case 4,54: // 数字键6，右
        this.gravity++;
        // 右列不能再右移
        if (this.gravity == 2 || this.gravity == 4) {
          this.gravity--;
        }
        return;
      case 5,6: {
        this.fillSlotsFromParty((this.activeSide == 0) ? this.board : this.auxBoard);
        this.startSlide(true);
        return;
      }
      case 7: {
        this.state = 2;
        Game.getCurrent().sendEvent(12, (byte)2);
        return;
      }
      case 42,35: {// #pad 切换左右玩家
        if (getLayoutMode() == 2) {
          this.activeSide = ((this.activeSide == 0) ? 1 : 0);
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
    this.assets.visibleRows = 2;

    // 填充物品列表
    this.fillItemSlots((this.activeSide == 0) ? this.board.debuffs : this.auxBoard.debuffs);
    this.assets.setup(0, 22, 22, this.listItems.length);

    // 显示第一个物品描述
    final String caption = (this.listItems[0] == null) ? "" : this.listItems[0].getLabel();
    this.setDescription(caption);

    //切换到物品界面
    this.pageIndex = 2;
    this.state = 4;

    //发送信号
    Game.getCurrent().sendEvent(19, (byte)2);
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
    this.drawMenuBanner(g, 80);
    this.drawItemGrid(g, 120 - (this.assets.totalWidth >> 1), 87);
    this.drawHeroStats(g, (this.activeSide == 0) ? this.board : this.auxBoard);
    this.drawHeroDetail(g, (this.activeSide == 0) ? this.board : this.auxBoard);
    this.drawSideArt(g);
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
        case 1,2,3,4 -> {

          // 恢复文本
          if ((this.assets.selected < this.listItems.length) && (this.listItems[this.assets.selected] != null)) {
            this.setDescription(this.listItems[this.assets.selected].getLabel());
          }

          // 空提示文本
          else {
            this.setDescription("");
          }
        }

        // 菜单键
        case 5,6 -> {

          //触发医疗选项
          if (this.listItems[this.assets.selected] != null && ((Spell)this.listItems[this.assets.selected]).isHealingItem() && this.listItems[this.assets.selected].isIdle()) {

            //记录目标类型
            this.firstPick = this.listItems[this.assets.selected].getTargetType();

            //使用和取消
            final String[] equipables = new String[2];
            equipables[0] = "使用";
            equipables[1] = "取消";
            this.setChoices(equipables, 1);
          }
        }

        // 返回状态界面
        case 7 ->  {
          this.state = 2;
          Game.getCurrent().sendEvent(12, (byte)2);
        }

        case 35,42 ->  // #pad 切换左右玩家
        {
          if (getLayoutMode() == 2) {
            this.activeSide = ((this.activeSide == 0) ? 1 : 0);
          }
          this.enterItemList();
        }

        //其他
        default -> {
        }
    }
  }

  private void buildInfoText() {

    final Progress progress = Game.getCurrent().progress;

    int n = 0;
    if (progress.flags[17] == 0) {
      n = 0;
    }
    else if (progress.flags[17] == 1 && progress.flags[23] == 0) {
      this.showText(new StringBuffer(String.valueOf(GameCanvas.labels[1])).append(" ").append("(").append(progress.flags[19]).append("/").append("10)").toString());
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
    this.showText(GameCanvas.labels[n]);
  }

  private void showText(final String s) {
    this.wrapText(s, 240 - Game.font.stringWidth("汉") * 3);
  }

  private void wrapText(final String s, final int defaultMaxWidth) {
    this.skillCount = defaultMaxWidth;
    String s2 = "";
    final Vector<String> list = new Vector<String>();
    for (int i = 0; i < s.length(); ++i) {
      s2 = new StringBuffer(String.valueOf(s2)).append(s.substring(i, i + 1)).toString();
      if (s.charAt(i) == '\n' || Game.font.stringWidth(s2) >= defaultMaxWidth) {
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
      g.drawString(this.skillNames[i], 120 - (this.skillCount >> 1), n + (g.getFont().getHeight() + 1) * i, 20);
    }
  }

  private void enterInfoMode() {

    //切换到任务界面
    this.pageIndex = 3;
    this.state = 4;
    this.buildInfoText();

    //发送通知
    Game.getCurrent().sendEvent(19, (byte)2);
  }

  public static void loadInfoImages() {
    ActorManager.loadResource(47);
  }

  /** 绘制任务界面
   * */
  private void drawInfoScreen(final Graphics g) {
    g.drawImage((Image)ActorManager.loadResource(47), 0, 0, 20);
    GfxUtil.drawOutlinedText(g, "任务", 120, 3, 17, 0, 16777215);
    this.drawWrappedText(g, g.getFont().getHeight() + 5);
  }
}
