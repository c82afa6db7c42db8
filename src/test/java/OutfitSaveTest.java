import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saved outfits: the play menu's saved outfits (item 7) lists the save slots; an outfit dressed in
 * an empty slot is saved on leaving the wardrobe (message 297, yes), shows in the list as
 * "Outfit 1", and opens again in the wardrobe.
 */
public class OutfitSaveTest {

    static final int FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;

    @Test
    public void savedOutfitIsListedAndReopens() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.go(FIRE, 12, 6);
        // Two rows down from the first play-menu entry is saved outfits.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.go(FIRE, 20, 9); // saved outfits
        assertEquals(294, GameHarness.label(9, 0)); // empty slot
        GameHarness.go(FIRE, 26, 78);
        GameHarness.go(FIRE, 27, 79); // category 0: slot 5, on its first item
        // Moves slot 5 from its first item, 68, to the next, 69.
        GameHarness.press(GameHarness.RIGHT); // the next item
        GameHarness.waitUntil("second item", () -> Config.slotStates[5] == 69);
        GameHarness.go(BACK, 26, 78);
        // Leaving the wardrobe after dressing in an empty slot raises the save question (state 4).
        GameHarness.go(BACK, 4, 8);
        assertEquals(297, Config.messageTextId); // save this outfit?
        GameHarness.go(FIRE, 20, 9); // yes

        assertEquals(1, GameLogic.savedOutfitCount);
        // Nine bytes. Only slot 5 is set, and every other byte is -1.
        assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, 69, -1, -1, -1 }, GameLogic.savedOutfits[0]);
        // -1: the row shows built text instead of a text id.
        assertEquals(-1, GameHarness.label(9, 0));
        assertEquals("Outfit 1", GameHarness.text(9, 0));
        // The next save slot stays empty.
        assertEquals(294, GameHarness.label(9, 1));

        // FIRE on the saved row opens the wardrobe already dressed in it.
        GameHarness.go(FIRE, 26, 78);
        assertEquals(69, Config.slotStates[5]);
        assertTrue(ItemSlots.containsType(69)); // the garment is dressed
    }
}
