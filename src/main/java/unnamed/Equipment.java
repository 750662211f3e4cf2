/*
 * Builds an equipment item from its index. The constructor looks the index up in a fixed table of
 * stat sets, stores image id, tier, attack, defense, magic and price, and sets kind, then derives
 * category from the index alone. getLabel turns the positive bonuses into a display line after the
 * item name from NAMES. Indices missing from the table keep the field defaults and kind 0, but
 * their category still follows the index ranges.
 */
package unnamed;

public final class Equipment extends GameItem {

    public int tier;
    public int attackBonus; // 攻击值
    public int defenseBonus; // 防御值
    public int magicBonus; // 魔力值
    public int price; // 价格
    /**
     * Stays -1 for indices below 37; see updateCategory.
     */
    public int category = -1;
    /**
     * Set per index in configure, independently of category: index 58, for example, gets kind 3
     * but category 2.
     */
    public int kind;

    public Equipment(int index) {
        status = 1;
        configure(index);
    }

    // Sets the stats and kind of the item by its index
    private void configure(int index) {
        this.index = index;
        // Arguments to setStats are, in order, image id, tier, attack, defense, level, price and
        // magic. Case 44, for instance, gives image 80, tier 2, attack 5, defense 0, level 10,
        // price 1300 and magic 4.
        switch (this.index) {
        case 37:
            setStats(80, 2, 2, 0, 1, 30, 0);
            kind = 2;
            break;
        case 38:
            setStats(80, 2, 3, 0, 5, 200, 0);
            kind = 2;
            break;
        case 39:
            setStats(84, 2, 0, 1, 1, 220, 0);
            kind = 1;
            break;
        case 40:
            setStats(85, 2, 0, 2, 5, 320, 0);
            kind = 1;
            break;
        case 41:
            setStats(81, 3, 0, 0, 1, 210, 0);
            kind = 3;
            break;
        case 42:
            setStats(81, 3, 0, 1, 6, 300, 0);
            kind = 3;
            break;
        case 43:
            setStats(80, 2, 5, 0, 8, 800, 0);
            kind = 2;
            break;
        case 44:
            setStats(80, 2, 5, 0, 10, 1300, 4);
            kind = 2;
            break;
        case 45:
            setStats(80, 3, 6, 0, 12, 1200, 0);
            kind = 2;
            break;
        case 46:
            setStats(83, 2, 0, 3, 10, 1200, 0);
            kind = 1;
            break;
        case 47:
            setStats(83, 3, 0, 4, 12, 1400, 0);
            kind = 1;
            break;
        case 48:
            setStats(83, 3, 0, 5, 12, 1400, 0);
            kind = 1;
            break;
        case 49:
            setStats(81, 3, 0, 2, 12, 900, 0);
            kind = 3;
            break;
        case 50:
            setStats(81, 3, 0, 2, 13, 1300, 0);
            kind = 3;
            break;
        case 51:
            setStats(80, 4, 8, 0, 16, 1800, 0);
            kind = 2;
            break;
        case 52:
            setStats(80, 4, 8, 0, 18, 1800, 0);
            kind = 2;
            break;
        case 53:
            setStats(80, 4, 8, 0, 20, 1800, 0);
            kind = 2;
            break;
        case 54:
            setStats(99, 4, 10, 0, 23, 1800, 0);
            kind = 2;
            break;
        case 55:
            setStats(99, 4, 11, 0, 26, 2200, 0);
            kind = 2;
            break;
        case 56:
            setStats(102, 4, 0, 7, 23, 2100, 4);
            kind = 1;
            break;
        case 57:
            setStats(100, 4, 0, 7, 25, 2100, 4);
            kind = 1;
            break;
        case 58:
            setStats(102, 4, 0, 7, 23, 2100, 4);
            kind = 3;
            break;
        case 59:
            setStats(102, 4, 0, 7, 25, 2100, 0);
            kind = 3;
            break;
        case 60:
            setStats(82, 4, 0, 5, 25, 2000, 0);
            kind = 0;
            break;
        case 61:
            setStats(82, 4, 0, 5, 27, 2400, 4);
            kind = 0;
            break;
        case 62:
            setStats(99, 5, 13, 0, 30, 2900, 0);
            kind = 2;
            break;
        case 63:
            setStats(99, 5, 13, 0, 32, 2900, 2);
            kind = 2;
            break;
        case 64:
            // A price of -1, here and at index 89, is stored unchanged and getPrice returns it as
            // is.
            setStats(99, 6, 15, 0, 40, -1, 0);
            kind = 2;
            break;
        case 65:
            setStats(102, 5, 0, 8, 32, 3000, 1);
            kind = 1;
            break;
        case 66:
            setStats(102, 5, 4, 8, 33, 3000, 0);
            kind = 1;
            break;
        case 67:
            setStats(100, 5, 0, 0, 33, 2900, 0);
            kind = 3;
            break;
        case 68:
            setStats(100, 5, 0, 0, 33, 2900, 0);
            kind = 3;
            break;
        case 69:
            setStats(101, 6, 0, 6, 34, 2800, 7);
            kind = 0;
            break;
        case 70:
            setStats(101, 5, 0, 6, 34, 2800, 7);
            kind = 0;
            break;
        case 71:
            setStats(79, 2, 2, 6, 5, 220, 3);
            kind = 2;
            break;
        case 72:
            setStats(79, 2, 0, 6, 8, 820, 4);
            kind = 2;
            break;
        case 73:
            setStats(79, 2, 0, 2, 10, 1420, 4);
            kind = 2;
            break;
        case 74:
            setStats(79, 3, 0, 0, 12, 1460, 5);
            kind = 2;
            break;
        case 75:
            setStats(78, 2, 0, 2, 10, 1420, 2);
            kind = 1;
            break;
        case 76:
            setStats(78, 3, 0, 3, 10, 1420, 2);
            kind = 1;
            break;
        case 77:
            setStats(78, 3, 0, 3, 12, 1420, 0);
            kind = 1;
            break;
        case 78:
            setStats(81, 3, 0, 2, 12, 920, 0);
            kind = 3;
            break;
        case 79:
            setStats(81, 3, 0, 0, 13, 1320, 1);
            kind = 3;
            break;
        case 80:
            setStats(79, 4, 0, 0, 16, 1900, 6);
            kind = 2;
            break;
        case 81:
            setStats(79, 4, 0, 0, 18, 1900, 6);
            kind = 2;
            break;
        case 82:
            setStats(79, 4, 0, 0, 20, 1900, 6);
            kind = 2;
            break;
        case 83:
            setStats(98, 4, 0, 0, 23, 1900, 7);
            kind = 2;
            break;
        case 84:
            setStats(98, 4, 0, 0, 26, 2300, 8);
            kind = 2;
            break;
        case 85:
            setStats(97, 4, 0, 7, 23, 2180, 2);
            kind = 1;
            break;
        case 86:
            setStats(97, 4, 0, 9, 25, 2180, 0);
            kind = 1;
            break;
        case 87:
            setStats(98, 5, 0, 0, 30, 2980, 10);
            kind = 2;
            break;
        case 88:
            setStats(98, 5, 0, 0, 30, 2980, 11);
            kind = 2;
            break;
        case 89:
            setStats(98, 6, 0, 0, 40, -1, 0x10);
            kind = 2;
            break;
        case 90:
            setStats(97, 5, 0, 8, 32, 3000, 1);
            kind = 1;
            break;
        case 91:
            setStats(97, 5, 0, 8, 33, 3000, 0);
            kind = 1;
            break;
        case 92:
            setStats(79, 6, 1, 0, 1, 30, 2);
            kind = 0;
            break;
        case 122:
            setStats(101, 6, 0, 6, 34, 2890, 3);
            kind = 2;
            break;
        // Unknown indices leave every stat at its default but still pass through updateCategory.
        default:
            break;
        }
        // Runs after the switch because it reads the index stored above; the category does not
        // depend on the stats.
        updateCategory();
    }

