/*
 * Holds one combatant's stats and the formulas that derive them. initStats sets the caps and
 * per-level scales from level and hero id, and recalcMaxes multiplies each scale by level plus
 * equipment and temporary bonuses. The damage methods compare those products between two
 * instances. Items and spells overwrite the temporary bonuses, which take effect on the next
 * recalcMaxes. EXP_TABLE maps experience to level and back.
 */
package unnamed;

import java.util.Vector;

public final class PlayerStats {

    // [人物 player]
    public int hp; // 血量 health
    public int mp; // 气力 energy
    public int hpCap; // 额血量 total health
    public int mpCap; // 额气力 total energy

    public int attackScale; // 攻击系数 attack factor

    public int defenseScale; // 防御系数 defense factor
    public int magicScale; // 魔力系数

    public int gaugeMax;
    /**
     * Derived by recalcMaxes; changes to equipment or bonuses do not reach it until that runs
     * again.
     */
    public int attack; // 额攻击 nominal attack
    public int defense; // 额防御 nominal defense
    public int magic; // 额魔力 nominal magic power
    public int gauge;

    public int defenseBonus; // 防御加成 defense bonus
    public int attackBonus; // 攻击加成 attack bonus
    public int magicBonus; // 魔力加成 magic bonus

    public Equipment[] equipment; // 武装

    public Vector buffs;

    public Vector debuffs;

    public int heroId;
    public int level; // 人物等级

    public int experience;
    public int gold;

    public boolean dead;
    public boolean silenced;
    public boolean guarding;
    public boolean charging;

    public PlayerStats() {
        this.buffs = new Vector();
        this.debuffs = new Vector();
        this.equipment = new Equipment[4];
    }

    public final void commitStats() {
        // Call after initStats, which sets the caps but leaves hp and mp unchanged.
        this.hp = this.hpCap;
        this.mp = this.mpCap;
    }

    public final void initStats(int level, int id) {
        int baseHp = 0;
        if (id == 0)
            baseHp = 80;
        else if (id == 1)
            baseHp = 80;
        else if (id == 2)
            baseHp = 50;
        this.level = level;
        // Integer maths: hero 0 at level 10 gets 80 + 70 + 14 + 20 = 184 hp and 20 + 50 - 20 = 50
        // mp. Ids other than 0, 1 and 2 start from a base of 0 with no adjustment.
        this.hpCap = baseHp + 14 * level / 2 + 14;
        this.mpCap = 20 + level * 5;
        if (id == 0) {
            this.hpCap += 20;
            this.mpCap -= 20;
        } else if (id == 1) {
            this.hpCap -= 19;
            this.mpCap += 18;
        }
        // Scales rise by one every ten levels, so level 10 gives 11, 7 and 9.
        this.attackScale = 10 + level / 10;
        this.defenseScale = 6 + level / 10;
        this.magicScale = 8 + level / 10;
        this.gaugeMax = 19;
        this.recalcMaxes();
    }

    public final void recalcMaxes() {
        // Scale 11 with level 10 and a +5 attack item gives 11 * 15 = 165.
        this.attack = this.attackScale * this.getAttack();
        this.defense = this.defenseScale * this.getDefense();
        this.magic = this.magicScale * this.getMagic();
        this.gauge = this.gaugeMax;
    }

