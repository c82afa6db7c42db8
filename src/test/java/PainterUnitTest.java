import static org.junit.Assert.*;

import org.junit.Test;

/** Painter's record (progress and saved outfits) in the game's in-memory record store. */
public class PainterUnitTest {

    @Test
    public void savedRecordLoadsBack() {
        GameHarness.startAndHold(); // opened the store and wrote the first record

        Config.level = 2;
        GameLogic.phase = 1;
        GameLogic.savedMenuRow = 7;
        GameLogic.savedMenuColumn = 0x1C8; // low byte above 127
        GameLogic.clearSavedStates();
        for (int s = 0; s < 20; s++) { // a full record
            GameLogic.savedStates[s] = new byte[] { (byte) (s + 1), -1, 49, 60, -1, 68, -1, (byte) s, 30 };
        }
        GameLogic.savedStateCount = 20;
        Painter.saveState();

        Config.level = Config.bonusIndex = Config.stageIndex = 0;
        GameLogic.phase = 0;
        GameLogic.menuRow = GameLogic.savedMenuRow = 3;
        GameLogic.menuColumn = GameLogic.savedMenuColumn = 0;
        GameLogic.clearSavedStates();
        Painter.loadState();

        assertEquals(2, Config.level);
        assertEquals(2, Config.bonusIndex);
        assertEquals(6, Config.stageIndex); // three stages per level
        assertEquals(1, GameLogic.phase);
        assertEquals(7, GameLogic.menuRow);
        assertEquals(7, GameLogic.savedMenuRow);
        assertEquals(0x1C8, GameLogic.menuColumn);
        assertEquals(0x1C8, GameLogic.savedMenuColumn);
        assertEquals(20, GameLogic.savedStateCount);
        for (int s = 0; s < 20; s++) {
            assertArrayEquals(new byte[] { (byte) (s + 1), -1, 49, 60, -1, 68, -1, (byte) s, 30 }, GameLogic.savedStates[s]);
        }
    }
}
