/*
 * Stand-in for the TextBox class of the SMS billing library that PaymentDialog imports; no package
 * registry serves that library. It draws a text wrapped to the box's width a page at a time;
 * dismiss() turns to the next page and confirms the text on its last page.
 */
package payment;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {

    private static boolean confirmed;
    private static String text;
    private static int page;
    private static int pageCount;

    public static void setConfirmed(boolean value) {
        confirmed = value;
    }

    public static boolean isConfirmed() {
        return confirmed;
    }

    /** Pages of the text are still to be turned. */
    public static boolean isBusy() {
        return page < pageCount - 1;
    }

    /** A confirmation with no text on show answers nothing. */
    public static boolean isCancelled() {
        return confirmed && text == null;
    }

    public static void dismiss() {
        if (isBusy()) {
            ++page;
        } else {
            confirmed = true;
        }
    }

    public static void drawText(Graphics g, String value, int colour, int x, int y, int width,
            int height) {
        if (!value.equals(text)) {
            text = value;
            page = 0;
        }
        Font font = g.getFont();
        Vector lines = new Vector();
        int start = 0;
        for (int end = 1; end <= value.length(); ++end) {
            if (end == value.length() || font.substringWidth(value, start, end - start + 1) > width) {
                lines.addElement(value.substring(start, end));
                start = end;
            }
        }
        int rows = Math.max(1, height / font.getHeight());
        pageCount = (lines.size() + rows - 1) / rows;
        g.setColor(colour);
        for (int row = 0; row < rows && page * rows + row < lines.size(); ++row) {
            g.drawString((String) lines.elementAt(page * rows + row), x, y + row * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
