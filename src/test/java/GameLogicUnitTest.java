import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameLogic's outfit rules, called on a started game whose loop is held still (paused). */
public class GameLogicUnitTest {

    @BeforeClass
    public static void startAndHold() {
        // With the loop held, GameLogic's calls do not run alongside a frame that changes the same
        // statics.
        GameHarness.startAndHold();
    }

    @Before
    public void noOutfit() {
        ScreenManager.resetState();
        GameLogic.resetOutfit();
        // Stage 0 and both flags off are the baseline the expected ranges below assume.
        Config.stageIndex = 0;
        Config.bonusRound = false;
        Config.freeDressing = false;
    }

    /** Runs selectNext (true) or selectPrevious as the slot editor does; returns the slot's item. */
    private static int step(int group, boolean next) {
        Config.activeSlot = group;
        if (next) {
            GameLogic.selectNext(group);
        } else {
            GameLogic.selectPrevious(group);
        }
        int item = Config.slotStates[group];
        // A slot's item is on screen exactly when the slot holds one; -1 means none and no item is
        // added.
        assertEquals(item != -1, item != -1 && ItemSlots.containsType(item));
        return item;
    }

    @Test
    public void selectNextAndPreviousCycleThroughTheGroupAndNone() {
        for (int i = 0; i < 6; i++) {
            // Group 0 runs from item 72 to 77.
            assertEquals(72 + i, step(0, true));
            // Only one item of a group is shown at a time.
            assertFalse(i > 0 && ItemSlots.containsType(72 + i - 1)); // the previous one is taken off
        }
        assertEquals(-1, step(0, true)); // past the end: no item
        assertEquals(77, step(0, false)); // back from none: the last one
        assertEquals(76, step(0, false));
    }

    @Test
    public void stageCodesLimitTheRange() {
        Config.stageIndex = 1; // code 11: group 1 only up to keyRange40 (40..43)
        for (int i = 0; i < 4; i++) {
            assertEquals(40 + i, step(1, true));
        }
        assertEquals(-1, step(1, true));
        assertEquals(43, step(1, false));

        GameLogic.resetOutfit();
        Config.stageIndex = 7; // code 22: group 2 starts past keyRange49 (21..39)
        assertEquals(21, step(2, true));
        // Previous from the first item goes to none, and previous from none wraps to the last, 39.
        assertEquals(-1, step(2, false)); // back from the start: none
        assertEquals(39, step(2, false));
    }

    /**
     * slotItems are (slot, item) pairs.
     */
    private static boolean matched(int layout, int... slotItems) {
        GameLogic.clearSlotStates();
        for (int i = 0; i < slotItems.length; i += 2) {
            Config.slotStates[slotItems[i]] = (byte) slotItems[i + 1];
        }
        return GameLogic.isOutfitMatched(layout);
    }

    @Test
    public void layoutMatchesOnAStrictMajorityOfItsRows() {
        // layout 0 has five rows: three must match
        assertFalse(matched(0, 5, 68, 0, 72));
        // Slots 5, 0 and 3 give three matching rows out of five.
        assertTrue(matched(0, 5, 68, 0, 72, 3, 61));
        assertFalse(matched(0, 5, 68, 2, 49, 1, 99));
        Config.slotColors[0] = 2; // slot 2's colour is in the colour row
        assertTrue(matched(0, 5, 68, 2, 49));
        assertFalse(matched(0, 5, 68, 0, 72)); // ...but only while slot 2 is filled
        // layout 2 has one row: one match is a majority
        assertTrue(matched(2, 0, 72));
        assertFalse(matched(2, 0, 74));
        // layout 8: every row is the wildcard {1}
        assertFalse(matched(8, 0, 75, 5, 69));
        assertTrue(matched(8, 0, 75, 5, 69, 1, 40));
    }

    @Test
    public void saveStateAddsANewRecordOrOverwritesTheChosenOne() {
        GameLogic.clearSavedOutfits();
        // Cursor 0 picks the first record for saveOutfit.
        Config2.savedCursors[9] = 0;
        Config.slotStates[0] = 72;
        Config.slotStates[1] = 40;
        Config.slotColors[0] = 3; // slot 2 is empty: its colour is not kept
        Config.slotColors[1] = 30;
        GameLogic.saveOutfit();
        assertEquals(1, GameLogic.savedOutfitCount);
        // Nine bytes: slotStates 0-6, then slotColors 0 and 1. On a new record, colour 0 is stored
        // as -1 while slot 2 is empty.
        assertArrayEquals(new byte[] { 72, 40, -1, -1, -1, -1, -1, -1, 30 }, GameLogic.savedOutfits[0]);

        Config.slotStates[0] = 73; // the same slot again: overwritten, colours stored as they are
        GameLogic.saveOutfit();
        assertEquals(1, GameLogic.savedOutfitCount);
        assertArrayEquals(new byte[] { 73, 40, -1, -1, -1, -1, -1, 3, 30 }, GameLogic.savedOutfits[0]);

        Config2.savedCursors[9] = 1; // an empty slot: a new record
        Config.slotStates[2] = 49;
        GameLogic.saveOutfit();
        assertEquals(2, GameLogic.savedOutfitCount);
        assertArrayEquals(new byte[] { 73, 40, 49, -1, -1, -1, -1, 3, 30 }, GameLogic.savedOutfits[1]);
        // Only two records exist; the next place is still null.
        assertNull(GameLogic.savedOutfits[2]);
    }
}
