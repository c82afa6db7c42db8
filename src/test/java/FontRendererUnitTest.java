import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** FontRenderer, and TextItem's wrapping, on the pack's fonts: 0-2 6 px a glyph, 3-6 6 px + 1 spacing, 7 7 px + 1. */
public class FontRendererUnitTest {

    @BeforeClass
    public static void loadPack() {
        ImageLoader.init();
    }

    private static int width(String s, int font) {
        return FontRenderer.measureText(s.getBytes(), font);
    }

    @Test
    public void measureTextPerFontTable() {
        // Three glyphs: 3 × 6 = 18 for fonts 0-2, 3 × (6 + 1) = 21 for 3-6, 3 × (7 + 1) = 24 for
        // 7.
        assertEquals(18, width("Hi!", 0));
        assertEquals(18, width("Hi!", 2));
        assertEquals(21, width("Hi!", 3));
        assertEquals(21, width("Hi!", 6));
        assertEquals(24, width("Hi!", 7));
        assertEquals(8, FontRenderer.fontHeight(0));
        assertEquals(10, FontRenderer.fontHeight(5));
        // a newline adds nothing, a character the font lacks counts 5
        assertEquals(14, width("a\nb", 3));
        // 7 for 'a' plus 5 for byte 1 gives 12.
        assertEquals(12, FontRenderer.measureText(new byte[] { 'a', 1 }, 3));
    }

    private static int[] wrap(String s, int width) {
        return FontRenderer.wrapLines(s.getBytes(), width, 3);
    }

    @Test
    public void wrapLinesBreaksAtSpacesNewlinesAndInsideLongWords() {
        // 9 glyphs × 7 px = 63, so a width of 63 still takes the whole text on one line.
        assertArrayEquals(new int[] { 0, 9 }, wrap("aaa bb cc", 63)); // fits exactly
        // The first range is "aaa bb", 6 × 7 = 42 px; the next starts at the last space.
        assertArrayEquals(new int[] { 0, 6, 9 }, wrap("aaa bb cc", 50)); // at the last space
        assertArrayEquals(new int[] { 0, 2, 5 }, wrap("ab\ncd", 100));
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, wrap("a\n\n", 100)); // a break per newline, then the end
        // 30 px holds four 7 px glyphs (28 px), so the word is cut every four characters.
        assertArrayEquals(new int[] { 0, 4, 8, 10 }, wrap("abcdefghij", 30)); // cut in the word
    }

    @Test
    public void wrappedPackTextsFitTheirWidth() {
        // A step of 11 visits 15 texts, ids 96 to 250.
        for (int id = 96; id < 261; id += 11) { // the stage questions
            byte[] text = ImageLoader.loadBytes(id);
            int[] lines = FontRenderer.wrapLines(text, 100, 3);
            // The breaks always start at 0, end at the text length, strictly increase, and no
            // range is wider than the width.
            assertEquals(0, lines[0]);
            assertEquals(text.length, lines[lines.length - 1]);
            for (int k = 1; k < lines.length; k++) {
                assertTrue(lines[k] > lines[k - 1]);
                assertTrue("text " + id, FontRenderer.measureRange(text, lines[k - 1], lines[k], 3) <= 100);
            }
        }
    }

    private static int lines(TextItem item) {
        // lineStarts holds one start per line plus the end offset, hence the length minus one.
        return ((int[]) GameHarness.field(TextItem.class, "lineStarts", item)).length - 1;
    }

    @Test
    public void textItemWrapsAgainForANewWidthOrFont() {
        TextItem item = new TextItem(0, 0, 100, 40, 481, (byte) 3, (byte) 1); // "More games", 70 px
        assertEquals(1, lines(item));
        // 70 px no longer fits in 50.
        item.setLayout(0, 0, 50, 40, 481, (byte) 3, (byte) 1); // same text, narrower
        assertEquals(2, lines(item));
        // 75 px fits 70 again, so setLayout rewraps rather than keeping the old breaks.
        item.setLayout(0, 0, 75, 40, 481, (byte) 3, (byte) 1);
        assertEquals(1, lines(item));
        item.setFont((byte) 7); // 8 px a glyph: 80 px
        assertEquals(2, lines(item));
    }
}
