/*
 * Builds a consumable item from its numeric id. The constructor sets status 2, then configure's
 * switch fills in category, image, price, HP and MP restore amounts, three boost levels and an
 * action type from a fixed table. The overridden getters hand action type, price and category
 * (reported as tier) to GameItem callers. getLabel takes the base name from GameItem.NAMES and
 * adds one text suffix for each nonzero effect.
 */
package unnamed;

public final class Item extends GameItem {
   public int attackBoost;
   public int defenseBoost;
   public int magicBoost;
   public int actionType;
   public int hpRestore;
   public int mpRestore;
   /**
    * Set from setStats's third argument, the one named pwr; for example, id 105 costs 1600.
    */
   public int price;
   /**
    * Holds 0 to 5 in the table below and is what getTier returns.
    */
   public int category;

   public Item(int id) {
      // Every item gets status 2; configure then sets index and all the stats.
      this.status = 2;
      this.configure(id);
   }

   /**
    * An id with no case, such as 110, only sets index and leaves every stat and actionType at 0.
    * Each listed id gets its own actionType: 21, or one of 37 to 53.
    */
   private void configure(int id) {
      this.index = id;
      switch (id) {
         case 123: {
            // Id 123 stands apart from the 93–109 run: tier 2, price 200, no restore or boost, and
            // action type 21.
            this.setStats(2, 72, 200, 0, 0, 0, 0, 0, 0, 1);
            this.actionType = 21;
            break;
         }
         case 93: {
            this.setStats(2, 70, 10, 25, 0, 0, 0, 0, 0, 0);
            this.actionType = 37;
            break;
         }
         case 94: {
            this.setStats(2, 71, 16, 0, 20, 0, 0, 0, 0, 0);
            this.actionType = 38;
            break;
         }
         case 95: {
            this.setStats(2, 72, 100, 0, 0, 3, 0, 0, 0, 0);
            this.actionType = 39;
            break;
         }
         case 96: {
            this.setStats(2, 73, 100, 0, 0, 0, 3, 0, 0, 0);
            this.actionType = 40;
            break;
         }
         case 97: {
            this.setStats(2, 74, 100, 0, 0, 0, 0, 2, 0, 0);
            this.actionType = 41;
            break;
         }
         case 98: {
            this.setStats(3, 70, 60, 80, 0, 0, 0, 0, 0, 0);
            this.actionType = 42;
            break;
         }
         case 99: {
            this.setStats(3, 71, 80, 70, 0, 0, 0, 0, 0, 0);
            this.actionType = 43;
            break;
         }
         case 100: {
            this.setStats(3, 72, 400, 0, 0, 4, 0, 0, 0, 0);
            this.actionType = 44;
            break;
         }
         case 101: {
            this.setStats(3, 73, 400, 0, 0, 0, 4, 0, 0, 0);
            this.actionType = 45;
            break;
         }
         case 102: {
            this.setStats(3, 74, 400, 0, 0, 0, 0, 3, 0, 0);
            this.actionType = 46;
            break;
         }
         case 103: {
            // Id 103 has tier 0, price 0 and no effect, so its label is just the base name.
            this.setStats(0, 70, 0, 0, 0, 0, 0, 0, 0, 0);
            this.actionType = 47;
            break;
         }
         case 104: {
            this.setStats(4, 71, 220, 0, 130, 0, 0, 0, 0, 1);
            this.actionType = 48;
            break;
         }
         case 105: {
            this.setStats(4, 72, 1600, 0, 0, 5, 0, 0, 0, 1);
            this.actionType = 49;
            break;
         }
         case 106: {
            this.setStats(4, 73, 1600, 0, 0, 0, 5, 0, 0, 1);
            this.actionType = 50;
            break;
         }
         case 107: {
            this.setStats(4, 74, 1600, 0, 0, 0, 0, 4, 0, 1);
            this.actionType = 51;
            break;
         }
         case 108: {
            this.setStats(5, 91, 1000, 280, 0, 0, 0, 0, 0, 1);
            this.actionType = 52;
            break;
         }
         case 109: {
            this.setStats(5, 92, 800, 0, 200, 0, 0, 0, 0, 1);
            this.actionType = 53;
            break;
         }
      }
   }

   // The last two values are not stored.
   private void setStats(int cat, int img, int pwr, int hp, int mp, int defB, int atkB, int magB, int unusedValue, int unusedFlag) {
      // Arguments run category, image, price, HP, MP, then defense, attack and magic. Mixing up
      // the two boost slots would swap the effects of ids 95 and 96.
      this.category = cat;
      this.imageId = img;
      this.price = pwr;
      this.hpRestore = hp;
      this.mpRestore = mp;
      this.defenseBoost = defB;
      this.attackBoost = atkB;
      this.magicBoost = magB;
   }

   @Override
   public final int getActionType() {
      return this.actionType;
   }

   @Override
   public final int getPrice() {
      return this.price;
   }

   @Override
   public final int getTier() {
      return this.category;
   }

   /**
    * Suffixes always follow the order HP, MP, attack, defense, magic, and each is added only when
    * positive. For example, id 94 yields NAMES[94] plus " 恢复20魔法", and id 100 adds only the
    * defense-level text with 4.
    */
   public final String getLabel() {
      String name = GameItem.NAMES[this.index];
      if (this.hpRestore > 0) {
         name = new StringBuffer(String.valueOf(name)).append(" 恢复").append(this.hpRestore).append("生命").toString();
      }
      if (this.mpRestore > 0) {
         name = new StringBuffer(String.valueOf(name)).append(" 恢复").append(this.mpRestore).append("魔法").toString();
      }
      if (this.attackBoost > 0) {
         name = new StringBuffer(String.valueOf(name)).append(" 增加攻击").append(this.attackBoost).append("级").toString();
      }
      if (this.defenseBoost > 0) {
         name = new StringBuffer(String.valueOf(name)).append(" 增加防御").append(this.defenseBoost).append("级").toString();
      }
      if (this.magicBoost > 0) {
         name = new StringBuffer(String.valueOf(name)).append(" 增加魔力").append(this.magicBoost).append("级").toString();
      }
      return name;
   }
}
