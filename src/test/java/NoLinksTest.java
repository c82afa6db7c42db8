import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Started without a JAD there are no link properties, so the main menu leaves out entry 38 (the link screen). */
public class NoLinksTest {

    @Test
    public void mainMenuHasNoLinkEntry() {
        // null starts without a JAD.
        GameHarness.start(null);
        GameHarness.toMainMenu();
        int[] ids = { 42, 32, 33, 34, 35 };
        assertArrayEquals(ids, Config2.modeEntries[0]);
        int slot = ItemSlots.indexOfType((byte) 6);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], ScreenManager.findTextItem(slot, i).resourceId);
        }
        // Without entry 38, row 1 is Options (32), which opens state 15.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE, 15);
    }
}
