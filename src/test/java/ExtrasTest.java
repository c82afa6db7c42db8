import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Extras menu (14) -> info page (24): each title opens its body text (title id + 1); back returns to the list. */
public class ExtrasTest {

    @Test
    public void eachTitleShowsItsBody() {
        GameHarness.start();
        GameHarness.toMainMenu();
        // Text 33 is the main-menu row that opens the extras menu (state 14).
        while (menuRow(Config2.cursor) != 33) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE, 14);
        assertEquals(12, Config2.mode);
        for (int row = 0; row < 5; row++) {
            int title = menuRow(row);
            // Back keeps the cursor on the row it left, so after DOWN the cursor equals the loop
            // index.
            assertEquals(row, Config2.cursor);
            GameHarness.press(GameHarness.FIRE, 24);
            // The page adds item type 10 twice; the second one holds the text.
            int page = ItemSlots.indexOfType((byte) 10) + 1;
            assertEquals("body of title " + title, title + 1, ScreenManager.findTextItem(page, 0).resourceId);
            GameHarness.press(GameHarness.RIGHT_SOFT, 14);
            GameHarness.press(GameHarness.DOWN);
        }
        // Back from the extras menu returns to the main menu.
        GameHarness.press(GameHarness.RIGHT_SOFT, 11);
    }

    private static int menuRow(int row) {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 6), row).resourceId;
    }
}
