import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Plays the first level from the main menu through chapter, board intro and its three stages
 * (question, answers, response, score bar, dress-up) to the second level's board intro.
 * ProgressRestartTest's first run plays the same level through playFirstLevel.
 */
public class LevelPlayTest {

    /**
     * BACK is the right soft key. It leaves the chapter pages, the wardrobe and its editors.
     */
    static final int FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;

    @Test
    public void firstLevelScoresByTheRulesAndOpensTheSecond() {
        GameHarness.start();
        GameHarness.toMainMenu();
        playFirstLevel();
        GameHarness.press(FIRE);
        // After the first level, the second level's board intro shows its target before the round
        // begins.
        GameHarness.waitUntil("target 18", () -> "Target: 18 points".equals(GameHarness.text(8, 0)));
        GameHarness.waitForState(22);
        // The second level's round waits on its first sub-screen, as the first level's does.
        sub(0);
        assertEquals(92, GameHarness.label(14, 0)); // the second level's heading
    }

    /** From the main menu of a fresh game to the second level's board intro (state 23). */
    static void playFirstLevel() {
        GameHarness.go(FIRE, 12, 6);
        GameHarness.go(FIRE, 21, 14); // first play: the chapter pages
        assertEquals(262, GameHarness.label(14, 0));
        GameHarness.go(BACK, 23, 15); // skip them
        assertEquals(86, GameHarness.label(15, 0)); // first level's name
        GameHarness.press(FIRE);
        // The target text appears before the round state, so it is waited for first.
        GameHarness.waitUntil("target 9", () -> "Target: 9 points".equals(GameHarness.text(8, 0)));
        GameHarness.waitForState(22);
        sub(0);
        assertEquals(91, GameHarness.label(14, 0));

        // Stage 1: the right answer (+2 points) and a matching outfit (+3 points, +1 row).
        step(FIRE, 1);
        // Row 0 picks the first answer, which is the right one in stage 1.
        answer(97, 98, 99, 0, 100);
        // 2 points for the right answer. 3 rows after it.
        score(2, 3);
        step(FIRE, 6);
        assertEquals(102, GameHarness.label(14, 0));
        step(FIRE, 7); // a right answer leads to the dress-up
        GameHarness.go(FIRE, 26, 78); // stage 1 dresses in the wardrobe
        GameHarness.go(FIRE, 27, 79); // category 0 edits slot 5, which opens on its first item
        // 68 is the first item of slot 5. OutfitSaveTest's next item is 69.
        assertEquals(68, Config.slotStates[5]);
        GameHarness.go(BACK, 26, 78);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.go(FIRE, 27, 79); // category 2 edits slot 1
        assertEquals(40, Config.slotStates[1]);
        GameHarness.go(FIRE, 28, 80); // its colour
        // The colour editor opens with the cursor on cell 8.
        assertEquals(8, Config2.cursor); // default colour
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.go(BACK, 27, 79);
        assertArrayEquals(new int[] { 8, 2 }, Config.slotColors); // cell 8 up two rows, right two
        GameHarness.go(BACK, 26, 78);
        GameHarness.press(BACK); // slot 5, slot 1's item and colour: 3 of 5 rows match
        sub(8);
        assertEquals(105, GameHarness.label(14, 0)); // "matched"
        step(FIRE, 5);
        // The matching outfit adds 3 points and 1 row: 2 + 3 = 5 points, 3 + 1 = 4 rows.
        score(5, 4);

        // Stages 2 and 3: wrong answers: no points, one row less each, no dress-up.
        step(FIRE, 1);
        assertEquals(1, Config.stageIndex);
        answer(108, 109, 110, 0, 111);
        // A wrong answer keeps the 5 points and costs a row: 4 - 1 = 3.
        score(5, 3);
        step(FIRE, 6);
        step(FIRE, 1); // no dress-up after a wrong answer
        assertEquals(2, Config.stageIndex);
        // Row 1 picks the second answer, which is wrong here.
        answer(119, 120, 121, 1, 123);
        // Another row less: 3 - 1 = 2.
        score(5, 2);
        step(FIRE, 6);

        // After the third stage, 5 points (below the target 9) lead straight to the next level.
        GameHarness.go(FIRE, 23, 15);
        // Level 1 is the second level, since levels count from 0.
        assertEquals(1, Config.level);
        // Three stages have been played, so the stage index now points past them.
        assertEquals(3, Config.stageIndex);
        assertEquals(87, GameHarness.label(15, 0));
        // The totals carried into the next level are the ones the score bar showed: 5 points, 2
        // rows.
        assertEquals(5, GameLogic.savedPoints);
        assertEquals(2, GameLogic.savedStyleMeter);
    }

    /** From a stage's question: the answer list, the chosen answer's response, the score bar. */
    private static void answer(int question, int answerA, int answerB, int row, int response) {
        assertEquals(question, GameHarness.label(14, 0));
        step(FIRE, 2);
        step(FIRE, 3);
        assertEquals(answerA, GameHarness.label(16, 0));
        assertEquals(answerB, GameHarness.label(16, 1));
        // Only the second answer needs a move. The cursor is awaited so FIRE does not confirm row
        // 0.
        if (row == 1) {
            GameHarness.press(GameHarness.DOWN);
            GameHarness.waitUntil("second answer", () -> Config2.cursor == 1);
        }
        step(FIRE, 4);
        assertEquals(response, GameHarness.label(14, 0));
        step(FIRE, 5);
    }

    /** Waits for the score bar to finish counting (it then offers "next"), then checks the points and rows. */
    private static void score(int points, int rows) {
        sub(5);
        // The points are read only once the bar has stopped counting, when the left soft key posts
        // 17.
        GameHarness.waitUntil("score bar", () -> leftSoftKey() == 17);
        assertEquals(points, GameLogic.points);
        assertEquals(rows, GameLogic.styleMeter);
    }

    /**
     * Presses a key, then waits until the given sub-screen is built and accepts keys.
     */
    private static void step(int key, int screen) {
        GameHarness.press(key);
        sub(screen);
    }

    /** Waits for round sub-screen n, built and with keys unlocked. */
    static void sub(int n) {
        // All four must hold: round state 22, this sub-screen, the round's item type 14 present,
        // and no modal screen that would take the keys.
        GameHarness.waitUntil("round screen " + n,
                () -> CMIDlet.gameLoop.state == 22 && GameLoop.screenState == n && ItemSlots.containsType(14) && !ScreenManager.modal);
        // One more frame passes before the caller presses a key.
        GameHarness.nextFrame();
    }

    /** The event the left soft key posts (-1 when it has none). */
    private static int leftSoftKey() {
        // Static field read by reflection with no instance, unboxed to int.
        return (Integer) GameHarness.field(ScreenManager.class, "leftSoftKey", null);
    }
}
