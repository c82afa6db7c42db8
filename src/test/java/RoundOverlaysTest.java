import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Overlays: hiding and showing the canvas pauses the main menu (state 6) and opens the game menu
 * (state 5) in a round; `*` opens the game menu in a round. Resume returns to the screen below as
 * it was, without building it again; Quit, confirmed, leaves the round for the play menu.
 */
public class RoundOverlaysTest {

    static final int FIRE = GameHarness.FIRE;

    @Test
    public void pauseAndGameMenuReturnToTheScreenBelow() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.DOWN);
        // The cursor must be on row 1 before the snapshot.
        GameHarness.waitUntil("second entry", () -> Config2.cursor == 1);
        byte[] mainMenu = slotTypes();
        // Kept to check with assertSame that Resume reuses this item rather than rebuilding it.
        TextItem entry = ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 6), 1);
        // The canvas is hidden for 100 ms and then shown again.
        hideAndShow(6);
        assertEquals(27, GameHarness.label(7, 0)); // "Paused"
        assertTrue(ItemSlots.containsType(6)); // over the menu
        GameHarness.press(FIRE, 11); // continue
        // One frame passes after continuing before the slots are compared.
        GameHarness.nextFrame();
        assertArrayEquals(mainMenu, slotTypes());
        assertSame(entry, ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 6), 1));
        assertEquals(1, Config2.cursor);
        // Back to row 0, so the next FIRE picks the first entry.
        GameHarness.press(GameHarness.UP);

        GameHarness.go(FIRE, 12, 6);
        // The play menu Quit should return to.
        byte[] playMenu = slotTypes();
        GameHarness.go(FIRE, 21, 14);
        GameHarness.go(GameHarness.RIGHT_SOFT, 23, 15);
        GameHarness.press(FIRE);
        GameHarness.waitForState(22);
        LevelPlayTest.sub(0);
        GameHarness.press(FIRE);
        LevelPlayTest.sub(1);
        byte[] round = slotTypes();
        TextItem question = ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 14), 0);

        // `*` opens the game menu (state 5) over the round.
        GameHarness.go(GameHarness.STAR, 5, 7);
        assertTrue(ItemSlots.containsType(14)); // over the round
        byte[][] items = ((ListView) ScreenManager.findListView(ItemSlots.indexOfType((byte) 7))).items;
        // The menu rows are compared with the bytes of pack entries 24 and 26.
        assertArrayEquals(ImageLoader.loadBytes(24), items[0]); // Resume, Sound, Quit
        assertArrayEquals(ImageLoader.loadBytes(26), items[2]);
        GameHarness.press(FIRE, 22); // Resume
        LevelPlayTest.sub(1);
        assertArrayEquals(round, slotTypes());
        assertSame(question, ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 14), 0));
        assertEquals(97, question.resourceId);
        GameHarness.press(FIRE);
        // The round must still take keys after Resume.
        LevelPlayTest.sub(2); // the round takes keys again

        hideAndShow(5); // in a round the game menu stands for the pause screen
        // Quit is the third row.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE); // Quit
        GameHarness.waitUntil("quit to the menu?", () -> GameHarness.label(7, 0) == 22);
        GameHarness.go(FIRE, 12, 6); // yes
        assertFalse(ItemSlots.containsType(14));
        assertArrayEquals(playMenu, slotTypes());
        // Quitting leaves no slots suspended.
        assertEquals(0, ItemSlots.suspendedMask);
    }

    private static void hideAndShow(int state) {
        CMIDlet.screen.hideNotify();
        GameHarness.pause(100);
        CMIDlet.screen.showNotify();
        GameHarness.waitForState(state);
        // The overlay's item type 7 must be present before continuing.
        GameHarness.waitUntil("overlay", () -> ItemSlots.containsType(7));
        GameHarness.nextFrame();
    }

    /** The item types in slot order. */
    private static byte[] slotTypes() {
        // The types array can be longer than the slots in use, so it is cut to ItemSlots.count.
        return Arrays.copyOf((byte[]) GameHarness.field(ItemSlots.class, "types", null), ItemSlots.count);
    }
}
