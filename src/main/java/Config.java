/**
 * Shared game settings and state, held only in static fields and read and written directly from
 * anywhere.
 */
public final class Config {
    public static int selectedIndex = 0x0;
    public static int cursorX = 0x0;
    public static int cursorY = 0x0;
    public static int turnCount = 0x0;
    /**
     * There are seven entries, all starting at -1, matching slotStates below.
     */
    public static int[] slotIds = new int[] { -1, -1, -1, -1, -1, -1, -1 };
    public static int boardSize = 0x8;
    /**
     * This starts equal to boardSize in both dimensions.
     */
    public static int[] boardDimensions = { 0x8, 0x8 };
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public static int level = 0x0;
    public static int pageIndex = 0x0;
    public static boolean paused = false;
    public static byte[] slotStates = { (byte) -1, (byte) -1, (byte) -1,
            (byte) -1, (byte) -1, (byte) -1, (byte) -1 };
    public static boolean gameOver = false;
    public static short highScoreHi = 0x0;
    public static short highScoreLo = 0x0;
    public static byte difficulty = -1;
    public static boolean hintShown = false;
    public static int moveCount = 0x0;
    public static int lastMove = -1;
    public static int playerRow = 0x0;
    public static int playerCol = 0x0;
    public static int targetRow = 0x0;
    public static int targetCol = 0x0;
    public static byte menuIndex = (byte) 0x0;
    public static boolean musicOn = false;
    public static short timeLeft = (short) 0x0;
    public static boolean needsRedraw = false;
    public static short elapsedSeconds = (short) 0x0;
    public static boolean inputLocked = false;
    public static int points = 0x0;
    public static int combo = 0x0;
    public static boolean wrapAround = false;
    public static int savedSlot = -1;
}