    public final int getAttack() {
        int stat = this.level;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] == null)
                continue;
            stat += equipment[i].attackBonus;
        }
        // A zero total is raised to 1 so the product is never zero; negative totals pass through
        // unchanged.
        if ((stat += this.attackBonus) == 0)
            stat = 1;
        return stat;
    }

    public final int getDefense() {
        int stat = this.level;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] == null)
                continue;
            stat += equipment[i].defenseBonus;
        }
        if ((stat += this.defenseBonus) == 0)
            stat = 1;
        return stat;
    }

    public final int getMagic() {
        int stat = this.level;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] == null)
                continue;
            stat += equipment[i].magicBonus;
        }
        if ((stat += this.magicBonus) == 0)
            stat = 1;
        return stat;
    }

    /**
     * Computes physical damage from {@code enemy}'s attack and this defense.
     */
    public final int physicalDamage(PlayerStats enemy) {
        // Attack minus this defense, cut to 90 percent: 165 against 70 gives 85, then the result
        // of randomInt(-9, 9) is added. Non-positive results are replaced by randomInt(1, 9)
        // before doubling, and guarding halves the final figure.
        int deduction = (enemy.attack - this.defense) * 90 / 100;
        int damage = deduction + GfxUtil.randomInt(-9, 9);
        if (damage <= 0) {
            damage = GfxUtil.randomInt(1, 9);
        }
        int totalDmg = damage * 2;
        if (this.guarding) {
            totalDmg /= 2;
        }
        return totalDmg;
    }

    /**
     * 魔法/技能伤害
     *
     * @param enemy target
     * @param spell selected action
     * @return value of damage
     */
    public final int skillDamage(PlayerStats enemy, Spell spell) {
        // Only half of this side's magic is subtracted: 90 against 40 gives (90 - 20) * 90 / 100 =
        // 63, plus reserved and basePower. A powerFactor of 0 counts as 1, the shift halves after
        // the random spread, and charging doubles the result.
        int deduction = (enemy.magic - this.magic / 2) * 90 / 100;
        int damage = deduction + spell.reserved + spell.basePower;
        damage *= (spell.powerFactor == 0) ? 1 : spell.powerFactor;
        damage += GfxUtil.randomInt(-9, 9);
        if (damage <= 0) {
            damage = GfxUtil.randomInt(1, 9);
        }
        damage >>= 1;
        if (this.charging) {
            damage *= 2;
        }
        return damage;
    }

    /**
     * Applies the item's restore and bonus values.
     */
    public final void applyEquipment(Item equip) {
        // Negative restore values count as 0, and both results stop at their caps.
        this.addHp(clampNonNegative(equip.hpRestore));
        this.addMp(clampNonNegative(equip.mpRestore));
        // Bonuses are replaced, not added, so a new item drops the previous one's boosts;
        // recalcMaxes must run for them to reach attack, defense and magic.
        this.attackBonus = equip.attackBoost;
        this.defenseBonus = equip.defenseBoost;
        this.magicBonus = equip.magicBoost;
    }

    /**
     * 行动后应用的技能效果
     */
    public final void applyAction(Spell action) {
        // Heals only when healAmount is positive; healPercent then adds a share of the cap, for
        // example 10 percent of 200 adds 20.
        if (action.healAmount > 0) {
            int bonus = this.hpCap * action.healPercent / 100;
            this.hp += action.healAmount + bonus;
            if (this.hp > this.hpCap) {
                this.hp = this.hpCap;
            }
        }
        // Spell index 19 then sets hp to a fifth of the cap, overriding any heal above.
        if (action.index == 19) {
            this.hp = this.hpCap / 5;
        }
        // Replaced, not added, even when the spell gives 0.
        this.attackBonus = action.attackBoost;
    }

    private static int clampNonNegative(int hpRestore) {
        if (hpRestore < 0) {
            return 0;
        }
        return hpRestore;
    }

    private void addHp(int hpRestore) {
        this.hp += hpRestore;
        if (this.hp > this.hpCap) {
            this.hp = this.hpCap;
        }
    }

    private void addMp(int mpRestore) {
        this.mp += mpRestore;
        if (this.mp > this.mpCap) {
            this.mp = this.mpCap;
        }
    }

    /**
     * Entry i is the experience needed to reach level i + 1; the table has 41 entries.
     */
    public static final int[] EXP_TABLE = {
        0, 90, 300, 650, 1140, 1770, 2540, 3450, 4500, 5690,
        7020, 8490, 10100, 11850, 13740, 15770, 17940, 20250, 22700, 25290,               // 10
        28020, 30890, 33900, 37030, 40340, 43770, 47340, 51030, 54880, 58890,             // 20
        63020, 67270, 71680, 76230, 80920, 85750, 90740, 95850, 101010, 112010,           // 30
        112010                                                                            // 40
    };

    /**
     * 根据经验值判断等级
     */
    public static int levelForExp(int exp) {
        // Returns the index of the first entry above exp, capped at 40: exp 300 passes 0, 90 and
        // 300 and stops at 650, giving level 3.
        int i = 0;
        while (i < EXP_TABLE.length - 1) {
            if (EXP_TABLE[i] > exp) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * 根据等级计算经验
     */
    public static int expForLevel(int level) {
        // Inverse of levelForExp: expForLevel(3) is EXP_TABLE[2] = 300. Levels up to 41 stay
        // inside the table, and 0 or less gives 0.
        int limit = level - 1;
        if (limit < 0) {
            return 0;
        }
        return EXP_TABLE[limit];
    }

    /**
     * attack, defense and magic keep their old values until recalcMaxes runs.
     */
    public final void clearBonuses() {
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.magicBonus = 0;
    }
}
