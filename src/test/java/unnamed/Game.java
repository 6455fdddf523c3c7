package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game headless in this JVM the README's way (MicroEmulator's own MIDlet
 * class loader, so the game's classes are reached by reflection) and plays it by keys.
 */
final class Game {

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static ClassLoader loader;
    static Canvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Game() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--propertiesjad", "src/main/jad/RPG.jad",
                "unnamed.RPGMIDlet"});
        await(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.RPGMIDlet"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        await(() -> get("RpgCanvas", "instance") != null);
        canvas = (Canvas) get("RpgCanvas", "instance");
        await(() -> state("screenState") == 11);
    }

    private static Field field(String className, String name) throws Exception {
        String qualified = className.indexOf('.') < 0 ? "unnamed." + className : className;
        Field field = Class.forName(qualified, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String className, String name) throws Exception {
        return field(className, name).get(className.equals("RpgCanvas") ? canvas : null);
    }

    static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(className.equals("RpgCanvas") ? canvas : null, value);
    }

    /** A field of RpgCanvas. */
    static Object get(String name) throws Exception {
        return get("RpgCanvas", name);
    }

    static void set(String name, Object value) throws Exception {
        set("RpgCanvas", name, value);
    }

    static int state(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static short[] stats() throws Exception {
        return (short[]) get("stats");
    }

    static byte[] items() throws Exception {
        return (byte[]) get("itemCounts");
    }

    /** A public field of the chapter's layer (a TileMap). */
    static Object layer(int index, String name) throws Exception {
        Object map = ((Object[]) get("mapLayers"))[index];
        return map.getClass().getField(name).get(map);
    }

    /** Walks one step at a time with no random encounter on the way. */
    static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; ++i) {
            set("stepCounter", (byte) -100);
            press(key);
        }
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = canvas.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(canvas, args);
    }

    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Presses a game action (UP, FIRE, ...) or a soft key and holds it until the game took it, as a
     * person does; a step on the map is let go at once, since a held arrow keeps walking.
     */
    static void press(int key) throws Exception {
        await(() -> state("pendingKey") == -1000);
        int code = key < 0 ? key : canvas.getKeyCode(key);
        boolean step = key != FIRE && key > 0 && state("screenState") == 1 && state("uiState") == 0;
        call("keyPressed", new Class<?>[] {int.class}, code);
        if (step) {
            call("keyReleased", new Class<?>[] {int.class}, code);
        }
        await(() -> state("pendingKey") == -1000);
        call("keyReleased", new Class<?>[] {int.class}, code);
        // A handler may clear the key before its closing frame: a key pressed then would be lost.
        Thread.sleep(250);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            press(key);
        }
    }

    /** From the main menu: New game through the purchase gate, paid from a wallet the test fills. */
    static void newGame() throws Exception {
        Class.forName("payment.SmsPayment", true, loader).getMethod("setCoins", int.class).invoke(null, 3);
        press(FIRE);
        await(() -> (Boolean) get("PaymentDialog", "visible"));
        press(LEFT_SOFT, 3);
        await(() -> !(Boolean) get("PaymentDialog", "visible"));
        press(FIRE);
        awaitMap();
    }

    /** Waits until a map is shown and its first frame has run its triggers. */
    static void awaitMap() throws Exception {
        await(() -> state("screenState") == 1 && !flag("firstFrame"));
        Thread.sleep(300);
    }

    /** New game, chapter 0's opening paged through, and the walk to its exit, which loads chapter 1. */
    static void toChapterOne() throws Exception {
        newGame();
        while (state("activeEvent") >= 0) {
            press(FIRE);
        }
        press(RIGHT, 4);
        press(DOWN, 3);
        await(() -> state("chapter") == 1);
        awaitMap();
        press(FIRE);
        await(() -> state("activeEvent") < 0);
    }

    /** Paints the canvas into a 320x240 image and returns the pixel colour at x, y. */
    static int pixel(int x, int y) throws Exception {
        Image image = Image.createImage(320, 240);
        Graphics graphics = image.getGraphics();
        call("paint", new Class<?>[] {Graphics.class}, graphics);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
