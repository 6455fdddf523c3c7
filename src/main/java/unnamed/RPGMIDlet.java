package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one RpgCanvas and shows it.
 */
public class RPGMIDlet extends MIDlet {

    static RPGMIDlet midlet;
    private RpgCanvas canvas;

    public RPGMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again after a pause: the canvas is made once.
        if (canvas == null) {
            canvas = new RpgCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
