/*
 * Drives EventQueue's static state directly, with no game started. The tests cover the 30-place
 * queue, removal by event kind, dispatch to a handler set up by hand, the key filter applied when
 * pending events are flushed, and saving pending events with pushState and popState. The queue and
 * ScreenManager.modal are statics shared by every test, so each test relies on the reset in
 * emptyQueue.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** EventQueue without a device: queue capacity, removal, and the key filter of flushPending. */
public class EventQueueUnitTest {

    @Before
    public void emptyQueue() {
        // Posting first guarantees the condition the inline comment relies on, whatever the
        // previous test left behind.
        EventQueue.postEvent(1);
        EventQueue.clearAll(); // clears the mask too, as the queue is not empty
        ScreenManager.modal = false;
    }

    @Test
    public void postBeyondCapacityIsDroppedButMarkedActive() {
        // Thirty posts take every place with args 0 to 29, so the post of kind 40 is lost from the
        // queue yet still sets kind 40's active flag.
        for (int i = 0; i < 30; i++) {
            EventQueue.postEventWithArg(7, i);
        }
        EventQueue.postEventWithArg(40, 99);
        assertTrue(EventQueue.isQueued(7, 29));
        assertTrue(EventQueue.isActive(40));
        assertFalse(EventQueue.isQueued(40, 99));
        // All thirty entries are kind 7, so removing that kind empties the queue and the next post
        // of kind 40 is stored.
        EventQueue.removeEvent(7); // makes room again
        assertFalse(EventQueue.hasEvents());
        EventQueue.postEventWithArg(40, 1);
        assertTrue(EventQueue.isQueued(40, 1));
    }

    @Test
    public void removeEventKeepsTheOthersInOrder() {
        final StringBuilder seen = new StringBuilder();
        // The widget appends each arg it is given, so the dispatch order for kind 9 can be read
        // back as a string.
        EventQueue.handlers[9] = new Widget[] { new Widget(null) {
            public void handleEvent(int event, int arg) {
                seen.append(arg);
            }

            public void paint(Graphics g) {
            }

            public void release() {
            }
        } };
        EventQueue.handlerCounts[9] = 1;
        int[][] posts = { { 5, 1 }, { 9, 2 }, { 5, 3 }, { 9, 4 }, { 9, 6 } };
        for (int[] p : posts) {
            EventQueue.postEventWithArg(p[0], p[1]);
        }
        // This removes args 1 and 3; the remaining kind 9 args 2, 4 and 6 dispatch in post order,
        // which gives "246".
        EventQueue.removeEvent(5);
        assertFalse(EventQueue.isActive(5));
        assertFalse(EventQueue.isQueued(5, 3));
        EventQueue.dispatchEvents();
        assertEquals("246", seen.toString());
        // Clearing the handlers keeps this widget from receiving events in later tests.
        EventQueue.clearHandlers();
    }

    @Test
    public void modalScreenLetsOnlyTheStarKeyThrough() {
        // While modal is on, the flush keeps only the * press (42) among key and pointer events;
        // kind 21 is queued as posted.
        ScreenManager.modal = true;
        EventQueue.addPending(0, -5); // key press: select
        EventQueue.addPending(0, 42); // key press: *
        EventQueue.addPending(2, 53); // key release
        EventQueue.addPending(3, 7); // pointer kinds 3-5 are held back too
        EventQueue.addPending(21, 0); // other events pass
        EventQueue.flushPending();
        assertFalse(EventQueue.hasPending());
        assertTrue(EventQueue.isQueued(0, 42));
        assertFalse(EventQueue.isQueued(0, -5));
        assertFalse(EventQueue.isActive(2));
        assertFalse(EventQueue.isActive(3));
        assertTrue(EventQueue.isQueued(21, 0));

        ScreenManager.modal = false;
        // With modal off, the flush turns digit code 53 into -5, drops 999 without queueing it as
        // -128, and lets pointer kind 3 through.
        EventQueue.addPending(0, 53); // digit 5 is select
        EventQueue.addPending(0, 999); // unknown key: dropped
        EventQueue.addPending(3, 7);
        EventQueue.flushPending();
        assertTrue(EventQueue.isQueued(0, -5));
        assertFalse(EventQueue.isQueued(0, 999));
        assertFalse(EventQueue.isQueued(0, -128));
        assertTrue(EventQueue.isQueued(3, 7));
    }

    @Test
    public void popStateKeepsPendingEventsWithinCapacity() {
        for (int i = 0; i < 15; i++) {
            EventQueue.addPending(21, i);
        }
        // pushState runs before the flush and clearAll, and the assertions below show the fifteen
        // kind 21 events return only through popState.
        EventQueue.pushState(false);
        EventQueue.flushPending();
        EventQueue.clearAll();
        for (int i = 0; i < 20; i++) {
            EventQueue.addPending(22, i);
        }
        EventQueue.popState(); // the saved 15 follow the 20, as far as the 30 places go
        EventQueue.flushPending();
        // 20 + 15 = 35 exceeds 30, so only saved args 0 to 9 fit: (21, 9) is queued and (21, 10)
        // is not.
        assertTrue(EventQueue.isQueued(22, 19));
        assertTrue(EventQueue.isQueued(21, 9));
        assertFalse(EventQueue.isQueued(21, 10));
    }
}
