/*
 * Writes a small JAD whose MIDlet-Version is 2.3.4 into a temporary folder and starts the game
 * with it. The test then walks the main menu down to the row with text 34, opens the credits state
 * 25, and reads the version back out of the page's text. The right soft key then returns to the
 * main menu state 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Credits (25) show text 66 with the MIDlet-Version of the JAD the game was started with. */
public class CreditsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void creditsShowTheJadVersion() throws Exception {
        File jad = dir.newFile("credits.jad");
        // The other lines fill in the descriptor's remaining entries; only MIDlet-Version is
        // checked below.
        String props = "MIDlet-1: Dress Up,,CMIDlet\nMIDlet-Name: Dress Up\nMIDlet-Vendor: Test\nMIDlet-Version: 2.3.4\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(props.getBytes("ISO-8859-1"));
        }
        GameHarness.start(jad.getPath());
        GameHarness.toMainMenu();
        // Each DOWN moves Config2.cursor one row, and the check reads the label at that cursor in
        // the type 6 menu; the loop has no limit on presses.
        while (ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 6), Config2.cursor).resourceId != 34) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE, 25);
        // The page adds item type 10 twice; the second one holds the text.
        TextItem credits = ScreenManager.findTextItem(ItemSlots.indexOfType((byte) 10) + 1, 0);
        assertEquals(66, credits.resourceId);
        String shown = GameHarness.text(credits);
        // Newlines on both sides make the version match only as a line of its own.
        assertTrue(shown, shown.contains("\nVersion 2.3.4\n"));
        GameHarness.press(GameHarness.RIGHT_SOFT, 11);
    }
}
