/*
 * Builds frame banks in memory in the stream format that ImageBank reads, using transparent PNGs
 * written by ImageIO. The tests check which frames each kind decodes. They also check how isInside
 * and isClipped apply the frame offset and count the edge pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class ImageBankTest {

    @BeforeClass
    public static void startDevice() {
        // This starts MicroEmulator headless, so that lcdui's Image can decode PNG bytes outside a
        // running MIDlet.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[0]);
    }

    /** A bank of three frames: 10x6 at offset (-2, 3), 4x4 at (0, 0), 1x1 at (5, -5). */
    private static ImageBank bank(int kind) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each row gives a frame's width, height, x offset and y offset.
        int[][] frames = {{10, 6, -2, 3}, {4, 4, 0, 0}, {1, 1, 5, -5}};
        out.writeByte(frames.length);
        for (int[] frame : frames) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(frame[0], frame[1], BufferedImage.TYPE_INT_ARGB), "png", png);
            out.writeByte(frame[2]);
            out.writeByte(frame[3]);
            // The length goes in as 16 bits before the PNG bytes, matching readUnsignedShort in
            // the constructor.
            out.writeShort(png.size());
            out.write(png.toByteArray());
        }
        return new ImageBank(kind, new ByteArrayInputStream(bytes.toByteArray()), 176, 208);
    }

    @Test
    public void kindOneDecodesEveryFrameKindZeroOnlyBetweenLoadAndRelease() throws Exception {
        ImageBank sprites = bank(1);
        assertEquals(3, sprites.getFrameCount());
        assertEquals(10, sprites.getImage(0).getWidth());
        assertNotNull(sprites.getImage(2));

        ImageBank tiles = bank(0);
        assertEquals(3, tiles.getFrameCount());
        assertNull(tiles.getImage(1));
        tiles.loadFrame(1);
        assertEquals(4, tiles.getImage(1).getHeight());
        tiles.releaseFrame(1);
        assertNull(tiles.getImage(1));
    }

    @Test
    public void insideAndClippedTakeTheFrameOffsetAndTheEdges() throws Exception {
        ImageBank bank = bank(1);
        // frame 0 drawn at 12,7 covers 10..19 x 10..15
        assertTrue(bank.isInside(0, 12, 7, 10, 10, 19, 15));
        // Moving the left, right or bottom edge in by one pixel leaves part of the frame outside.
        assertFalse(bank.isInside(0, 12, 7, 11, 10, 19, 15));
        assertFalse(bank.isInside(0, 12, 7, 10, 10, 18, 15));
        assertFalse(bank.isInside(0, 12, 7, 10, 10, 19, 14));
        // The rectangle's top-left corner 19, 15 is the frame's bottom-right pixel, and that one
        // shared pixel counts as overlap.
        assertTrue(bank.isClipped(0, 12, 7, 19, 15, 30, 30));
        // A left edge of 20 lies just past the frame's last column, 19.
        assertFalse(bank.isClipped(0, 12, 7, 20, 0, 30, 30));
        assertFalse(bank.isClipped(0, 12, 7, 0, 16, 30, 30));
        assertTrue(bank.isClipped(0, 12, 7, 0, 0, 10, 10));
        // A right edge of 9 stops one column short of the frame's first column, 10.
        assertFalse(bank.isClipped(0, 12, 7, 0, 0, 9, 30));
    }
}
