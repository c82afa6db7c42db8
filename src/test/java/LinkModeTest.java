import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The built JAD plus Link-Mode and Link-Mode-Set, with a Link-Mode value that is neither text 552 nor 551:
 * no mode entry is added, and the game starts with its two links as without the mode properties.
 */
public class LinkModeTest {

    @Test
    public void unmatchedModeKeepsTheLinks() throws Exception {
        Path jad = Paths.get("target/link-mode.jad");
        // ISO-8859-1 maps each byte to one char and back, so the JAD is copied unchanged.
        String props = new String(Files.readAllBytes(Paths.get("target/dressup.jad")), "ISO-8859-1");
        // "auto" matches neither mode text, which is the case under test.
        Files.write(jad, (props + "Link-Mode: auto\nLink-Mode-Set: yes\n").getBytes("ISO-8859-1"));
        GameHarness.start(jad.toString());
        GameHarness.toMainMenu();
        assertEquals(38, GameHarness.label(6, 1));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE, 7);
        // Both links stay selected, as they would without the mode properties.
        assertArrayEquals(new int[] { 0, 1 }, (int[]) GameHarness.field(ButtonItem.class, "selectedIndices", null));
    }
}
