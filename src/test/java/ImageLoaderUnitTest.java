/*
 * Checks ImageLoader against the game's resource pack after GameHarness.start has run the game's
 * own init. The tests cover splitting frame ids into tile index, variant and palette, and separate
 * palette copies of one image and their unloading. They also cover text templates filled through
 * formatToken, unknown ids and the pack's entry counts. All of it reads ImageLoader statics that
 * init filled.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ImageLoader after the game's own init (Images need the started host). */
public class ImageLoaderUnitTest {

    @BeforeClass
    public static void start() {
        GameHarness.start();
    }

    @Test
    public void tileIdsDecodeAndEncodeBack() {
        // Each id is split into tile index, variant and palette and rebuilt with getFrameIndex,
        // and every id in the list must come back unchanged.
        int[] ids = { 3, 0x1000003, 0x3000012, 0x30014, 0x4004A, 196641, 0x2010012 };
        for (int id : ids) {
            assertEquals(id, ImageLoader.getFrameIndex(ImageLoader.getTileIndex(id),
                    ImageLoader.getTileVariant(id), ImageLoader.getPalette(id)));
        }
        assertEquals(-1, ImageLoader.getTileVariant(29)); // whole image
        assertEquals(2, ImageLoader.getTileVariant(0x30014));
        assertEquals(3, ImageLoader.getPalette(0x3000012));
        assertEquals(18, ImageLoader.getTileIndex(0x3000012));
    }

    /**
     * Returns the RGB of the first pixel with nonzero alpha, or -1 if every pixel is transparent;
     * the palettes are told apart by this ink colour.
     */
    private static int anyInk(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int p : px) {
            if (p >>> 24 != 0) {
                return p & 0xFFFFFF;
            }
        }
        return -1;
    }

    @Test
    public void eachPaletteHasItsOwnImageSlot() {
        int[] inks = { 0x000000, 0x000080, 0xFFFFFF, 0x808080 }; // atlas 18, fonts 3-6
        Image[] seen = new Image[4];
        for (int k = 0; k < 4; k++) {
            // The palette k is ORed in at bit 24. Palette 0 keeps the base slot 18, the others get
            // slots from 76 up, and every slot maps back to base tile 18.
            seen[k] = ImageLoader.loadImage(18 | k << 24);
            assertNotNull(seen[k]);
            assertEquals(inks[k], anyInk(seen[k]));
            int slot = ImageLoader.paletteSlots[18][k];
            assertTrue(k == 0 ? slot == 18 : slot >= 76);
            assertEquals(18, ImageLoader.getBaseTile(slot, 0));
        }
        assertSame(seen[2], ImageLoader.loadImage(0x2010012)); // a frame id shares its image
        assertNull(ImageLoader.loadImage(0x4000012)); // no fifth palette
        assertTrue(ImageLoader.isLoaded(0x3000012));
        // Unloading the palette 3 copy leaves the base image in slot 18 loaded.
        ImageLoader.unloadImage(0x3000012);
        assertFalse(ImageLoader.isLoaded(0x3000012));
        assertTrue(ImageLoader.isLoaded(18));
    }

    @Test
    public void textsTemplatesAndUnknownIds() {
        byte[] value = "Q7".getBytes();
        for (int id : new int[] { 25, 36, 66, 81, 304 }) {
            // Each template gets "Q7" in place of formatToken. Exactly one Q7 and no %U left means
            // each text holds a single token.
            String filled = new String(ByteCodec.replaceSequence(ImageLoader.loadBytes(id), ImageLoader.formatToken, value));
            assertEquals("text " + id, filled.indexOf("Q7"), filled.lastIndexOf("Q7"));
            assertTrue(filled.contains("Q7") && !filled.contains("%U"));
        }
        // Under the built JAD, text 66 reads version 1.0.0, where CreditsTest's own JAD gives
        // 2.3.4.
        assertTrue(new String(GameLogic.loadStringResource(66)).contains("Version 1.0.0\n"));
        for (int id : new int[] { -1, 557, 70000 }) {
            // Unknown ids, whether negative, just unknown or far out, give an empty array rather
            // than an exception, and getString turns such an id into an empty string.
            assertEquals(0, ImageLoader.loadBytes(id).length);
        }
        assertEquals("", ImageLoader.getString(557));
        assertEquals("Outfit %U", ImageLoader.getString(81));
    }

    @Test
    public void packCounts() {
        assertEquals(82, ImageLoader.totalCount); // texts, layouts, 3 fonts, 76 images, 1 sound
        // Every entry counted in the pack has been loaded by init.
        assertEquals(ImageLoader.totalCount, ImageLoader.loadedCount);
        assertEquals(11, ImageLoader.getFrameCount(1));
        assertEquals(1, ImageLoader.getFrameCount(200)); // unknown type
        assertEquals(32, ImageLoader.getElementCount(13, 3));
        assertEquals(0, ImageLoader.getElementCount(13, 4));
        // Entry 0 of sound 1 is a MIDI file, known by its MThd header; entry 1 does not exist and
        // gives null.
        assertEquals("MThd", new String(ImageLoader.loadSound(1, 0), 0, 4));
        assertNull(ImageLoader.loadSound(1, 1));
    }
}
