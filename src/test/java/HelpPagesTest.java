import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * Play menu (12) -> help menu (13) -> topic list (20) -> the viewers: pages (16), glossary entries (17),
 * slides (18) and the two guides (19). Left/right page through the texts, back returns to the list.
 */
public class HelpPagesTest {

    private static final int LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE,
            BACK = GameHarness.RIGHT_SOFT;

    @Test
    public void viewersPageThroughTheirTexts() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // Play menu, its second row, then the help menu.
        GameHarness.press(FIRE, 12);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE, 13);

        // Help menu rows in order: {viewer state, its item type, list level, first and last text id}.
        int[][] topics = { { 16, 17, 3, 399, 409 }, { 17, 18, 4, 311, 397 }, { 19, 19, 5, 431, 449 },
                { 18, 20, 6, 451, 478 }, { 19, 19, 7, 411, 429 } };
        for (int row = 0; row < topics.length; row++) {
            int[] t = topics[row];
            assertEquals(row, Config2.cursor);
            GameHarness.press(FIRE, 20);
            assertEquals(t[2], Config2.mode);
            assertEquals(t[3], listRow(0));
            GameHarness.press(FIRE, t[0]);
            // The slide viewer (18) steps with select instead of left and right.
            if (t[0] == 18) {
                slides();
            } else {
                paging(t[1], t[3], t[4]);
            }
            // Back to the help menu, then down to the next topic.
            GameHarness.press(BACK, 13);
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(BACK, 12);
    }

    /** A paged viewer: first page, right, back; then the last page, where right stays and left goes back. */
    private static void paging(int type, int first, int last) throws Exception {
        expectShown(type, first);
        // A page shows two consecutive text ids, so a page turn moves by 2.
        assertEquals(first + 1, label(type, 1).resourceId);
        assertFalse("no back arrow on the first page", arrow(type, 65556).visible);
        assertTrue(arrow(type, 131092).visible);
        if (type == 18) {
            // A glossary entry also shows its initial in label 2.
            assertEquals("entry initial", "A", GameHarness.text(label(type, 2)));
        }
        GameHarness.press(RIGHT);
        expectShown(type, first + 2);
        assertEquals(first + 3, label(type, 1).resourceId);
        GameHarness.press(BACK, 20);
        // Leaving from the second page puts the list cursor on row 1.
        assertEquals("list follows the page", 1, Config2.cursor);

        // From row 1, two UPs pass row 0 and wrap to the last row.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        int lastRow = Config2.cursor;
        assertEquals(last, listRow(lastRow));
        GameHarness.press(FIRE);
        expectShown(type, last);
        assertFalse("no next arrow on the last page", arrow(type, 131092).visible);
        GameHarness.press(RIGHT);
        // RIGHT on the last page stays, so this LEFT goes one page back, to last - 2.
        GameHarness.press(LEFT);
        expectShown(type, last - 2);
        GameHarness.press(BACK, 20);
        // The list cursor follows the page left, one row above the last.
        assertEquals(lastRow - 1, Config2.cursor);
    }

    /** The slide viewer stops at three texts per slide; select steps through them and opens the next slide. */
    private static void slides() {
        // Ids 451 to 453 are one slide's three texts; the FIRE that shows 454 opens the next
        // slide.
        for (int id = 451; id <= 454; id++) {
            if (id > 451) {
                GameHarness.press(FIRE);
            }
            expectShown(20, id);
        }
        assertEquals(454, Config.pageTextId);
        GameHarness.press(BACK, 20);
        assertEquals(1, Config2.cursor);
    }

    private static int listRow(int row) {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 9), row).resourceId;
    }

    private static TextItem label(int type, int n) {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) type), n);
    }

    private static EffectItem arrow(int type, int id) {
        return ItemSlots.findEffectByFrame(ItemSlots.indexOfType((byte) type), id);
    }

    /** Waits for the viewer's first label to show the text id (the viewers rebuild themselves on a page turn). */
    private static void expectShown(int type, int id) {
        int shown = -2;
        // Polls for up to 100 × 30 ms = 3 s. During a rebuild, looking up the label can throw, so
        // it is tried again.
        for (int i = 0; i < 100 && shown != id; i++) {
            GameHarness.pause(30);
            try {
                shown = label(type, 0).resourceId;
            } catch (RuntimeException notBuiltYet) {
                shown = -2;
            }
        }
        assertEquals(id, shown);
    }
}
