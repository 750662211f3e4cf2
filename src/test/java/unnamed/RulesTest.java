package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on: experience and levels, damage, and who may wear what where. */
public class RulesTest extends Play {
    @Test
    public void levelsAndExperienceAgree() {
        for (int level = 1; level < 40; level++) {
            assertEquals(level, PlayerStats.levelForExp(PlayerStats.expForLevel(level)));
        }
        assertEquals(0, PlayerStats.expForLevel(0));
    }

    @Test
    public void magicScalesLikeAttackAndDamageHasAFloorThatGuardingHalves() {
        PlayerStats kaila = new PlayerStats();
        kaila.initStats(20, 0);
        assertEquals(12 * 20, kaila.attack);
        assertEquals(10 * 20, kaila.magic);
        PlayerStats weak = new PlayerStats();
        PlayerStats strong = new PlayerStats();
        weak.attack = 1;
        strong.defense = 500;
        for (int i = 0; i < 50; i++) {
            int damage = strong.physicalDamage(weak);
            assertTrue(damage >= 2 && damage <= 18);
        }
        strong.guarding = true;
        for (int i = 0; i < 50; i++) {
            int damage = strong.physicalDamage(weak);
            assertTrue(damage >= 1 && damage <= 9);
        }
    }

    @Test
    public void canEquipChecksTheWearerThenTheSlot() throws Exception {
        start();
        Method canEquip = GameCanvas.class.getDeclaredMethod("canEquip", int.class, int.class, Equipment.class);
        canEquip.setAccessible(true);
        for (int id = 37; id <= 92; id++) {
            Equipment e = (Equipment) GameItem.create(id);
            for (int side = 0; side < 2; side++) {
                for (int slot = 0; slot < 4; slot++) {
                    boolean wearer = e.category == 2 || e.category == side;
                    boolean ok = (Boolean) canEquip.invoke(game.world, side, slot, e);
                    assertEquals(wearer && e.kind == slot, ok);
                    if (!wearer) {
                        assertEquals("此人无法装备", worldField("errorText"));
                    } else if (!ok) {
                        assertEquals("不能装备在此位置", worldField("errorText"));
                    }
                }
            }
        }
    }

    @Test
    public void scriptComparesAndComputesByItsCodes() throws Exception {
        Method compare = ScriptRunner.class.getDeclaredMethod("compare", short.class, byte.class, short.class);
        Method arithmetic = ScriptRunner.class.getDeclaredMethod("applyArithmetic", int.class, byte.class, int.class);
        compare.setAccessible(true);
        arithmetic.setAccessible(true);
        byte[] ops = {-10, -11, -12, -13, -14, -15, 0};
        boolean[][] expected = {{true, false, false}, {false, true, false}, {false, false, true},
            {false, true, true}, {true, false, true}, {true, true, false}, {false, false, false}};
        short[][] pairs = {{5, 3}, {3, 5}, {4, 4}};
        for (int o = 0; o < ops.length; o++) {
            for (int p = 0; p < pairs.length; p++) {
                byte r = (Byte) compare.invoke(null, pairs[p][0], ops[o], pairs[p][1]);
                assertEquals(expected[o][p], r == 1);
            }
        }
        byte[] codes = {-18, -19, -20, -21, -22, 0};
        int[] results = {20, 14, 51, 5, 2, 17};
        for (int i = 0; i < codes.length; i++) {
            assertEquals((short) results[i], arithmetic.invoke(null, 17, codes[i], 3));
        }
        assertEquals((short) -32768, arithmetic.invoke(null, 32767, (byte) -18, 1));
    }

    @Test
    public void aCallSleepsUntilWokenThenDividesAndAndNeedsBothSides() throws Exception {
        start();
        ScriptRunner script = new ScriptRunner(game);
        script.load("/rules.s", true);
        script.tick();
        assertEquals(0, script.vars[1]);
        script.tick();
        script.tick();
        assertArrayEquals(new short[] {7, 5, 0}, script.vars);
    }
}
