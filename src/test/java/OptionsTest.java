/*
 * Opens Options from the main menu, toggles sound twice, and checks both the row text and
 * SoundPlayer.playbackMode after each press. It then writes progress straight into Config and
 * GameLogic and answers the reset confirmation both ways. Rows are read by index from the type-6
 * item slot and the message from the type-7 slot. The No branch must leave the planted values in
 * place; the Yes branch must zero the level, stage, intro flag and saved outfits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import org.junit.Test;

/** Options (15): the sound row toggles SoundPlayer.playbackMode and its text; reset asks, No keeps, Yes resets. */
public class OptionsTest {

    @Test
    public void soundToggleAndProgressReset() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // This loop has no bound, so it depends on entry 32 being present in the menu.
        while (row(Config2.cursor).resourceId != 32) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE, 15);
        assertEquals(36, row(0).resourceId);
        assertEquals("Sound: Off", GameHarness.text(row(0)));

        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, SoundPlayer.playbackMode);
        assertEquals("Sound: On", GameHarness.text(row(0)));
        // The game thread may spend a second creating the first player (the host's synthesizer).
        GameHarness.press(GameHarness.FIRE);
        // Polls up to 100 times at 100 ms, about ten seconds, because the text only changes once
        // the game thread has handled the press.
        for (int i = 0; i < 100 && !GameHarness.text(row(0)).equals("Sound: Off"); i++) {
            GameHarness.pause(100);
        }
        assertEquals("Sound: Off", GameHarness.text(row(0)));
        assertEquals(0, SoundPlayer.playbackMode);

        // Some progress: level 3, intro seen, one saved outfit.
        Config.level = 3;
        Config.stageIndex = 9;
        GameLogic.introShown = 1;
        // The array is sized slotStates.length + 2; the checks below only test whether it is null.
        GameLogic.savedOutfits[0] = new byte[Config.slotStates.length + 2];
        GameLogic.savedOutfitCount = 1;

        GameHarness.press(GameHarness.DOWN);
        // One DOWN from row 0 lands on the reset row, so it sits directly below the sound row.
        assertEquals(37, row(Config2.cursor).resourceId);
        GameHarness.press(GameHarness.FIRE, 4);
        assertEquals(20, messageText());
        GameHarness.press(GameHarness.RIGHT_SOFT, 15);
        // The pause lets a late reset happen, if one were triggered, before the No assertions run.
        GameHarness.pause(300);
        assertEquals("No keeps the progress", 3, Config.level);
        assertNotNull(GameLogic.savedOutfits[0]);

        GameHarness.press(GameHarness.FIRE, 4);
        GameHarness.press(GameHarness.FIRE);
        // Waits up to 5 seconds (100 × 50 ms) for message 21 to be requested before waiting for
        // state 4.
        for (int i = 0; i < 100 && Config.messageTextId != 21; i++) {
            GameHarness.pause(50); // Yes returns to 15, which then raises message 21
        }
        GameHarness.waitForState(4);
        assertEquals("reset confirmed", 21, messageText());
        assertEquals(0, Config.level);
        assertEquals(0, Config.stageIndex);
        assertEquals(0, GameLogic.introShown);
        assertNull(GameLogic.savedOutfits[0]);
        assertEquals(0, GameLogic.savedOutfitCount);
        // FIRE dismisses message 21 and returns to Options (15).
        GameHarness.press(GameHarness.FIRE, 15);
    }

    private static TextItem row(int i) {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 6), i);
    }

    private static int messageText() {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 7), 0).resourceId;
    }
}
