package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tab bar of the items screen: one tab a category, each with its label and its icon.
 */
public final class ShopMenu {

    /** The selected tab. */
    static int tabIndex;

    private static String[] tabLabels;
    private static int[] tabIcons;
    private static int width;

    public static void open(int selected, String[] labels, int[] icons, int tabWidth) {
        tabIndex = selected;
        tabLabels = labels;
        tabIcons = icons;
        width = tabWidth;
    }

    /** Left (2) and right (5) move the selected tab; answers whether it changed. */
    public static boolean handleTabKey(int key) {
        int previous = tabIndex;
        if (key == 2 && tabIndex > 0) {
            --tabIndex;
        }
        if (key == 5 && tabIndex < tabLabels.length - 1) {
            ++tabIndex;
        }
        return tabIndex != previous;
    }

    /** Draws the frame and the row of tabs, in the box's translated coordinates. */
    public static void draw(Graphics g, boolean fill) {
        RpgCanvas.drawFrame(g, 0, 0, RpgCanvas.boxWidth - 1, RpgCanvas.boxWidth - 1, fill);
        int left = RpgCanvas.boxWidth - width * tabLabels.length >> 1;
        for (int tab = 0; tab < tabLabels.length; ++tab) {
            int x = left + tab * width;
            if (tab == tabIndex) {
                g.setColor(0xFFFFFF);
                g.fillRect(x + 1, 5, width - 2, RpgCanvas.lineHeight + 20);
            }
            RpgCanvas.manBank.drawIcon(g, tabIcons[tab], x + (width - 16 >> 1), 6);
            g.setColor(tab == tabIndex ? 0 : UiConstants.colorDarkGreen);
            g.drawString(tabLabels[tab], x + (width >> 1), 24, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(UiConstants.colorCream);
        g.drawLine(1, RpgCanvas.lineHeight + 26, RpgCanvas.boxWidth - 1, RpgCanvas.lineHeight + 26);
    }
}
