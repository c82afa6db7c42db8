/*
 * Reads the whole resource pack into memory once, then checks PngCodec against images cut from it.
 * tile slices an entry out of the pack by the offset and length in the pack's index, image
 * rebuilds it through PngCodec.toImage with a chosen palette, and rgb samples one pixel. The tests
 * cover image sizes and sample colours, the ink colour each palette gives one atlas, and the
 * splitting of multi-frame entries into records.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** PngCodec on packed images of the pack (read from /res.pak here); Images need the started host. */
public class PngCodecUnitTest {

    private static byte[] pak;

    @BeforeClass
    public static void startAndReadPack() throws IOException {
        GameHarness.start();
        InputStream in = PngCodecUnitTest.class.getResourceAsStream("/res.pak");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies chunks until read returns a non-positive count at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        pak = out.toByteArray();
    }

    /** The packed image of a base tile: pack entry 5 + tile. */
    private static byte[] tile(int t) {
        // Index entries are 8 bytes long and follow 6 leading bytes, with the offset at +0 and the
        // length at +4; tile 11, for example, reads entry 16 at byte 6 + 8 × 16 = 134.
        int at = 6 + 8 * (5 + t);
        byte[] d = new byte[BitReader.readInt(pak, at + 4, true)];
        System.arraycopy(pak, BitReader.readInt(pak, at, true), d, 0, d.length);
        return d;
    }

    private static Image image(int t, int palette) {
        byte[] d = tile(t);
        return PngCodec.toImage(d, d.length, palette);
    }

    private static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    @Test
    public void packedImagesRebuildAtTheirSize() {
        // Each row is {tile, width, height}.
        int[][] sizes = { { 40, 128, 149 }, { 20, 28, 4 }, { 11, 16, 16 } };
        for (int[] s : sizes) {
            Image img = image(s[0], 0);
            assertEquals(s[1], img.getWidth());
            assertEquals(s[2], img.getHeight());
            assertEquals(s[1], PngCodec.getImageWidth(tile(s[0]), 0));
            assertEquals(s[2], PngCodec.getImageHeight(tile(s[0]), 0));
        }
        assertEquals(0xFFC04040, rgb(image(11, 0), 8, 8));
        assertEquals(0xFF303030, rgb(image(20, 0), 0, 0)); // frames 0-1
        assertEquals(0xFF606060, rgb(image(20, 0), 27, 3)); // frames 2-3
    }

    @Test
    public void paletteChoiceGivesThatPalettesColours() {
        // The inks are RGB without alpha, and the comparison below ORs in full opacity.
        int[] inks = { 0x000000, 0x000080, 0xFFFFFF, 0x808080 }; // font atlas 18: fonts 3-6
        for (int k = 0; k < 4; k++) {
            Image img = image(18, k);
            int[] px = new int[img.getWidth() * img.getHeight()];
            img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            int ink = 0, clear = 0;
            for (int p : px) {
                if (p == (0xFF000000 | inks[k])) {
                    ink++;
                } else {
                    // The unsigned shift isolates the alpha byte, which must be 0 for any pixel
                    // that is not ink.
                    assertEquals("palette " + k, 0, p >>> 24); // everything else transparent
                    clear++;
                }
            }
            // Requiring both counts to be positive fails an image that is all ink or all
            // transparent.
            assertTrue(ink > 0 && clear > 0);
        }
    }

    @Test
    public void splitFramesGivesOneRecordPerFrame() {
        // Each row is {tile, frame count, frame width, frame height}; tile 20's four 7-by-4 frames
        // side by side make the 28-by-4 size checked in the first test.
        int[][] frames = { { 20, 4, 7, 4 }, { 33, 4, 12, 12 }, { 6, 2, 7, 7 } };
        for (int[] f : frames) {
            byte[] d = tile(f[0]);
            byte[][] r = PngCodec.splitFrames(d, 0, d.length);
            assertEquals(f[1], r.length);
            for (byte[] rec : r) {
                assertEquals(f[2], PngCodec.getWidth(rec));
                assertEquals(f[3], PngCodec.getHeight(rec));
            }
        }
        byte[] whole = tile(11);
        // An entry with a single frame gives null rather than a one-record array.
        assertNull(PngCodec.splitFrames(whole, 0, whole.length));
    }
}
