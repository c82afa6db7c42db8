/**
 * A table of up to 20 timer tasks driven by tick. Each call adds the milliseconds since the
 * previous call to every started task's elapsed count, and a task whose count reaches its due time
 * posts its event and parameter through EventQueue. Repeating tasks then push their due time
 * forward, while one-shot tasks free their slot. A handle packs a random per-slot tag above the
 * slot index, so a stale handle for a reused slot is ignored.
 */
public final class Ticker {
    /**
     * Read by each tick and then reset to 0: a positive value moves previousTime forward by that
     * many milliseconds, and a negative one makes the delta zero. Starting at -1 keeps the first
     * tick's delta at zero.
     */
    public static long pendingDelta = -1;
    /**
     * Columns per slot: 0 elapsed ms or -1 when free, 1 due time, 2 event id, 3 param, 4 first
     * delay, 5 repeat interval or 0 for a one-shot task, 6 generation tag.
     */
    private static int[][] taskTable = new int[20][7];
    private static boolean[] taskPaused = new boolean[20];
    private static int taskCount = 0;
    private static long previousTime = 0;
    private static long currentTime = 0;
    private static int elapsedMs = 0;
    private static int stepMs = 0;
    
    public static void tick() {
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();
        
        if (pendingDelta > 0) {
            previousTime += pendingDelta;
        } else if (pendingDelta < 0) {
            previousTime = currentTime;
        }
        
        pendingDelta = 0;
        
        long deltaTime = currentTime - previousTime;
        // A clock that went back still counts forward by the size of the gap.
        if (deltaTime < 0) {
            deltaTime = previousTime - currentTime;
        }
        elapsedMs = (int) deltaTime;
        
        for (int i = 0; i < taskCount; i++) {
            // A repeating task gains at most one interval per tick: with an interval of 300, a
            // 1000 ms stall adds only 300.
            if (taskTable[i][5] != 0 && elapsedMs > taskTable[i][5]) {
                stepMs = taskTable[i][5];
            } else {
                stepMs = elapsedMs;
            }
            
            if (taskTable[i][0] >= 0 && !taskPaused[i]) {
                taskTable[i][0] += stepMs;
                
                if (taskTable[i][0] >= taskTable[i][1]) {
                    if (0 != taskTable[i][5]) {
                        // The due time steps on, so with an interval of 300 the task fires at 300,
                        // 600 and 900 as column 0 catches up.
                        taskTable[i][1] += taskTable[i][5];
                    } else {
                        taskTable[i][0] = -1;
                    }
                    
                    EventQueue.postEventWithArg(taskTable[i][2], taskTable[i][3]);
                }
            }
        }
    }
    
    /**
     * Frees and pauses all 20 slots but leaves taskCount as it is.
     */
    public static void resetTasks() {
        for (int i = 0; i < 20; i++) {
            taskTable[i][0] = -1;
            taskPaused[i] = true;
        }
    }
    
    public static int scheduleEvent(int delay, int eventId, boolean repeat) {
        return scheduleEventWithArg(delay, eventId, 0, repeat);
    }
    
    public static int scheduleEventWithArg(int delay, int eventId, int arg, boolean repeat) {
        int slotIdx = 0;
        
        int i;
        // The first free slot among those in use is taken.
        for (i = 0; i < taskCount; i++) {
            if (taskTable[i][0] < 0) {
                slotIdx = i;
                break;
            }
        }
        
        // When no slot is free, the table grows by one; with all 20 slots in use no task is made.
        if (i == taskCount) {
            if (taskCount == 20) {
                return -1;
            }
            slotIdx = taskCount++;
        }
        
        if (repeat) {
            initTask(slotIdx, delay, eventId, arg, delay);
        } else {
            initTask(slotIdx, delay, eventId, arg, 0);
        }
        
        // Example: tag 5 in slot 3 gives (5 << 16) | 3 = 327683.
        return (taskTable[slotIdx][6] << 16) | (slotIdx & 0xFFFF);
    }
    
    private static int findTask(int taskId) {
        if (taskId < 0) {
            return -1;
        }
        // A handle whose tag differs from the slot's current tag belongs to an earlier task in
        // that slot.
        if ((taskId >> 16) != taskTable[taskId & 0xFFFF][6]) {
            return -1;
        }
        return taskId & 0xFFFF;
    }
    
    private static void initTask(int slotIdx, int countdown, int eventId, int param, int repeatInterval) {
        if (slotIdx < 0) {
            return;
        }
        
        taskTable[slotIdx][0] = 0;
        taskTable[slotIdx][1] = countdown;
        taskTable[slotIdx][2] = eventId;
        taskTable[slotIdx][3] = param;
        taskTable[slotIdx][4] = countdown;
        taskTable[slotIdx][5] = repeatInterval;
        // one linear congruential step gives the slot a new generation tag
        taskTable[slotIdx][6] = (int) ((RandomSource.seed = RandomSource.seed * 25214903917L + 11L & RandomSource.mask) >>> 16) & 0x7fff;
        // New tasks start paused and do not count until startTask clears the flag.
        taskPaused[slotIdx] = true;
    }
    
    public static void cancelTask(int taskId) {
        int idx = findTask(taskId);
        if (idx < 0) {
            return;
        }
        taskTable[idx][0] = -1;
        taskTable[idx][6] = 0;
        taskPaused[idx] = true;
    }
    
    public static void cancelAllTasks() {
        for (int i = 0; i < taskCount; i++) {
            taskTable[i][0] = -1;
            taskTable[i][6] = 0;
            taskPaused[i] = true;
        }
    }
    
    public static void startTask(int taskId) {
        // -1000 selects every task in use.
        if (taskId == -1000) {
            for (int i = 0; i < taskCount; i++) {
                taskPaused[i] = false;
            }
        } else {
            int idx = findTask(taskId);
            if (idx < 0) {
                return;
            }
            taskPaused[idx] = false;
        }
    }
    
    public static void pauseTask(int taskId) {
        if (taskId == -1000) {
            for (int i = 0; i < taskCount; i++) {
                taskPaused[i] = true;
            }
        } else {
            int idx = findTask(taskId);
            if (idx < 0) {
                return;
            }
            taskPaused[idx] = true;
        }
    }
    
    public static void pauseTasksExceptFrames() {
        for (int i = 0; i < taskCount; i++) {
            // Every task except those posting event 12 gets its paused flag set.
            if (taskTable[i][2] != 12) {
                taskPaused[i] = true;
            }
        }
    }
    
    /**
     * Bit i is set when slot i is paused; all 20 slots fit in an int.
     */
    public static int getPausedMask() {
        int mask = 0;
        for (int i = 0; i < taskCount; i++) {
            if (taskPaused[i]) {
                mask |= 1 << i;
            }
        }
        return mask;
    }
    
    /**
     * Only resumes: slots whose bit is clear are started and set bits leave a slot unchanged, so a
     * mask saved with getPausedMask before pausing all tasks restores which tasks run.
     */
    public static void setPausedMask(int mask) {
        for (int i = 0; i < taskCount; i++) {
            if (0 == (mask & (1 << i))) {
                taskPaused[i] = false;
            }
        }
    }
    
    /**
     * Stale or negative handles are ignored.
     */
    public static void setTaskParam(int taskId, int param) {
        if (taskId >= 0) {
            int idx = findTask(taskId);
            if (idx >= 0) {
                // The posted event is also replaced with 26.
                taskTable[idx][2] = 26;
                taskTable[idx][3] = param;
            }
        }
    }
}
