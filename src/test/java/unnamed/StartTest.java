package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void introShowsTheLogosAndReachesTheMainMenu() throws Exception {
        Game.start();
        assertEquals(28, Game.state("introTick"));
        assertEquals(11, Game.state("screenState"));
        assertEquals(0, Game.state("mainMenuIndex"));
    }
}
