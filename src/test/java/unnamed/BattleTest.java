package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /** Every draw of the game's dice comes out 0, so a battle plays the same each time. */
    static final class ZeroRandom extends Random {
        public int nextInt() {
            return 0;
        }
    }

    /** Walks one step with the encounter counter full: the layer's first enemy appears. */
    private static void encounter() throws Exception {
        Game.set("stepCounter", (byte) 60);
        Game.press(Game.DOWN);
        assertEquals(2, Game.state("screenState"));
        assertEquals(1, Game.state("enemyId"));
        assertEquals(1, Game.state("enemySlot"));
    }

    @Test
    public void a_battleCommandsAndVictory() throws Exception {
        Game.start();
        Game.toChapterOne();
        Game.set("random", new ZeroRandom());
        encounter();
        short[] stats = Game.stats();

        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);                    // 逃跑: refused in chapter 1
        assertEquals(3, Game.state("panelCursor"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.state("screenState"));

        Game.press(Game.LEFT);                    // 物品: a herb on the wounded hero
        assertEquals(2, Game.state("panelCursor"));
        Game.press(Game.FIRE);
        stats[2] = 100;
        Game.press(Game.FIRE);
        assertEquals(3, Game.state("panelMode"));
        Game.press(Game.FIRE);
        assertEquals(110, stats[2]);
        assertEquals(0, Game.items()[20]);
        assertEquals(1, Game.state("activeHero"));

        Game.press(Game.UP);                      // 攻击 by the second hero, then the enemy's turn
        Game.press(Game.FIRE);
        assertEquals(0, Game.state("activeHero"));
        assertEquals(0, Game.state("panelMode"));

        Game.press(Game.RIGHT);                   // 法术 with too little SP: 法力不足
        Game.press(Game.FIRE);
        assertEquals(1, Game.state("panelMode"));
        stats[4] = 0;
        Game.press(Game.FIRE);
        assertTrue(Game.flag("manaLow"));
        Game.press(Game.FIRE);
        assertFalse(Game.flag("manaLow"));

        stats[4] = 120;                           // the spell again, now against a dying enemy
        stats[22] = 1;
        stats[29] = 0;
        stats[30] = 250;
        Game.press(Game.FIRE);
        assertEquals(4, Game.state("panelMode"));
        assertEquals(0, Game.state("resultKind"));
        assertEquals(11, stats[0]);               // 20 EXP more than 250 is a level, which refills SP
        assertEquals(stats[3], stats[4]);
        assertEquals(1, Game.items()[20]);        // and the enemy dropped a herb
        assertEquals(Arrays.asList("获得20点经验值", "龙升级", "微金升级", "获得草药"),
                Arrays.asList((String[]) Game.get("resultLines")).subList(0, Game.state("resultCount")));
        Game.press(Game.FIRE);
        assertEquals(1, Game.state("screenState"));
    }

    @Test
    public void b_fleeIsRefusedOnlyAgainstSlotThreeAfterChapterOne() throws Exception {
        encounter();
        Game.set("chapter", (byte) 2);
        Game.set("enemySlot", (byte) 3);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, Game.state("screenState"));
        Game.set("enemySlot", (byte) 1);
        Game.await(() -> Game.state("charSlot") == 1);   // once a frame has shown it
        Game.press(Game.FIRE);                    // an enemy in slot 1 lets the party go
        assertEquals(1, Game.state("screenState"));
        assertEquals(2, Game.state("resultKind"));
        Game.set("chapter", (byte) 1);
    }

    @Test
    public void c_defeatReturnsToTheMainMenu() throws Exception {
        encounter();
        Game.stats()[2] = 1;
        Game.stats()[20] = 30;                    // an enemy this strong never misses
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(Game.flag("defeated"));
        assertEquals(1, Game.state("resultKind"));
        Game.press(Game.FIRE);
        assertEquals(11, Game.state("screenState"));
        assertFalse(Game.flag("defeated"));
    }
}
