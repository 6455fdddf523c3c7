/*
 * Plays the story from chapter 0 to the end as one run, each method continuing from the game state
 * the previous one left. It checks the autosave at chapter exits, the hero who joins, the shop,
 * the scripted battle behind the door, and the chain of exits that ends on the main menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Names sort the methods into story order; run alone or out of order, a later method finds the
 * hero somewhere else and fails.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @Test
    public void a_chapterZeroExitAutosavesAndLoadsChapterOne() throws Exception {
        Game.start();
        Game.toChapterOne();
        // Opening with false makes a missing store an error, so the test fails if no autosave was
        // written.
        RecordStore store = RecordStore.openRecordStore("ShengYuRMS", false);
        // The first byte of record 1 is 100 plus the chapter saved, here 101 for chapter one, as
        // the last method also checks.
        assertEquals(101, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertEquals(2, Game.state("heroX"));
        assertEquals(2, Game.state("heroY"));
    }

    @Test
    public void b_firstFrameScriptJoinsTheSecondHero() throws Exception {
        assertEquals(2, Game.state("partySize"));
        assertEquals(1, ((byte[]) Game.get("unlockedSkills"))[10]);
        assertEquals(1, Game.items()[20]);
        assertEquals(Game.stats()[0], Game.stats()[10]);
    }

    @Test
    public void c_shopkeeperInspectedOpensTheShop() throws Exception {
        // From 2,2, four steps to the right end at 6,2, facing the shopkeeper on 7,2.
        Game.walk(Game.RIGHT, 4);
        Game.press(Game.FIRE);                       // looks at the shopkeeper on 7,2
        assertEquals(9, Game.state("uiState"));
        assertEquals(3, Game.state("menuCursor"));   // the herb list
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // buys 绿草药
        assertEquals(1, Game.items()[21]);
        Game.press(Game.RIGHT);                      // its details
        assertEquals(10, Game.state("uiState"));
        Game.press(Game.FIRE);
        assertEquals(9, Game.state("uiState"));
        Game.set("menuCursor", (byte) 4);            // the sell list, as a script opens it
        // Reading a pixel draws a frame, so the changed cursor takes effect before the keys that
        // follow.
        Game.pixel(0, 0);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // sells the last 绿草药, the list's bottom row
        assertEquals(0, Game.items()[21]);
        Game.press(Game.FIRE);                       // and then the herb above it
        assertEquals(0, Game.items()[20]);
        Game.press(Game.RIGHT_SOFT);                 // leaves, and the keeper speaks
        assertEquals(0, Game.state("uiState"));
        assertEquals(6, ((byte[]) Game.layer(0, "actionKind"))[((byte[][]) Game.layer(0, "eventActions"))[1][1]]);
        Game.press(Game.FIRE);
        assertEquals(-1, Game.state("activeEvent"));
    }

    @Test
    public void d_doorLeadsToTheScriptedBattleAndItsAftermath() throws Exception {
        Game.walk(Game.DOWN, 5);
        Game.walk(Game.RIGHT, 1);
        Game.set("stepCounter", (byte) -100);
        Game.press(Game.RIGHT);                      // onto the door: layer 1, where a battle waits
        assertEquals(2, Game.state("screenState"));
        assertEquals(2, Game.state("enemyId"));
        // These writes into the array Game.stats() returns set up a fight that one attack wins, as
        // the next two presses expect.
        Game.stats()[22] = 1;
        Game.stats()[29] = 0;
        Game.press(Game.FIRE);                       // attack
        assertEquals(4, Game.state("panelMode"));
        Game.press(Game.FIRE);                       // the victory starts the layer's next event
        assertEquals(1, Game.state("screenState"));
        assertTrue(((boolean[]) Game.get("flags"))[10]);
        assertEquals(0, ((byte[][]) Game.layer(1, "tileGrid"))[2][4]);
        assertEquals(10, ((byte[]) Game.layer(1, "objectSprite"))[0]);
        assertEquals(0, ((byte[]) Game.layer(1, "objectState"))[1]);
        assertEquals(0, Game.state("layerIndex"));  // walked, turned and back in layer 0
        assertEquals(7, Game.state("heroX"));
        assertEquals(6, Game.state("heroY"));
        assertEquals(6, Game.state("heroDir"));
    }

    @Test
    public void e_chaptersFollowOneAnotherToTheEnd() throws Exception {
        Game.walk(Game.LEFT, 6);
        Game.walk(Game.DOWN, 2);                      // the exit, open now that the flag is set
        Game.await(() -> Game.state("chapter") == 2);
        // Each of chapters 2 to 4 has its exit five steps right and five down; each exit before
        // the last autosaves, so leaving chapter 3 writes a record that starts with 104.
        for (int chapter = 2; chapter <= 4; ++chapter) {
            Game.awaitMap();
            assertEquals(chapter, Game.state("chapter"));
            Game.walk(Game.RIGHT, 5);
            Game.walk(Game.DOWN, 5);
            if (chapter < 4) {
                final int next = chapter + 1;
                Game.await(() -> Game.state("chapter") == next);
                RecordStore store = RecordStore.openRecordStore("ShengYuRMS", false);
                assertEquals(100 + next, store.getRecord(1)[0]);
                store.closeRecordStore();
            }
        }
        // Chapter 4's exit loads no new chapter: the chapter stays 4 and the screen returns to
        // state 11, the main menu that StartTest reaches.
        Game.await(() -> Game.state("screenState") == 11);
        assertArrayEquals(new int[] {4, 11}, new int[] {Game.state("chapter"), Game.state("screenState")});
    }
}
