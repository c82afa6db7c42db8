/**
 * Event queue system */
public final class EventQueue {

    /**
     * One bit per event id across two ints, so ids run 0 to 63; id 37 sets word 1, bit 5.
     * postEventWithArg sets a bit even when the queue is full, and only removeEvent, clearAll and
     * clearStarKeyPresses clear bits; dispatchEvents leaves them set.
     */
    private static int[] activeMask = new int[2];

    /**
     * Parallel arrays with room for 30 entries; only indexes below eventCount are valid, kept in
     * posting order.
     */
    private static int[] eventIds = new int[30];
    private static int[] eventArgs = new int[30];
    private static int eventCount = 0;

    /**
     * Staging buffer with the same layout; flushPending moves its entries into the queue.
     */
    private static int[] pendingIds = new int[30];
    private static int[] pendingArgs = new int[30];
    private static int pendingCount = 0;

    /** Event handlers: [event_id][handler_index] */
    public static Widget[][] handlers = new Widget[50][];

    /** Number of handlers per event */
    public static int[] handlerCounts = new int[50];

    /** Saved state for push/pop */
    private static int[][] savedIds;
    /**
     * Three-deep stacks indexed by savedDepth, allocated on the first pushState call.
     */
    private static int[][] savedArgs;
    private static int[] savedCounts;
    private static int[][] savedPendingIds;
    private static int[][] savedPendingArgs;
    private static int[] savedPendingCounts;
    private static Widget[][][] savedHandlers;
    private static int[][] savedMask;
    private static int savedDepth;

    /**
     * Walks the queue in posting order and calls each event's handlers in index order, skipping
     * null slots. The queue and activeMask are not cleared here. The id must be below 50, and
     * handlers[id] must exist whenever its count is above zero.
     */
    public static void dispatchEvents() {
        for (int i = 0; i < eventCount; i++) {
            int evtId = eventIds[i];
            int evtArg = eventArgs[i];
            for (int j = 0; j < handlerCounts[evtId]; j++) {
                if (handlers[evtId][j] != null) {
                    handlers[evtId][j].handleEvent(evtId, evtArg);
                }
            }
        }
    }

    public static final boolean hasEvents() {
        return eventCount > 0;
    }

    public static void postEvent(int eventId) {
        postEventWithArg(eventId, 0);
    }

    /**
     * Id -1 is ignored. The mask bit is set before the capacity check, so an event dropped because
     * the queue already holds 30 entries still reports true from isActive.
     */
    public static void postEventWithArg(int eventId, int eventArg) {
        if (eventId == -1) {
            return;
        }
        activeMask[eventId >> 5] |= (1 << (eventId & 31));
        if (eventCount >= 30) {
            return;
        }
        eventIds[eventCount] = eventId;
        eventArgs[eventCount++] = eventArg;
    }

    public static final boolean hasPending() {
        return pendingCount > 0;
    }

    public static void postDefault() {
        addPending(21, 0);
    }

    /**
     * Same capacity rule as the queue, but no mask bit is set; entries wait here until
     * flushPending.
     */
    public static void addPending(int eventId, int eventArg) {
        if (eventId == -1) {
            return;
        }
        if (pendingCount >= 30) {
            return;
        }
        pendingIds[pendingCount] = eventId;
        pendingArgs[pendingCount++] = eventArg;
    }

    /**
     * Each entry is re-posted through postEventWithArg, so the 30-entry queue limit applies again.
     * Ids 3, 4 and 5 are dropped while ScreenManager.modal is set.
     */
    public static void flushPending() {
        for (int i = 0; i < pendingCount; i++) {
            // Ids 0 and 2 carry a key code, which mapKeyCode translates. While ScreenManager.modal
            // is set, only code 42 passes through, and code -128 is always dropped.
            if (pendingIds[i] == 0 || pendingIds[i] == 2) {
                int keyCode = ScreenManager.mapKeyCode(pendingArgs[i]);
                if (ScreenManager.modal && keyCode != 42) {
                    continue;
                }
                if (keyCode == -128) {
                    continue;
                }
                postEventWithArg(pendingIds[i], keyCode);
            }
            else if ((pendingIds[i] != 3 && pendingIds[i] != 4 && pendingIds[i] != 5) || !ScreenManager.modal) {
                postEventWithArg(pendingIds[i], pendingArgs[i]);
            }
        }
        // The buffer is emptied even for entries that were filtered out or did not fit.
        pendingCount = 0;
    }

