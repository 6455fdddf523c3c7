/*
 * Checks the main menu on one game started by the first test, running in name order. It checks
 * cursor movement with wrap-around, and that entry 1, 继续, is skipped while no save exists. It also
 * checks the paging of help (entry 3) and about (entry 4), the music switch in settings (entry 2)
 * and closing the MIDlet (entry 5).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    private static int index() throws Exception {
        return Game.state("mainMenuIndex");
    }

    /**
     * DOWN wraps from 5 to 0, so the loop reaches any entry that is not skipped.
     */
    private static void choose(int entry) throws Exception {
        while (index() != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a_entriesMoveAndSkipContinueWithoutASave() throws Exception {
        Game.start();
        // From 0, a step down jumps over 1 to 2.
        Game.press(Game.DOWN);
        assertEquals(2, index());
        Game.press(Game.DOWN, 3);
        assertEquals(5, index());
        // Moving past either end wraps round, and moving up from 2 skips 1 as well.
        Game.press(Game.DOWN);
        assertEquals(0, index());
        Game.press(Game.UP);
        assertEquals(5, index());
        Game.press(Game.UP, 3);
        assertEquals(2, index());
        Game.press(Game.UP);
        assertEquals(0, index());
    }

    @Test
    public void b_helpAndAboutTurnTheirPages() throws Exception {
        choose(3);
        assertEquals(13, Game.state("screenState"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.state("listPage"));
        // Four more steps from page 1 stop at the last page, 3, rather than wrapping.
        Game.press(Game.DOWN, 4);
        assertEquals(Game.state("pageCount") - 1, Game.state("listPage"));
        assertEquals(4, Game.state("pageCount"));
        Game.press(Game.UP);
        assertEquals(2, Game.state("listPage"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.state("screenState"));
        // Leaving help resets the page, so it opens on its first page next time.
        assertEquals(0, Game.state("listPage"));

        choose(4);
        assertEquals(55, Game.state("screenState"));
        Game.press(Game.DOWN);
        // About has a single page, so DOWN leaves it on page 0.
        assertEquals(0, Game.state("listPage"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.state("screenState"));
    }

    @Test
    public void c_settingsSwitchMusicAndKeepIt() throws Exception {
        choose(2);
        assertEquals(16, Game.state("screenState"));
        for (int turn = 0; turn < 2; ++turn) {
            boolean music = Game.flag("soundOn");
            Game.press(Game.FIRE);
            assertEquals(!music, Game.flag("soundOn"));
            RecordStore store = RecordStore.openRecordStore("sound", false);
            // The first byte of record 1 in "sound" is 1 while music is on and 0 while it is off.
            assertEquals(music ? 0 : 1, store.getRecord(1)[0]);
            store.closeRecordStore();
        }
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.state("screenState"));
    }

    @Test
    public void d_exitClosesTheGame() throws Exception {
        choose(5);
        // After exit, the emulator's current MIDlet is no longer the game.
        Game.await(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.RPGMIDlet"));
    }
}
