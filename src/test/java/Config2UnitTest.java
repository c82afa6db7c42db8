import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Config2's navigation; the game is started and its loop held still, each test builds its list. */
public class Config2UnitTest {

    @BeforeClass
    public static void startAndHold() {
        GameHarness.startAndHold();
    }

    @Before
    public void clearScreen() {
        // The game is shared, so each test starts from a cleared screen and outfit.
        ScreenManager.resetState();
        GameLogic.resetOutfit();
    }

    @Test
    public void listWrapsAndSkipsRefusedCells() {
        Config2.savedCursors[0] = 0;
        Config2.setMode(0); // main menu, six entries with the JAD's links
        assertEquals(6, Config2.modeEntries[0].length);
        // From cell 0, movePrev wraps to the last cell.
        assertTrue(Config2.movePrev()); // a move reports true
        assertEquals(5, Config2.cursor);
        assertTrue(Config2.moveNext());
        assertEquals(0, Config2.cursor);
        Config2.setCellActive(1, false);
        Config2.moveNext();
        // Cell 1 is refused, so the cursor skips to 2.
        assertEquals(2, Config2.cursor);
        Config2.movePrev();
        assertEquals(0, Config2.cursor);
        for (int i = 1; i < 6; i++) {
            Config2.setCellActive(i, false);
        }
        // With every other cell refused, the cursor stays put.
        assertFalse(Config2.moveNext()); // a full lap finds nothing
        assertEquals(0, Config2.cursor);

        Config2.savedCursors[0] = 3;
        Config2.setMode(0); // a new list: cursor from savedCursors, every cell active again
        assertEquals(3, Config2.cursor);
        Config2.moveNext();
        assertEquals(4, Config2.cursor);
        // Moves write the cursor back to savedCursors.
        assertEquals(4, Config2.savedCursors[0]);
    }

    private static TextItem row(int j) {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 9), j);
    }

    private static void assertShown(int first, int last, int top, int bottom) {
        for (int j = 0; j < 44; j++) {
            assertEquals("row " + j, j >= first && j <= last, row(j).visible);
        }
        assertEquals(top, row(first).bounds.y);
        assertEquals(bottom, row(last).bounds.y);
    }

    @Test
    public void rowsScrollToKeepTheCursorShown() {
        Config2.savedCursors[4] = 0;
        Config2.setMode(4); // glossary: 44 rows
        // Counts the rows visible at the start, so the test holds for any screen height.
        int v = 0;
        while (row(v).visible) {
            v++;
        }
        assertTrue(v > 1 && v < 44);
        int top = row(0).bounds.y, bottom = row(v - 1).bounds.y;
        for (int i = 0; i < v; i++) {
            Config2.moveNext();
        }
        // The window slides one row, and the visible rows keep the same screen positions.
        assertShown(1, v, top, bottom); // one row down
        for (int i = 0; i < v; i++) {
            Config2.movePrev();
        }
        assertShown(0, v - 1, top, bottom); // back up
        Config2.movePrev();
        assertEquals(43, Config2.cursor);
        // Wrapping to 43 shows the last v rows.
        assertShown(44 - v, 43, top, bottom); // wrapped to the end
        Config2.moveNext();
        assertShown(0, v - 1, top, bottom);
    }

    private static Widget cell(int i) {
        int g = ItemSlots.indexOfType((byte) 80);
        // Group 80 holds cells 0-24 as fill rects and cells from 25 on as effect items.
        return i < 25 ? (Widget) ScreenManager.findFillRect(g, i) : ScreenManager.findEffectItem(g, i - 25);
    }

    /** The cursor is on cell i, shown, with the selection frame around it. */
    private static void assertOn(int i) {
        assertEquals(i, Config2.cursor);
        assertTrue(cell(i).visible);
        // Effect item 13 of group 80 is the selection frame, drawn 2 pixels outside the cell.
        Widget frame = ScreenManager.findEffectItem(ItemSlots.indexOfType((byte) 80), 13);
        assertEquals(cell(i).bounds.x - 2, frame.bounds.x);
        assertEquals(cell(i).bounds.y - 2, frame.bounds.y);
    }

    @Test
    public void colourGridMovesByRowsAndPages() {
        Config.activeSlot = 2;
        Config.slotColors[0] = 8;
        Config2.setMode(11); // 35 cells, 4 columns, 7 rows a page
        // The cursor starts on the stored colour 8.
        assertOn(8);
        assertTrue(Config2.moveDown());
        // Four columns, so down adds 4.
        assertOn(12);
        assertTrue(Config2.moveUp());
        assertOn(8);
        for (int i = 0; i < 4; i++) {
            Config2.moveDown();
        }
        assertOn(24);
        assertFalse(cell(28).visible);
        // Page one shows cells 0-27, seven rows of four, and cell 28 starts page two.
        Config2.moveDown(); // onto the second page
        assertOn(28);
        assertFalse(cell(24).visible);
        Config2.moveDown();
        assertOn(32);
        Config2.moveDown(); // past the bottom: top of the same column
        // 32 + 4 lies past the 35 cells, so the cursor wraps to the top of column 0.
        assertOn(0);
        assertFalse(cell(28).visible);
        Config2.moveUp(); // up from the top row: one page down
        // Up from row 0 moves one page, 28 cells, forward.
        assertOn(28);
        Config2.movePrev(); // back onto the first page
        assertOn(27);
    }
}
