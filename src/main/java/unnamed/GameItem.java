/*
 * Base for Spell, Equipment and Item objects, each identified by an index into one shared name
 * table. The index selects the display name and the healing category, and create uses it to choose
 * which subclass to build. status holds a three-way state read by isIdle, isActive and
 * isCompleted. draw renders the resource that imageId names through ActorManager.loadResource.
 * Price, label, tier and action type default here to 0, the name, 0 and -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameItem {
    /**
     * 0 is idle, 1 is active and 2 is completed, as the checks below read it; any other value
     * matches none of them.
     */
    public int status;
    public int imageId;
    /**
     * Index into NAMES; it also decides isHealingItem and which subclass create builds.
     */
    public int index;
    /**
     * Indexed by item id from 0 to 123; the trailing comments give each row's id range.
     */
    public static final String[] NAMES =
            {
                    "火炎", "爆炎", "烈焰地狱",           // 0-2
                    "伊夫利特", "冰刺", "冰天雪地", "极度寒冷",  // 3-6
                    "冰河世纪", "乱石", "飞岩", "陨星冲击",     // 7-10
                    "百万溶岩", "净化光束", "水晶之力", "治疗",  // 11-14
                    "治愈", "全体治疗", "全体治愈", "痊愈", "复活",  // 15-19
                    "战神加护", "疾风", "智慧", "重击", "结界之刃",  // 20-24
                    "防御盾", "先制攻击", "冰刃", "爆裂剑", "水晶庇护",  // 25-29
                    "二连击", "激流葬", "舍命一击", "闪电出击", "三连击",  // 30-34
                    "黑暗领域", "八刀一闪", "长剑", "大刀", "革衣",  // 35-39
                    "皮铠", "长靴", "皮靴", "战士之剑", "水晶剑",  // 40-44
                    "狂战士剑", "轻装铠 ", "锁甲", "狂战护甲", "战士之靴",  // 45-49
                    "狂战士之靴", "炎魔剑", "冰冻之刃", "岩灵刀",  // 50-53
                    "龙牙之刃", "武神剑", "龙鳞铠甲", "武神铠甲",  // 54-57
                    "龙鳞战靴", "武神之靴", "龙鳞头盔", "武神头带", "战神剑",  // 58-62
                    "魔剑 克瑞姆", "创世铭剑", "神样铠甲",  // 63-65
                    "魔铠 绝杀", "魔靴 疾风", "神魂战靴",  // 66-68
                    "魔金头盔", "神灵发冠", "水晶杖", "光明之杖",  // 69-72
                    "圣杖", "智慧法杖", "光明披风", "丝袍",  // 73-76
                    "智慧长袍", "光明战靴", "智慧之靴",  // 77-79
                    "炎陵法杖", "冰晶之杖", "地灵法杖",  // 80-82
                    "龙麟法杖", "武神灵杖", "龙鳞披风",  // 83-85
                    "武神法袍", "神杖 永恒", "魔杖 幻空",  // 86-88
                    "创世铭杖", "神王披风", "魔袍 苍穹",  // 89-91
                    "魔冠 虚无", "次级治疗药", "次级魔法药",  // 92-94
                    "次级防御药水", "次级力量药水",  // 95-96
                    "次级魔力药水", "中级治疗药", "中级魔法药",  // 97-99
                    "中级防御药水", "中级力量药水", "中级魔力药水",  // 100-102
                    "强效治疗药", "强效魔法药", "强效防御药水",  // 103-105
                    "强效力量药水", "强效魔力药水", "特效治疗药",  // 106-108
                    "特效魔法药", "特效防御药水", "特效力量药水",  // 109-111
                    "特效魔力药水", "驱魔药水", "超级治疗药",  // 112-114
                    "超级魔法药", "超级防御药水", "超级力量药水",  // 115-117
                    "超级魔力药水", "力量宝石", "魔法宝石",  // 118-120
                    "合成圣石", "手杖", "复活药水"  // 121-123
            };


    public int getPrice() {
        return 0;
    }

    public final String getName() {
        // An index outside 0 to 123 throws ArrayIndexOutOfBoundsException.
        return NAMES[index];
    }

    public String getLabel() {
        return NAMES[index];
    }

    public int getTier() {
        return 0;
    }

    public final void draw(Graphics graphics, int x, int y, int anchor) {
        // The loaded resource is cast to Image, so imageId must name an image resource.
        graphics.drawImage((Image) ActorManager.loadResource(this.imageId), x, y, anchor);
    }

    public int getActionType() {
        return -1;
    }

    public final boolean isCompleted() {
        return this.status == 2;
    }

    public final boolean isIdle() {
        return this.status == 0;
    }

    public final boolean isActive() {
        return this.status == 1;
    }

    /**
     * Both ranges are inclusive: 93, 118 and 19 qualify, while 119, 122 and 20 do not.
     */
    public boolean isHealingItem() {
        /*
           Pociones (93-118), poción de resurrección (123) y hechizos de curación (14-19)
         */
        if (this.index >= 93 && this.index <= 118 || this.index == 123) {
            return true;
        } else if (this.index >= 14 && this.index <= 19) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ids 0 to 6 become Spell, ids 37 to 92 and 122 become Equipment, and every other id, negative
     * or past 123 included, becomes Item. Example: 45 gives Equipment and 14 gives Item.
     */
    public static GameItem create(int itemId) {
        GameItem temp = null;
        if (itemId >= 0 && itemId <= 6) {
            temp = new Spell(itemId);
        } else if (itemId >= 37 && itemId <= 92 || itemId == 122) {
            temp = new Equipment(itemId);
        } else {
            temp = new Item(itemId);
        }

        return temp;
    }
}
