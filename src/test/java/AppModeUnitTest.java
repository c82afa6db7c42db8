import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * AppMode's switching through GameLoop, in one game (methods run in order). Overlays 4, 5, 6 add
 * dialog item 7 (5 and 6 also panel item 81); their exit hooks remove them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppModeUnitTest {

    /** Overlay levels pushed by GameLoop.pushLevel and not yet popped. */
    private static int levels() {
        // Reads the private field by reflection; the unboxing needs it to be an int.
        return (Integer) GameHarness.field(GameLoop.class, "stackSize", null);
    }

    /** Presses a key that leaves an overlay; its items must be gone when the state changes. */
    private static void returnTo(int key, int state) {
        CMIDlet.screen.keyPressed(key);
        long end = System.currentTimeMillis() + 5000L;
        // Polls instead of calling waitForState, so the items are checked on the very frame the
        // state changes.
        while (CMIDlet.gameLoop.state != state) {
            if (System.currentTimeMillis() > end) {
                fail("state " + state + " not reached; state is " + CMIDlet.gameLoop.state);
            }
            Thread.yield();
        }
        // Taken before the key is released and the game settles.
        boolean overlayGone = !ItemSlots.containsType(7) && !ItemSlots.containsType(81);
        CMIDlet.screen.keyReleased(key);
        assertTrue("overlay items left on the switch frame", overlayGone);
        GameHarness.waitForState(state);
        assertEquals(0, levels());
    }

    @Test
    public void a_firstSwitchGoesThroughLoading() {
        // Runs Loading, state 2, through to the prompt, state 8.
        GameHarness.start();
        assertEquals(8, CMIDlet.gameLoop.state);
        assertEquals(2, CMIDlet.gameLoop.previousState);
        assertEquals(8, CMIDlet.gameLoop.pendingState);
        assertEquals(1, ItemSlots.count); // the prompt, entered once; Loading's items are gone
        assertTrue(ItemSlots.containsType(2));
    }

    @Test
    public void b_transitionRouteKeepsTheRealTarget() {
        GameHarness.toMainMenu();
        assertEquals(10, CMIDlet.gameLoop.previousState);
        // Tests share one game through name order, so each starts where the last one stopped.
        assertEquals(2, ItemSlots.count);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE, 7); // "More games": changeState(7, 3)
        assertEquals(7, CMIDlet.gameLoop.pendingState);
        assertEquals(11, CMIDlet.gameLoop.previousState); // the Transition state is not recorded
        assertEquals(1, ItemSlots.count);
        assertTrue(ItemSlots.containsType(0));
        GameHarness.press(GameHarness.RIGHT_SOFT, 11);
        assertEquals(1, Config2.cursor);
    }

    @Test
    public void c_pauseIsDirectAndReturnsWithoutEntering() {
        int base = ItemSlots.count;
        CMIDlet.screen.hideNotify();
        // Hiding, then showing, posts event 21.
        CMIDlet.screen.showNotify(); // event 21: pause over the main menu
        GameHarness.waitForState(6);
        assertEquals(11, CMIDlet.gameLoop.previousState);
        assertEquals(base + 2, ItemSlots.count); // entered once
        returnTo(GameHarness.FIRE, 11);
        assertEquals(base, ItemSlots.count); // the main menu was not entered again
        assertEquals(1, Config2.cursor);
    }

    @Test
    public void d_messageReturnsAndItsResultArrives() {
        int base = ItemSlots.count;
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE, 4); // "Exit": confirmation message
        assertEquals(base + 1, ItemSlots.count);
        returnTo(GameHarness.RIGHT_SOFT, 11); // "No"
        assertEquals(18, Config.lastAction);
        // Gives event 29 time to be handled before the state is checked.
        GameHarness.pause(200);
        assertEquals(11, CMIDlet.gameLoop.state); // event 29 handled: no exit
        assertEquals(base, ItemSlots.count);
        assertEquals(5, Config2.cursor);
    }

    @Test
    public void e_gameMenuReturnsToThePageAndQuitUnwinds() {
        GameHarness.press(GameHarness.DOWN); // wraps to "Play"
        GameHarness.press(GameHarness.FIRE, 12);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE, 13); // help
        GameHarness.press(GameHarness.FIRE, 20);
        GameHarness.press(GameHarness.FIRE, 16); // a help page
        int base = ItemSlots.count;
        GameHarness.press(GameHarness.STAR, 5);
        assertEquals(base + 2, ItemSlots.count);
        returnTo(GameHarness.FIRE, 16); // "Continue"
        assertEquals(base, ItemSlots.count);

        GameHarness.press(GameHarness.STAR, 5);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // "Quit", then confirm
        GameHarness.press(GameHarness.FIRE, 12);
        assertEquals(2, ItemSlots.count); // only the play menu
        assertEquals(0, levels()); // the game menu's exit hook ran on quitting too
    }
}
