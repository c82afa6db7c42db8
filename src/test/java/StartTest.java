/*
 * Starts the game, answers No to the sound prompt, continues past the splash, and checks the main
 * menu built with the link entry present. Entry ids come from Config2.modeEntries[0] and labels
 * are read from the type-6 slot, so the ids, the visible texts and their order must all agree,
 * with the cursor on the first row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import org.junit.Test;

/** The game loads the pack, asks for sound (state 8), shows the splash (10) and reaches the main menu (11). */
public class StartTest {

    @Test
    public void startReachesMainMenu() throws Exception {
        GameHarness.start();
        // Equal counts show that the pack was fully loaded by the time the prompt appeared.
        assertEquals("whole pack loaded", ImageLoader.totalCount, ImageLoader.loadedCount);
        TextItem prompt = ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 2), 0);
        assertEquals(31, prompt.resourceId);
        assertEquals("Enable sound?", GameHarness.text(prompt));

        GameHarness.press(GameHarness.RIGHT_SOFT, 10);
        assertEquals("No turns sound off", 0, SoundPlayer.playbackMode);
        GameHarness.press(GameHarness.FIRE, 11);

        int[] ids = { 42, 38, 32, 33, 34, 35 };
        String[] texts = { "Play", "More games", "Options", "Extras", "Credits", "Exit" };
        assertArrayEquals(ids, Config2.modeEntries[0]);
        int slot = ItemSlots.indexOfType((byte) 6);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], ScreenManager.findTextItem(slot, i).resourceId);
            assertEquals(texts[i], GameHarness.text(ScreenManager.findTextItem(slot, i)));
        }
        assertEquals(0, Config2.cursor);
    }
}
