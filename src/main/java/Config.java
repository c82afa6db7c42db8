/**
 * Global game state held in public static fields that other classes read and write directly: menu
 * and level progress, seven slot ids and slot states that start at -1, the active colour and two
 * slot colours that start at 8, back-target states for navigation, dialog and message settings,
 * and timer handles.
 */
public final class Config {
    public static int gameMenuStep = 0;
    public static int topicMode = 0;
    public static int level = 0;
    public static int activeSlot = 0;
    /**
     * Seven entries, one per slot, the same length as slotStates.
     */
    public static int[] slotIds = new int[] { -1, -1, -1, -1, -1, -1, -1 };
    public static int activeColor = 8;
    /**
     * The colours of slots 2 and 1, in that order; both start at the default colour 8, as
     * activeColor does.
     */
    public static int[] slotColors = { 8, 8 };
    public static boolean plainColor = true;
    public static boolean freeDressing = false;
    public static int stageIndex = 0;
    public static int bonusIndex = 0;
    public static boolean bonusRound = false;
    public static byte[] slotStates = { -1, -1, -1, -1, -1, -1, -1 };
    public static boolean transitionRunning = false;
    public static short lastState = 0;
    public static short backState = 0;
    public static byte dialogItemType = -1;
    public static boolean savedShowLabels = false;
    public static int subMode = 0;
    public static int lastAction = -1;
    public static int messageLeftKey = 0;
    public static int messageRightKey = 0;
    public static int navTarget = 0;
    public static int stateTimerId = 0;
    public static byte dialogKind = 0;
    public static boolean timedMessage = false;
    public static short gameMenuBackState = 0;
    public static boolean endFrameRequested = false;
    public static short pauseBackState = 0;
    public static boolean navPending = false;
    public static int pageTextId = 0;
    public static int messageTextId = 0;
    public static boolean unwindAll = false;
    /**
     * -1 is a handle Ticker.findTask rejects, so cancelling or starting it does nothing.
     */
    public static int idleTimerId = -1;
}
