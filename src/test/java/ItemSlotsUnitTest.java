import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ItemSlots on a started game whose loop is held still; the test runs the timer part of a frame. */
public class ItemSlotsUnitTest {

    @BeforeClass
    public static void startAndHold() {
        GameHarness.startAndHold();
    }

    @Before
    public void clearScreen() {
        ScreenManager.resetState();
        // addItem places a new item behind the focused one, so focus is cleared between tests.
        ItemSlots.clearFocus();
    }

    private static void assertOrder(int... slots) {
        assertEquals(slots.length, ItemSlots.count);
        for (int i = 0; i < slots.length; i++) {
            assertEquals("order " + i, slots[i], ItemSlots.order[i]);
        }
    }

    @Test
    public void drawOrderFollowsAddsFocusAndRemovals() {
        ItemSlots.addItem((byte) 5);
        ItemSlots.addItem((byte) 3);
        ItemSlots.addItem((byte) 4);
        assertOrder(2, 1, 0); // the newest is drawn last (in front)
        ItemSlots.setOrder((byte) 5, 0);
        // Type 5's slot 0 moves to the front of the order; the others shift back one place.
        assertOrder(0, 2, 1);
        ItemSlots.focusIndex = 0;
        assertEquals(3, ItemSlots.addItem((byte) 2)); // goes right behind the focused one
        assertOrder(0, 3, 2, 1);
        ItemSlots.clearFocus();

        ItemSlots.setHidden((byte) 2, true);
        assertFalse(ItemSlots.isShown(3));
        // Slot 2 holds type 4; its fill rect is kept to check that it moves with the slot.
        Widget fill4 = ScreenManager.findFillRect(2, 0);
        ItemSlots.removeItem((byte) 3); // slot 1: the slots above move down
        assertOrder(0, 2, 1);
        assertEquals(1, ItemSlots.indexOfType((byte) 4));
        assertEquals(2, ItemSlots.indexOfType((byte) 2));
        assertSame(fill4, ScreenManager.findFillRect(1, 0));
        assertEquals(1, fill4.layerId);
        // Type 2 moved from slot 3 to slot 2, so its hidden bit is now bit 2.
        assertEquals(1 << 2, ItemSlots.hiddenMask); // the hidden bit moved with its item
    }

    @Test
    public void setItemPositionLaysOutThatPosition() {
        int slot = ItemSlots.addItem((byte) 1); // loading bar: 11 positions, no timer
        assertEquals(0, ItemSlots.tickingMask);
        ItemSlots.setItemPosition((byte) 1, 5);
        assertEquals(5, ItemSlots.getPosition((byte) 1));
        // Position 5 of the range 0-10 is the half-way fill.
        assertEquals(48, ScreenManager.findFillRect(slot, 5).bounds.width); // fill at 50%
    }

    /** Frames of the loop's timer work, each after the 150 ms of a slide position. */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // 170 ms is more than one 150 ms position, so each frame advances the slide by exactly
            // one.
            GameHarness.pause(170);
            // Empties the queue and its active mask, as in EventQueueUnitTest, so only this
            // frame's events are seen.
            EventQueue.postEvent(1);
            EventQueue.clearAll();
            // The timer is ticked before updateItems, which reads the elapsed time.
            Ticker.tick();
            ItemSlots.updateItems();
        }
    }

    private static void assertHeldAt(int slot, int position, int textId) {
        assertEquals(position, ItemSlots.getPosition((byte) 20));
        // Event 14 with arg 20 marks the slide as suspended; 15 marks a resume and 16 the end.
        assertTrue(EventQueue.isQueued(14, 20)); // suspended
        assertEquals(1 << slot, ItemSlots.suspendedMask);
        assertEquals(0, ItemSlots.tickingMask);
        assertEquals(textId, ScreenManager.findTextItem(slot, 0).resourceId);
    }

    @Test
    public void slideAnimatesThroughPositionsAndHoldsWhereSuspended() {
        Config.pageTextId = 451;
        int slot = ItemSlots.addItem((byte) 20); // 9 positions of 150 ms; holds at 4, 6 and 8
        assertEquals(1 << slot, ItemSlots.tickingMask);
        for (int p = 1; p < 4; p++) {
            frames(1);
            assertEquals(p, ItemSlots.getPosition((byte) 20));
        }
        frames(1);
        assertHeldAt(slot, 4, 451);
        frames(1);
        // While suspended, a further frame does not move the slide.
        assertEquals(4, ItemSlots.getPosition((byte) 20));

        ItemSlots.setSuspended(slot, false);
        assertTrue(EventQueue.isQueued(15, 20));
        assertEquals(1 << slot, ItemSlots.tickingMask);
        // Two frames go from position 4 to 6, the next hold.
        frames(2);
        assertHeldAt(slot, 6, 452);
        ItemSlots.setSuspended(slot, false);
        frames(2);
        assertHeldAt(slot, 8, 453);
        ItemSlots.setSuspended(slot, false);
        frames(1); // past the last position: finished
        assertTrue(EventQueue.isQueued(16, 20));
        assertEquals(8, ItemSlots.getPosition((byte) 20));
        // After the end, the slide stays at its last position with its suspended bit still set.
        assertEquals(1 << slot, ItemSlots.suspendedMask);
    }
}
