/*
 * Runs the intro from a fresh start and checks that it ends on the main menu with the first entry
 * selected, after the animated logo was drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void introShowsTheLogosAndReachesTheMainMenu() throws Exception {
        Game.start();
        assertEquals(28, Game.state("introTick"));
        assertNotEquals(10, Game.state("introFrame"));   // the animated logo was drawn
        assertEquals(11, Game.state("screenState"));
        assertEquals(0, Game.state("mainMenuIndex"));
    }
}