    public static boolean hasAnyActive() {
        for (int i = 0; i < activeMask.length; i++) {
            if (activeMask[i] != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isActive(int eventId) {
        if ((activeMask[eventId >> 5] & (1 << (eventId & 31))) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The mask bit rejects the event quickly; only when the bit is set is the queue scanned for
     * the exact id and argument pair.
     */
    public static boolean isQueued(int eventId, int eventArg) {
        if ((activeMask[eventId >> 5] & (1 << (eventId & 31))) == 0) {
            return false;
        }
        for (int i = 0; i < eventCount; i++) {
            if (eventIds[i] == eventId && eventArgs[i] == eventArg) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compacts the queue in place and keeps its order. For ids [5,7,5,9], removing 5 moves 7 to
     * index 0 and 9 to index 1, so eventCount becomes 2.
     */
    public static void removeEvent(int eventId) {
        if (!isActive(eventId)) {
            return;
        }
        activeMask[eventId >> 5] &= ~(1 << (eventId & 31));
        int removed = 0;
        for (int i = 0; i < eventCount; i++) {
            if (eventIds[i] == eventId) {
                removed++;
            }
            else if (removed > 0) {
                eventIds[i - removed] = eventIds[i];
                eventArgs[i - removed] = eventArgs[i];
            }
        }
        eventCount -= removed;
    }

    /**
     * Removes every queued id-0 event whose argument is 42 and ignores both parameters.
     */
    public static void clearStarKeyPresses(int unused1, int unused2) {
        if (!isActive(0)) {
            return;
        }
        int removed = 0;
        boolean noOtherKeyPress = true;
        for (int i = 0; i < eventCount; i++) {
            if (eventIds[i] == 0 && eventArgs[i] == 42) {
                removed++;
            }
            else {
                // Any other id-0 entry left in the queue means bit 0 must stay set.
                if (eventIds[i] == 0 && noOtherKeyPress) {
                    noOtherKeyPress = false;
                }
                if (removed > 0) {
                    eventIds[i - removed] = eventIds[i];
                    eventArgs[i - removed] = eventArgs[i];
                }
            }
        }
        eventCount -= removed;
        if (noOtherKeyPress) {
            // Bit 0 of word 0 is the mask bit for event id 0.
            activeMask[0] &= ~1;
        }
    }

    /**
     * Nulls the used slots and resets the counts; the handler arrays keep their length.
     */
    public static void clearHandlers() {
        for (int i = 0; i < handlers.length; i++) {
            for (int j = 0; j < handlerCounts[i]; j++) {
                handlers[i][j] = null;
            }
            handlerCounts[i] = 0;
        }
    }

    /**
     * When the queue is empty this returns at once, so any mask bits left by dropped posts stay
     * set. Pending entries are not touched.
     */
    public static void clearAll() {
        if (eventCount == 0) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            activeMask[i] = 0;
        }
        eventCount = 0;
    }

    /**
     * Snapshots the queue, the pending buffer, the handlers and the mask, with at most three
     * levels; a fourth push does nothing. Current state is left in place.
     */
    public static void pushState(boolean keepActive) {
        if (savedIds == null) {
            savedIds = new int[3][];
            savedArgs = new int[3][];
            savedCounts = new int[3];
            savedPendingIds = new int[3][];
            savedPendingArgs = new int[3][];
            savedPendingCounts = new int[3];
            savedHandlers = new Widget[3][][];
            savedMask = new int[3][];
            savedDepth = 0;
        }
        if (savedDepth >= 3) {
            return;
        }
        // With keepActive false the saved count is 0, so popState puts back no queued events for
        // this level.
        if (keepActive) {
            savedIds[savedDepth] = new int[eventIds.length];
            System.arraycopy(eventIds, 0, savedIds[savedDepth], 0, eventIds.length);
            savedArgs[savedDepth] = new int[eventArgs.length];
            System.arraycopy(eventArgs, 0, savedArgs[savedDepth], 0, eventArgs.length);
            savedCounts[savedDepth] = eventCount;
        }
        else {
            savedCounts[savedDepth] = 0;
        }
        savedPendingIds[savedDepth] = new int[pendingIds.length];
        System.arraycopy(pendingIds, 0, savedPendingIds[savedDepth], 0, pendingIds.length);
        savedPendingArgs[savedDepth] = new int[pendingArgs.length];
        System.arraycopy(pendingArgs, 0, savedPendingArgs[savedDepth], 0, pendingArgs.length);
        savedPendingCounts[savedDepth] = pendingCount;
        // Only the first handlerCounts[i] entries of each handler array are copied.
        savedHandlers[savedDepth] = new Widget[handlers.length][];
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i] != null) {
                savedHandlers[savedDepth][i] = new Widget[handlerCounts[i]];
                System.arraycopy(handlers[i], 0, savedHandlers[savedDepth][i], 0, savedHandlers[savedDepth][i].length);
            }
        }
        savedMask[savedDepth] = new int[activeMask.length];
        System.arraycopy(activeMask, 0, savedMask[savedDepth], 0, activeMask.length);
        savedDepth++;
    }

    /**
     * Does nothing at depth 0. The saved queue entries return through addPending, so they pass
     * through the flushPending filters again before they can be dispatched.
     */
    public static void popState() {
        if (savedDepth - 1 < 0) {
            return;
        }
        savedDepth--;
        for (int i = 0; i < savedCounts[savedDepth]; i++) {
            addPending(savedIds[savedDepth][i], savedArgs[savedDepth][i]);
        }
        savedIds[savedDepth] = null;
        savedArgs[savedDepth] = null;
        // Saved pending entries are appended after the current ones and truncated to the remaining
        // capacity; pendingCount grows by the saved count, up to that capacity.
        System.arraycopy(savedPendingIds[savedDepth], 0, pendingIds, pendingCount, pendingIds.length - pendingCount);
        savedPendingIds[savedDepth] = null;
        System.arraycopy(savedPendingArgs[savedDepth], 0, pendingArgs, pendingCount, pendingArgs.length - pendingCount);
        savedPendingArgs[savedDepth] = null;
        // With 25 pending entries and 10 saved ones, only 5 saved entries were copied, and the
        // count becomes min(35, 30) = 30.
        pendingCount = Math.min(pendingCount + savedPendingCounts[savedDepth], pendingIds.length);
        for (int i = 0; i < savedHandlers[savedDepth].length; i++) {
            if (savedHandlers[savedDepth][i] != null) {
                handlerCounts[i] = savedHandlers[savedDepth][i].length;
                // Restores into the existing handlers[i] array, which must still be at least as
                // long as the saved copy; event ids with no saved array keep their current
                // handlers.
                System.arraycopy(savedHandlers[savedDepth][i], 0, handlers[i], 0, savedHandlers[savedDepth][i].length);
            }
        }
        savedHandlers[savedDepth] = null;
    }
}
