package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bank of frames read from one stream: a frame count, then for each frame its x and y offset
 * (signed bytes) and a PNG with its length (unsigned 16-bit). Kind 1 decodes every frame when the
 * bank is read; kind 0 decodes a frame on loadFrame and drops it on releaseFrame. A frame that is
 * not decoded draws nothing.
 */
public final class ImageBank {

    /** Battle backgrounds, one for each scene index that the layers name. */
    static ImageBank sceneBank;

    static {
        try {
            sceneBank = new ImageBank(1, ImageBank.class.getResourceAsStream("/scene.png"), 176, 208);
        } catch (IOException ex) {
        }
    }

    private byte[] offsetX;
    private byte[] offsetY;
    private byte[][] data;
    private Image[] images;

    public ImageBank(int kind, InputStream in, int width, int height) throws IOException {
        DataInputStream din = new DataInputStream(in);
        int count = din.readUnsignedByte();
        offsetX = new byte[count];
        offsetY = new byte[count];
        data = new byte[count][];
        images = new Image[count];
        for (byte i = 0; i < count; ++i) {
            offsetX[i] = din.readByte();
            offsetY[i] = din.readByte();
            data[i] = new byte[din.readUnsignedShort()];
            din.readFully(data[i]);
            if (kind == 1) {
                loadFrame(i);
            }
        }
    }

    public int getFrameCount() {
        return images.length;
    }

    public void loadFrame(int frame) {
        if (images[frame] == null) {
            images[frame] = Image.createImage(data[frame], 0, data[frame].length);
        }
    }

    public void releaseFrame(int frame) {
        images[frame] = null;
    }

    public Image getImage(int frame) {
        return images[frame];
    }

    /** Draws the frame at x, y moved by the frame's own offset. */
    public void drawSprite(Graphics g, int frame, int x, int y) {
        if (images[frame] != null) {
            g.drawImage(images[frame], x + offsetX[frame], y + offsetY[frame], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws an image fetched earlier with getImage at x, y with that frame's offset. */
    public void drawFrame(Image image, Graphics g, int frame, int x, int y, int anchor) {
        g.drawImage(image, x + offsetX[frame], y + offsetY[frame], anchor);
    }

    /** Draws the frame at x, y by the anchor, mirrored when flag is true. */
    public void drawTile(Graphics g, int frame, int x, int y, int anchor, boolean flag) {
        Image image = images[frame];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                flag ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }

    /** Draws the frame with its top-left corner at x, y. */
    public void drawIcon(Graphics g, int frame, int x, int y) {
        g.drawImage(images[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The frame drawn at x, y lies wholly inside the rectangle (edges included). */
    public boolean isInside(int frame, int x, int y, int left, int top, int right, int bottom) {
        Image image = images[frame];
        if (image == null) {
            return true;
        }
        int fx = x + offsetX[frame];
        int fy = y + offsetY[frame];
        return fx >= left && fy >= top && fx + image.getWidth() - 1 <= right
                && fy + image.getHeight() - 1 <= bottom;
    }

    /** The frame drawn at x, y overlaps the rectangle (edges included). */
    public boolean isClipped(int frame, int x, int y, int left, int top, int right, int bottom) {
        Image image = images[frame];
        if (image == null) {
            return false;
        }
        int fx = x + offsetX[frame];
        int fy = y + offsetY[frame];
        return fx <= right && fy <= bottom && fx + image.getWidth() - 1 >= left
                && fy + image.getHeight() - 1 >= top;
    }
}
