/*
 * Describes one spell by its index 0–36, and the constructor's switch fills its image, target
 * kind, level, cost, actionType and either power or heal values. The static helpers build each of
 * the 37 spells to search them, skip the exempt indexes 34 and 35, and select spells by level and
 * target class.
 */
package unnamed;

import java.util.Vector;

public final class Spell extends GameItem
{
  public int requiredLevel;
  public int manaCost;
  public int powerFactor;
  public int healAmount;
  public int basePower;
  public int healPercent;
  public int attackBoost;
  public int reserved;
  public int targetKind;
  public int actionType;
  public static final int[] exemptIndexes = { 34, 35 };

  // 每个法术对应的编号，-1 表示无
  public static final int[] linkedIds = { 59, 59, 66, 66, 57, 57, 64, 64, 
	      67, 67, 68, 63, 65, 66, 58, 58, 
	      58, 58, 58, -1, 60, -1, 61, -1, 
	      69, -1, -1, -1, -1, -1, -1, -1, 
	      -1, -1, -1, -1, -1 };

  public Spell(int itemIdx)
  {
    // Presetting -1 keeps indexes 21 and 26, which set nothing, and any index outside 0–36 at -1.
    // That makes the level test in listAvailable reject them.
    this.requiredLevel = -1;

    this.status = 0;
    configure(itemIdx);
  }

  public final String getLabel() {
    // Appends the mana cost in parentheses, e.g. a cost of 10 gives the name followed by
    // "(消耗魔法值:10)".
    return new StringBuffer(String.valueOf(NAMES[this.index])).append("(消耗魔法值:").append(this.manaCost).append(")").toString();
  }

  private void configure(int itemIdx)
  {
    this.index = itemIdx;
    switch (this.index)
    {
    // For indexes 0–19, actionType is index + 2. Indexes 20, 22, 23, 24 and 25 map to 22–26, and
    // 27–36 map to themselves. Indexes 21 and 26 keep actionType 0.
    case 0:
      setExtendedStats(54, 2, 2, 5, 10, 2);
      this.actionType = 2;
      break;
    case 1:
      setExtendedStats(55, 4, 9, 15, 10, 2);
      this.actionType = 3;
      break;
    case 2:
      setExtendedStats(54, 2, 16, 20, 20, 5);
      this.actionType = 4;
      break;
    case 3:
      setExtendedStats(55, 4, 27, 35, 20, 4);
      this.actionType = 5;
      break;
    case 4:
      setExtendedStats(56, 2, 4, 5, 10, 2);
      this.actionType = 6;
      break;
    case 5:
      setExtendedStats(57, 4, 4, 15, 32, 2);
      this.actionType = 7;
      break;
    case 6:
      setExtendedStats(56, 2, 17, 20, 20, 2);
      this.actionType = 8;
      break;
    case 7:
      setExtendedStats(57, 4, 29, 29, 20, 5);
      this.actionType = 9;
      break;
    case 8:
      setExtendedStats(58, 2, 5, 5, 10, 4);
      this.actionType = 10;
      break;
    case 9:
      setExtendedStats(59, 4, 5, 15, 10, 2);
      this.actionType = 11;
      break;
    case 10:
      setExtendedStats(58, 2, 18, 20, 20, 5);
      this.actionType = 12;
      break;
    case 11:
      setExtendedStats(58, 4, 32, 35, 20, 4);
      this.actionType = 13;
      break;
    case 12:
      setBasicStats(88, 2, -1, 50, 30, 8);
      this.actionType = 14;
      break;
    case 13:
      setBasicStats(90, 2, -1, 60, 30, 9);
      this.actionType = 15;
      break;
    case 14:
      setRangeStats(60, 1, 3, 5, 15, 20);
      this.actionType = 16;
      break;
    case 15:
      setRangeStats(60, 1, 13, 20, 30, 30);
      this.actionType = 17;
      break;
    case 16:
      setRangeStats(61, 3, 20, 15, 15, 20);
      this.actionType = 18;
      break;
    case 17:
      setRangeStats(61, 3, 26, 25, 100, 30);
      this.actionType = 19;
      break;
    case 18:
      setRangeStats(60, 1, 34, 30, 100, 40);
      this.actionType = 20;
      break;
    case 19:
      setRangeStats(64, 1, 10, 50, -1, 20);
      this.actionType = 21;
      break;
    case 20:
      this.imageId = 62;
      this.targetKind = 1;
      this.requiredLevel = 9;
      this.manaCost = 10;

      this.attackBoost = 7;
      this.actionType = 22;
      break;
    case 21:
      break;
    case 22:
      this.imageId = 67;
      this.targetKind = 1;
      this.requiredLevel = 9;
      this.manaCost = 15;

      this.attackBoost = 7;
      this.actionType = 23;
      break;
    case 23:
      setExtendedStats(65, 2, 3, 5, 15, 2);
      this.actionType = 24;
      break;
    case 24:
      setExtendedStats(86, 4, 7, 15, 15, 5);
      this.actionType = 25;
      break;
    case 25:
      this.imageId = 67;
      this.targetKind = 0;
      this.requiredLevel = 9;
      this.manaCost = 15;
      this.powerFactor = 0;
      this.actionType = 26;
      break;
    case 26:
      break;
    case 27:
      setExtendedStats(56, 2, 13, 15, 20, 4);
      this.actionType = 27;
      break;
    case 28:
      setExtendedStats(54, 2, 16, 15, 21, 4);
      this.actionType = 28;
      break;
    case 29:
      this.imageId = 60;
      this.targetKind = 0;
      this.requiredLevel = 14;
      this.manaCost = 30;
      this.healAmount = 20;
      this.healPercent = 20;
      this.actionType = 29;
      break;
    case 30:
      setExtendedStats(65, 2, 20, 36, 40, 4);
      this.actionType = 30;
      break;
    case 31:
      setExtendedStats(59, 2, 22, 35, 35, 6);
      this.actionType = 31;
      break;
    case 32:
      setExtendedStats(65, 2, 25, 20, 35, 7);
      this.actionType = 32;
      break;
    case 33:
      setExtendedStats(65, 4, 25, 35, 80, 6);
      this.actionType = 33;
      break;
    case 34:
      setExtendedStats(66, 2, 30, 40, 60, 8);
      this.actionType = 34;
      break;
    case 35:
      setExtendedStats(66, 4, 34, 50, 60, 7);
      this.actionType = 35;
      break;
    case 36:
      setExtendedStats(65, 2, -1, 60, 80, 10);
      this.actionType = 36;
    }
  }
  private void setBasicStats(int imageId, int targetKind, int requiredLevel, int manaCost, int powerFactor, int basePower) { this.imageId = imageId;
    this.targetKind = targetKind;
    this.requiredLevel = requiredLevel;
    this.manaCost = manaCost;
    this.powerFactor = powerFactor;
    this.basePower = basePower; }

