/*
 * Checks that after hideNotify and showNotify the game waits on a resume screen until a key is
 * pressed, both on the map and in a battle. It also checks that the music Player follows the music
 * setting and the hide and show calls. The tests run in name order on one game, and the second
 * test relies on the map the first one returns to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptionTest {

    private static void hideAndShow() throws Exception {
        Game.call("hideNotify", new Class<?>[0]);
        Game.call("showNotify", new Class<?>[0]);
        // showNotify alone does not finish the switch, so the helper polls until resumeState
        // reaches 2.
        Game.await(() -> Game.state("resumeState") == 2);   // 按任意键继续游戏 is on screen
    }

    private static Player player() throws Exception {
        return ((Player[]) Game.get("players"))[0];
    }

    @Test
    public void a_gameWaitsForAKeyAfterBeingHidden() throws Exception {
        Game.start();
        Game.toChapterOne();
        hideAndShow();
        // The resume screen paints white at 100, 120.
        assertEquals(0xFFFFFF, Game.pixel(100, 120));
        int x = Game.state("heroX");
        Game.press(Game.RIGHT);                  // the first key only goes on
        assertEquals(0, Game.state("resumeState"));
        assertEquals(x, Game.state("heroX"));
        // A second press, now with no resume screen, really walks.
        Game.walk(Game.RIGHT, 1);
        assertEquals(x + 1, Game.state("heroX"));

        // A full encounter counter makes the next step start a battle.
        Game.set("stepCounter", (byte) 60);      // and in a battle
        Game.press(Game.DOWN);
        assertEquals(2, Game.state("screenState"));
        hideAndShow();
        Game.press(Game.FIRE);
        assertEquals(0, Game.state("resumeState"));
        assertEquals(0, Game.state("panelMode"));
        assertEquals(2, Game.state("screenState"));
        // As in the battle tests, these stats leave the enemy dying, so the two FIREs end the
        // battle and return to the map.
        Game.stats()[22] = 1;
        Game.stats()[29] = 0;
        Game.press(Game.FIRE, 2);
        assertEquals(1, Game.state("screenState"));
    }

    @Test
    public void b_musicPlaysFromSoundMidWhileItIsOn() throws Exception {
        assertNotNull(player());                 // made from /sound.mid at start
        assertNotEquals(Player.STARTED, player().getState());
        Game.press(Game.LEFT_SOFT);
        // Two steps down from 继续 land on 音乐 in the pause menu.
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);                   // 音乐 on
        assertEquals(Player.STARTED, player().getState());
        // Hiding the canvas stops the player.
        Game.call("hideNotify", new Class<?>[0]);
        assertNotEquals(Player.STARTED, player().getState());
        // Showing the canvas again restarts the player, because music is on.
        hideAndShow();
        assertEquals(Player.STARTED, player().getState());
        // The first FIRE only leaves the resume screen; the second one is taken by the pause menu,
        // which is still on 音乐.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);                   // 音乐 off
        assertNotEquals(Player.STARTED, player().getState());
    }
}
