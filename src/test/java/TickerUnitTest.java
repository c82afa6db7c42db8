import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Ticker without a device (new tasks wait for startTask); events via EventQueue. */
public class TickerUnitTest {

    @Before
    public void freshTimers() {
        RandomSource.seed = 12345L; // fixed generation tags
        Ticker.cancelAllTasks();
        Ticker.pendingDelta = -1; // the next tick counts 0 ms
        // A zero-length tick, so later ticks measure time from here.
        Ticker.tick();
    }

    /** Lets time pass, then runs one tick and returns whether it posted (event, arg). */
    private static boolean tickPosts(int event, int arg) {
        // 40 ms is longer than the 20 ms period, so every started task is due on this tick.
        GameHarness.pause(40);
        EventQueue.postEvent(1);
        // Emptying the queue first means isQueued sees only what this tick posts.
        EventQueue.clearAll();
        Ticker.tick();
        return EventQueue.isQueued(event, arg);
    }

    private static boolean paused(int handle) {
        // A handle's low 16 bits pick its slot, which is the bit tested in the paused mask; the
        // upper bits tell reuses of one slot apart.
        return (Ticker.getPausedMask() & 1 << (handle & 0xFFFF)) != 0;
    }

    @Test
    public void oneShotFiresOnceRepeatingKeepsFiring() {
        int once = Ticker.scheduleEventWithArg(20, 40, 1, false);
        int again = Ticker.scheduleEventWithArg(20, 41, 2, true);
        int idle = Ticker.scheduleEvent(20, 42, false); // never started
        Ticker.startTask(once);
        Ticker.startTask(again);
        assertTrue(tickPosts(40, 1));
        assertTrue(EventQueue.isQueued(41, 2));
        // The one-shot is gone after firing once, while the repeating task posts again.
        assertFalse(tickPosts(40, 1));
        assertTrue(EventQueue.isQueued(41, 2));
        assertFalse(EventQueue.isActive(42));
        // the one-shot's slot is free again
        assertEquals(once & 0xFFFF, Ticker.scheduleEvent(20, 43, false) & 0xFFFF);
        assertFalse(paused(again));
        assertTrue(paused(idle));
    }

    @Test
    public void cancelledHandleDoesNotTouchTheNextTaskInItsSlot() {
        int old = Ticker.scheduleEvent(20, 44, false);
        Ticker.cancelTask(old);
        int next = Ticker.scheduleEvent(20, 45, false);
        assertEquals(old & 0xFFFF, next & 0xFFFF);
        // Same slot but a different handle, so the stale-handle calls below can be told apart from
        // the new task.
        assertNotEquals(old, next);
        Ticker.startTask(old); // stale: must not start the new task
        assertTrue(paused(next));
        assertFalse(tickPosts(45, 0));
        Ticker.startTask(next);
        Ticker.cancelTask(old); // stale: must not cancel it either
        Ticker.pauseTask(old); // nor pause it
        assertTrue(tickPosts(45, 0));
    }

    @Test
    public void pausedMaskSavesAndRestoresRunningTasks() {
        int a = Ticker.scheduleEvent(20, 46, true);
        int b = Ticker.scheduleEvent(20, 47, true);
        int c = Ticker.scheduleEvent(20, 48, true);
        Ticker.startTask(a);
        Ticker.startTask(b);
        Ticker.startTask(c);
        Ticker.pauseTask(b); // pauses b again
        assertFalse(paused(a) || paused(c));
        assertTrue(paused(b));
        int saved = Ticker.getPausedMask();

        Ticker.pauseTask(-1000); // all paused, as a frozen level does
        assertTrue(paused(a) && paused(c));
        assertFalse(tickPosts(46, 0) || EventQueue.isActive(48));

        Ticker.startTask(b); // started meanwhile
        Ticker.setPausedMask(saved); // clear bits restart, set bits leave a task as it is
        assertFalse(paused(a) || paused(b) || paused(c));
        assertTrue(tickPosts(46, 0));
        assertTrue(EventQueue.isActive(47) && EventQueue.isActive(48));
    }

    @Test
    public void noTaskWhenAllTwentySlotsAreInUse() {
        for (int i = 0; i < 20; i++) {
            Ticker.startTask(Ticker.scheduleEvent(20, 49, false));
        }
        // With all twenty slots taken, scheduling returns -1 instead of a handle.
        assertEquals(-1, Ticker.scheduleEvent(20, 50, false));
        assertTrue(tickPosts(49, 0));
    }
}
