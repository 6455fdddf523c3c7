package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    private static int actionKind() throws Exception {
        Object map = ((Object[]) Game.get("mapLayers"))[Game.state("layerIndex")];
        byte[][] actions = (byte[][]) map.getClass().getField("eventActions").get(map);
        byte[] kinds = (byte[]) map.getClass().getField("actionKind").get(map);
        return kinds[actions[Game.state("activeEvent")][Game.state("eventStep")]];
    }

    @Test
    public void a_newGameRunsTheOpeningScript() throws Exception {
        Game.start();
        // Text pages wrap by the font's CJK glyph width: fix it at a 10-pixel glyph (146 / 10), as on a
        // device, so the opening's second text has two pages whatever fonts this machine has.
        Game.set("lineChars", (byte) 14);
        Game.newGame();
        assertEquals(0, Game.state("chapter"));
        assertEquals(8, actionKind());            // full-screen text first
        Game.press(Game.FIRE);
        assertEquals(6, actionKind());            // then a text of two pages
        assertEquals(0, Game.state("scriptSubIndex"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.state("scriptSubIndex"));
        while (Game.state("activeEvent") >= 0) {
            Game.press(Game.FIRE);
        }
        assertEquals("去村口找长老", Game.get("questText"));
        Object map = ((Object[]) Game.get("mapLayers"))[0];
        assertEquals(2, map.getClass().getField("anchorX").getByte(map));   // the camera is back on the hero
        assertEquals(2, map.getClass().getField("anchorY").getByte(map));

        Game.set("loadPhase", (byte) 1);         // a map that took longer to load than the bar
        Game.set("loadProgress", 135);
        Game.set("screenState", (byte) 14);
        Game.pixel(0, 0);
        assertEquals(1, Game.state("screenState"));
    }

    @Test
    public void b_arrowsWalkOnFloorAndWallsStop() throws Exception {
        Game.press(Game.RIGHT);
        assertEquals(3, Game.state("heroX"));
        Game.press(Game.DOWN);
        assertEquals(3, Game.state("heroY"));
        Game.press(Game.RIGHT);                   // a wall stands at 4,3
        assertEquals(3, Game.state("heroX"));
        assertEquals(4, Game.state("heroDir"));
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        assertEquals(2, Game.state("heroX"));
        assertEquals(2, Game.state("heroY"));
        Game.press(Game.UP);                      // the border wall
        assertEquals(1, Game.state("heroY"));
        Game.press(Game.UP);
        assertEquals(1, Game.state("heroY"));
        Game.press(Game.FIRE);                    // fire looks at the tile ahead
        assertEquals(2, Game.state("targetX"));
        assertEquals(0, Game.state("targetY"));
        assertTrue(Game.pixel(160, 120) != 0);    // the map draws
    }

    @Test
    public void c_objectsStayDrawnWhileTheHeroIsMidStep() throws Exception {
        Game.walk(Game.DOWN, 1);
        Game.walk(Game.RIGHT, 4);
        Game.walk(Game.DOWN, 3);                  // the exit to chapter 1
        Game.await(() -> Game.state("chapter") == 1);
        Game.awaitMap();
        Game.press(Game.FIRE);
        int object = Game.pixel(180, 195);        // the object on 8,7
        assertEquals(0x603010, object);
        Game.set("heroDir", (byte) 5);            // a step to the right drawn halfway, the camera still
        Game.set("checkpointX", (byte) 1);
        assertEquals(object, Game.pixel(180, 195));
    }
}