  private void setExtendedStats(int imageId, int targetKind, int requiredLevel, int manaCost, int powerFactor, int basePower)
  {
    this.imageId = imageId;
    this.targetKind = targetKind;
    this.requiredLevel = requiredLevel;
    this.manaCost = manaCost;
    this.powerFactor = powerFactor;
    this.basePower = basePower; }

  /**
   * Sets healAmount and healPercent where the other two setters set powerFactor and basePower.
   * Only indexes 14–19 use it, matching isHealingItem.
   */
  private void setRangeStats(int imageId, int targetKind, int requiredLevel, int manaCost, int healAmount, int healPercent) {
    this.imageId = imageId;
    this.targetKind = targetKind;
    this.requiredLevel = requiredLevel;
    this.manaCost = manaCost;
    this.healAmount = healAmount;
    this.healPercent = healPercent;
  }

  public final int getActionType()
  {
    return this.actionType;
  }

  public static boolean isExempt(int itemIdx)
  {
    for (int i = 0; i < exemptIndexes.length; i++) {
      if (itemIdx == exemptIndexes[i]) {
        return true;
      }
    }
    return false;
  }

  // 没有任何非豁免法术对应该编号时返回 true
  public static boolean isUnlinked(int itemIdx)
  {
    // Example: 59 sits at non-exempt indexes 0 and 1, so isUnlinked(59) is false, while 62 is
    // absent and gives true. isUnlinked(-1) is false because index 19 holds -1.
    for (int i = 0; i < linkedIds.length; i++) {
      if ((itemIdx == linkedIds[i]) && (!isExempt(i)))
      {
        return false;
      }
    }
    return true;
  }

  public static int findSpellIndex(int actionType)
  {
    // Creates each item id 0–36 through GameItem.create and returns the first whose actionType
    // matches, or -1.
    for (int i = 0; i < 37; i++) {
      if (GameItem.create(i).getActionType() == actionType) {
        return i;
      }
    }
    return -1;
  }

  public static Vector listAvailable(int level, int targetType)
  {
    Vector spellList = new Vector();
    Spell item = null;

    for (int i = 0; i < 37; i++) {
      item = new Spell(i);

      if (targetType == 1) {
        // Indexes 12 and 13 have requiredLevel -1, so the general test below rejects them. They
        // are added only here, for targetType 1 when global flag 12 or 13 is 1, and so never
        // twice.
        if ((item.index == 12) && (Game.getInstance().globalFlags.flags[12] == 1) && (!isExempt(item.index)))
        {
          spellList.addElement(item);
        } else if ((item.index == 13) && (Game.getInstance().globalFlags.flags[13] == 1) && (!isExempt(item.index))) {
          spellList.addElement(item);
        }
      }
      // Spells needing level 9 or less always pass, and higher ones need level ≥ requiredLevel. At
      // level 5, spell 4 (level 4) passes but spell 29 (level 14) does not. The spell's
      // targetClass must also equal targetType or be 2.
      if ((item.requiredLevel != -1) && ((item.requiredLevel <= 9) || (level >= item.requiredLevel)) && ((targetType == item.targetClass()) || (item.targetClass() == 2)) && (!isExempt(item.index)))
      {
        spellList.addElement(item);
      }
    }
    return spellList;
  }

  private int targetClass()
  {
    // The result depends only on the index: 0–22 give 1 and 23 and above give 0, whatever
    // targetKind holds.
    if (this.index == 19) {
      return 1;
    }
    if (this.index <= 22) {
      return 1;
    }

    return 0;
  }

  public final boolean isHealingItem()
  {
    if ((this.index >= 14) && (this.index <= 19))
    {
      return true;
    }
    return false;
  }
}
