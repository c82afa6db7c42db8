/*
 * Drives the main menu by key presses through GameHarness and reads the cursor and text ids back
 * from Config2 and ScreenManager. moveTo walks the cursor down to an entry's text id, FIRE opens
 * its screen, and RIGHT_SOFT returns to state 11. The game-loop thread is captured before the menu
 * is reached, so that after the confirmed exit the test can join it and check that it has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Every main-menu entry opens its screen and Back returns; Exit asks, No stays, Yes ends the MIDlet. */
public class MainMenuTest {

    @Test
    public void entriesOpenTheirScreensAndExitEndsTheGame() throws InterruptedException {
        GameHarness.start();
        // This lookup has to happen while GameLoop.run is still on a thread's stack; once the loop
        // has ended it can no longer be found.
        Thread loop = gameThread();
        GameHarness.toMainMenu();
        // Entry 38 (link screen) is covered by LinkScreenTest.
        int[][] entries = { { 42, 12 }, { 32, 15 }, { 33, 14 }, { 34, 25 } };
        for (int[] entry : entries) {
            int row = moveTo(entry[0]);
            GameHarness.press(GameHarness.FIRE, entry[1]);
            GameHarness.press(GameHarness.RIGHT_SOFT, 11);
            assertEquals("cursor kept after back from " + entry[1], row, Config2.cursor);
            assertEquals(entry[0], menuLabel(row).resourceId);
        }

        moveTo(35);
        GameHarness.press(GameHarness.FIRE, 4);
        assertEquals(19, messageText());
        GameHarness.press(GameHarness.RIGHT_SOFT, 11);
        // The pause gives a late exit time to take effect before the state is checked.
        GameHarness.pause(300);
        assertEquals(11, CMIDlet.gameLoop.state);
        // The value 2 is what the confirmed exit produces below, so No must leave CMIDlet.state at
        // something else.
        assertNotEquals(2, CMIDlet.state);
        assertEquals(35, menuLabel(Config2.cursor).resourceId);

        GameHarness.press(GameHarness.FIRE, 4);
        assertEquals(19, messageText());
        GameHarness.press(GameHarness.FIRE);
        // The timeout turns a loop that never ends into a failed assertion instead of a hung test.
        loop.join(5000);
        assertEquals(2, CMIDlet.state);
        assertFalse("game loop ended", loop.isAlive());
    }

    private static TextItem menuLabel(int row) {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 6), row);
    }

    private static int messageText() {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 7), 0).resourceId;
    }

    /** Moves the main-menu cursor down to the entry with the given text id and returns its row. */
    private static int moveTo(int textId) {
        // At most six presses, the menu's length with the link entry, so an id that is never
        // reached stops the loop and the assertion below fails.
        for (int i = 0; i < 6 && menuLabel(Config2.cursor).resourceId != textId; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(textId, menuLabel(Config2.cursor).resourceId);
        return Config2.cursor;
    }

    private static Thread gameThread() {
        // Scans every live thread's stack for a GameLoop.run frame and returns the first thread
        // that has one.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameLoop") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        throw new AssertionError("no game loop thread");
    }
}
