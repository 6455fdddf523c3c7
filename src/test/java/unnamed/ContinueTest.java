/*
 * Checks Continue from the main menu after the chapter's autosave and after a save from the pause
 * menu, then the venetian wipe and a broken save record. The tests run in name order on one
 * running game, which only the first one starts, and each test starts from where the one before
 * left the hero. Later tests therefore rely on the saves and positions that earlier ones made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

    /**
     * LEFT_SOFT opens the pause menu on its first entry, and UP wraps round to its last entry,
     * 主菜单, which leads to the main menu.
     */
    private static void toMainMenuAndContinue() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(11, Game.state("screenState"));
        Game.press(Game.DOWN);                         // 继续 is there once a save exists
        assertEquals(1, Game.state("mainMenuIndex"));
        Game.press(Game.FIRE);
    }

    @Test
    public void a_continueAfterTheChapterAutosave() throws Exception {
        Game.start();
        Game.toChapterOne();
        // Experience is taken before the walk so it can be checked against the autosaved value.
        short exp = Game.stats()[30];
        Game.walk(Game.RIGHT, 2);
        toMainMenuAndContinue();
        Game.awaitMap();
        assertEquals(1, Game.state("chapter"));        // the chapter starts again, its script too
        // The two steps to the right were taken after the autosave, so the load puts the hero back
        // on the chapter's starting column.
        assertEquals(2, Game.state("heroX"));
        assertEquals(exp, Game.stats()[30]);
        // This pages the opening script that the continue started again.
        Game.press(Game.FIRE);
    }

    @Test
    public void b_continueAfterAManualSave() throws Exception {
        Game.walk(Game.RIGHT, 2);
        Game.walk(Game.DOWN, 1);
        short[] stats = Game.stats();
        // The values are set after the hero has moved, so only a save made from here can restore
        // them.
        stats[30] = 14745;                             // the experience cap
        stats[31] = 1234;
        stats[12] = 77;
        Game.items()[21] = 3;
        ((byte[]) Game.get("equipment"))[3] = 4;
        ((byte[]) Game.get("unlockedSkills"))[8] = 1;
        ((boolean[]) Game.get("flags"))[12] = true;
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                         // 存盘
        // The hero's place, stat 12 and item 21 are changed after the save; the load must
        // overwrite every one of them.
        Game.walk(Game.LEFT, 2);
        stats[12] = 1;
        Game.items()[21] = 0;
        toMainMenuAndContinue();
        Game.awaitMap();
        stats = Game.stats();
        assertEquals(1, Game.state("chapter"));
        // The hero is back where the manual save was made, not where the chapter begins.
        assertEquals(4, Game.state("heroX"));
        assertEquals(3, Game.state("heroY"));
        assertEquals(14745, stats[30]);
        assertEquals(1234, stats[31]);
        assertEquals(77, stats[12]);
        assertEquals(3, Game.items()[21]);
        assertEquals(4, ((byte[]) Game.get("equipment"))[3]);
        assertEquals(1, ((byte[]) Game.get("unlockedSkills"))[8]);
        assertTrue(((boolean[]) Game.get("flags"))[12]);
        assertEquals(-1, Game.state("activeEvent"));  // the chapter's opening does not run again
        assertEquals(-1, ((byte[]) Game.layer(0, "eventType"))[0]);
    }

    @Test
    public void c_venetianWipeDrawsOverTheFrame() throws Exception {
        // This is the colour painted at 160, 88 while no wipe runs.
        int hero = 0x2050C0;
        assertEquals(hero, Game.pixel(160, 88));
        Game.set("waitCounter", (byte) 1);             // two rows of each eight are black
        assertEquals(0, Game.pixel(160, 88));
        assertEquals(hero, Game.pixel(160, 90));
        // A larger counter widens the black band to take in row 90. Zero turns the wipe off for
        // the later tests.
        Game.set("waitCounter", (byte) 4);
        assertEquals(0, Game.pixel(160, 90));
        Game.set("waitCounter", (byte) 0);
    }

    @Test
    public void d_unreadableSaveOpensTheErrorScreen() throws Exception {
        // The store already exists from the saves above, so it is opened without creating it.
        RecordStore store = RecordStore.openRecordStore("ShengYuRMS", false);
        store.setRecord(2, new byte[] {0, 9}, 0, 2);  // the quest text cut short
        store.closeRecordStore();
        toMainMenuAndContinue();
        Game.await(() -> Game.state("screenState") == 15);
        Game.pixel(88, 9);                             // paints without an exception
        // The right soft key leaves the error screen for the main menu.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.state("screenState"));
    }
}
