/*
 * Sets progress, the style meter, the points and all 20 outfit slots, writes them through
 * Painter.saveState, then changes those fields and reads them back with Painter.loadState. Loading
 * restores the saved points and meter into both the live and the saved fields, and derives
 * bonusIndex and stageIndex from the level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Painter's record (progress and saved outfits) in the game's in-memory record store. */
public class PainterUnitTest {

    @Test
    public void savedRecordLoadsBack() {
        GameHarness.startAndHold(); // opened the store and wrote the first record

        Config.level = 2;
        GameLogic.introShown = 1;
        GameLogic.savedStyleMeter = 7;
        GameLogic.savedPoints = 0x1C8; // low byte above 127
        GameLogic.clearSavedOutfits();
        for (int s = 0; s < 20; s++) { // a full record
            GameLogic.savedOutfits[s] = new byte[] { (byte) (s + 1), -1, 49, 60, -1, 68, -1, (byte) s, 30 };
        }
        GameLogic.savedOutfitCount = 20;
        Painter.saveState();

        // Zeroing the fields the load sets, and giving the live meter a value other than the saved
        // one, makes every assertion depend on the load.
        Config.level = Config.bonusIndex = Config.stageIndex = 0;
        GameLogic.introShown = 0;
        GameLogic.styleMeter = GameLogic.savedStyleMeter = 3;
        GameLogic.points = GameLogic.savedPoints = 0;
        GameLogic.clearSavedOutfits();
        Painter.loadState();

        assertEquals(2, Config.level);
        assertEquals(2, Config.bonusIndex);
        // Level 2 × 3 stages = 6.
        assertEquals(6, Config.stageIndex); // three stages per level
        assertEquals(1, GameLogic.introShown);
        assertEquals(7, GameLogic.styleMeter);
        assertEquals(7, GameLogic.savedStyleMeter);
        assertEquals(0x1C8, GameLogic.points);
        assertEquals(0x1C8, GameLogic.savedPoints);
        assertEquals(20, GameLogic.savedOutfitCount);
        for (int s = 0; s < 20; s++) {
            assertArrayEquals(new byte[] { (byte) (s + 1), -1, 49, 60, -1, 68, -1, (byte) s, 30 }, GameLogic.savedOutfits[s]);
        }
    }
}
