import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * With the built JAD (Link-1, Link-2) the main menu has entry 38; the link screen (7) cycles its options with
 * left/right, select hands the option's URL to platformRequest, back returns to the main menu.
 */
public class LinkScreenTest {

    @Test
    public void linkScreenCyclesAndRequestsTheUrl() throws Exception {
        // The host reports from its own thread, so the list must be safe for concurrent adds.
        final List<String> requests = new CopyOnWriteArrayList<String>();
        // Every host message's text is collected. Only platformRequest messages are expected here.
        Message.addListener((level, title, text, e) -> requests.add(text));
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.DOWN);
        assertEquals(38, ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 6), 1).resourceId);
        // One DOWN from row 0 lands on entry 38, which is row 1 with the links present.
        assertEquals(1, Config2.cursor);
        GameHarness.press(GameHarness.FIRE, 7);
        assertFalse("the link screen hides the soft-key bar", ScreenManager.showLabels);
        ButtonItem links = (ButtonItem) ScreenManager.sprites[ItemSlots.indexOfType((byte) 0)][0];

        // {key to press first (0 = none), description shown, URL handed over}
        Object[][] steps = { { 0, 481, "http://localhost/link-1" }, { GameHarness.RIGHT, 482, "http://localhost/link-2" },
                { GameHarness.RIGHT, 481, "http://localhost/link-1" }, { GameHarness.LEFT, 482, "http://localhost/link-2" } };
        for (int n = 0; n < steps.length; n++) {
            Object[] step = steps[n];
            // 0 in the first column means no key is pressed before checking.
            if ((Integer) step[0] != 0) {
                GameHarness.press((Integer) step[0]);
            }
            assertEquals(step[1], description(links));
            GameHarness.press(GameHarness.FIRE);
            assertEquals(step[2], ButtonItem.selectedValue);
            // Waits up to 50 × 20 ms = 1 s for this select's request.
            for (int i = 0; i < 50 && requests.size() <= n; i++) {
                GameHarness.pause(20); // the host reports the request from a thread of its own
            }
            // Exactly one request per select: none missing and none doubled.
            assertEquals(n + 1, requests.size());
            assertEquals("MIDlet requests that the device handle the following URL: " + step[2], requests.get(n));
            // Select stays on the link screen (state 7).
            assertEquals(7, CMIDlet.gameLoop.state);
        }

        // Back returns to the main menu (11), clears the selected URL and keeps the cursor on the
        // entry.
        GameHarness.press(GameHarness.RIGHT_SOFT, 11);
        assertNull(ButtonItem.selectedValue);
        assertEquals(1, Config2.cursor);
    }

    private static int description(ButtonItem links) throws Exception {
        // optionList is read by reflection.
        Field f = ButtonItem.class.getDeclaredField("optionList");
        f.setAccessible(true);
        return ((TextItem) f.get(links)).resourceId;
    }
}
