import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a display, in the test's own JVM (the MIDlet's classes
 * come from the system class loader, so the test sees the game's statics), and drives it with
 * keys through the canvas. One started game per JVM: Surefire forks a JVM per test class.
 */
final class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    private GameHarness() {
    }

    /** Starts the game with the properties of the given JAD (null for none), in a clean record store. */
    static void start(String jad) {
        // The in-memory record store means no saved data carries over from an earlier run.
        String[] args = (jad == null)
                ? new String[] { "--appclassloader", "system", "--rms", "memory", "CMIDlet" }
                : new String[] { "--appclassloader", "system", "--rms", "memory", "CMIDlet", "--propertiesjad", jad };
        Headless.main(args);
        // State 8 is the sound prompt that toMainMenu starts from.
        waitForState(8);
    }

    /** Starts the game with the built JAD, which sets two link properties. */
    static void start() {
        start("target/dressup.jad");
    }

    /** Starts the game and holds its loop still, so that a test can call the game's parts directly. */
    static void startAndHold() {
        start();
        // The pause gives a frame already under way time to end before the test touches the game's
        // statics.
        ScreenManager.paused = true;
        pause(100);
    }

    /** Waits up to ten seconds for the game to reach a state, and settle in it. */
    static void waitForState(int state) {
        long end = System.currentTimeMillis() + 10000L;
        // gameLoop is null until the MIDlet has started; while event 6 is active, the state is not
        // yet settled.
        while (CMIDlet.gameLoop == null || CMIDlet.gameLoop.state != state || EventQueue.isActive(6)) {
            if (System.currentTimeMillis() > end) {
                fail("state " + state + " not reached; state is " + (CMIDlet.gameLoop == null ? "none" : "" + CMIDlet.gameLoop.state));
            }
            pause(20);
        }
        // The state is entered on the frame after the switch: let that frame pass too.
        nextFrame();
        // The first wait may only see the frame already running end.
        nextFrame();
    }

    /** Presses and releases a key, then gives the game time to act on it. */
    static void press(int key) {
        // The key is held for 60 ms, then the loop gets 250 ms after release to act on the press.
        CMIDlet.screen.keyPressed(key);
        pause(60);
        CMIDlet.screen.keyReleased(key);
        pause(250);
    }

    /** Presses a key, then waits for the state it leads to. */
    static void press(int key, int state) {
        press(key);
        waitForState(state);
    }

    /** Goes from the sound prompt (sound off) through the splash to the main menu. */
    static void toMainMenu() {
        // RIGHT_SOFT answers the sound prompt with sound off (splash, state 10); FIRE leaves the
        // splash for the main menu (11).
        press(RIGHT_SOFT, 10);
        press(FIRE, 11);
    }

    /** Presses a key, then waits for a state and for its enter method to have added the given item type. */
    static void go(int key, int state, int itemType) {
        press(key, state);
        // The state number changes before the enter method has added its items, so the item type
        // is waited for too.
        waitUntil("item " + itemType + " in state " + state, () -> ItemSlots.containsType(itemType));
        nextFrame();
    }

    /** Waits for the game loop to start another frame, so the one running now is over. */
    static void nextFrame() {
        // lastFrameTime changes each frame; a different value means a new frame has begun.
        long start = (Long) field(GameLoop.class, "lastFrameTime", null);
        waitUntil("next frame", () -> (Long) field(GameLoop.class, "lastFrameTime", null) != start);
    }

    static void waitUntil(String what, BooleanSupplier c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // For use only after start: the message reads gameLoop's state.
                fail(what + " not reached; state " + CMIDlet.gameLoop.state + ", round screen " + GameLoop.screenState);
            }
            pause(20);
        }
    }

    /** The text id of label n of the item of a type. */
    static int label(int type, int n) {
        return ScreenManager.findTextItem(ItemSlots.indexOfType((byte) type), n).resourceId;
    }

    /** The text label n of the item of a type shows, or null without an item of the type. */
    static String text(int type, int n) {
        int slot = ItemSlots.indexOfType((byte) type);
        // A negative slot means no item of that type is on screen.
        return slot < 0 ? null : text(ScreenManager.findTextItem(slot, n));
    }

    /** The text a label shows (TextItem keeps it private). */
    static String text(TextItem item) {
        try {
            // ISO-8859-1 maps each byte to one char, so string indices match byte offsets in the
            // text.
            return new String((byte[]) field(TextItem.class, "text", item), "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** A field the game keeps private; static when target is null. */
    static Object field(Class<?> c, String name, Object target) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which the catch clears, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