    // level is not stored
    private void setStats(int imageId, int tier, int attackBonus, int defenseBonus, int level, int price, int magicBonus) {
        this.imageId = imageId;
        this.tier = tier;
        this.attackBonus = attackBonus;
        this.defenseBonus = defenseBonus;
        this.price = price;
        this.magicBonus = magicBonus;
    }

    /**
     * Category 2 is an explicit list of eleven indices. The rest of 37 to 70 get 0, and 71 upward,
     * including 92 and 122, get 1. Below 37 the field keeps -1.
     */
    private void updateCategory() {
        if (this.index == 39 || this.index == 40 || this.index == 41 || this.index == 42
                || this.index == 58 || this.index == 59 || this.index == 60 || this.index == 61
                || this.index == 67 || this.index == 68 || this.index == 70) {
            this.category = 2;
        } else if (this.index >= 37 && this.index <= 70) {
            this.category = 0;
        } else if (this.index >= 71) {
            this.category = 1;
        }
    }

    /**
     * Returns the price.
     */
    public final int getPrice() {
        return this.price;
    }

    /**
     * Returns {@link #tier}.
     */
    public final int getTier() {
        return this.tier;
    }

    /**
     * Returns the item name followed by its bonuses.
     */
    public final String getLabel() {
        String nameA, nameD, nameM;
        // Each phrase is built only for a positive bonus, so zero or negative bonuses add nothing
        // to the label.
        nameA = (this.attackBonus > 0) ? new StringBuffer().append("增加攻击").append(this.attackBonus).toString() : null;
        nameD = (this.defenseBonus > 0) ? new StringBuffer().append("增加防御").append(this.defenseBonus).toString() : null;
        nameM = (this.magicBonus > 0) ? new StringBuffer().append("增加魔力").append(this.magicBonus).toString() : null;
        // Indexes NAMES directly, so an index outside that array throws.
        String nameFinal = NAMES[this.index];
        // Phrases follow the name in the fixed order attack, defense, magic, each after a space.
        // Index 44 gives NAMES[44] followed by " 增加攻击5 增加魔力4".
        if (nameA != null)
            nameFinal = new StringBuffer().append(nameFinal).append(" ").append(nameA).toString();
        if (nameD != null)
            nameFinal = new StringBuffer().append(nameFinal).append(" ").append(nameD).toString();
        if (nameM != null)
            nameFinal = new StringBuffer().append(nameFinal).append(" ").append(nameM).toString();
        return nameFinal;
    }
}
