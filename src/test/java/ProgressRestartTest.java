import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.Headless;

/**
 * Progress is kept in the record store across a restart: a first run in a child JVM plays the
 * first level and quits to the play menu; the game started again here over the same record store
 * offers to continue (message 84) and does so at the second level.
 */
public class ProgressRestartTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void restartedGameOffersToContinueTheSavedLevel() throws Exception {
        // Runs the child with the same Java as this JVM.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = new File(home.getRoot(), "first-run.log");
        // The child and, later, this JVM use the temporary folder as user.home, so both share one
        // file record store that starts empty.
        Process first = new ProcessBuilder(java, "-Duser.home=" + home.getRoot(), "-cp", System.getProperty("java.class.path"),
                FirstRun.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        // At most 120 s. A hung child is killed and reaped before the assertion.
        boolean ended = first.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            first.destroyForcibly().waitFor();
        }
        // The child's output goes into the failure message.
        assertTrue("first run failed:\n" + new String(Files.readAllBytes(log.toPath())), ended && first.exitValue() == 0);

        // Must be set before the game starts, so this run opens the child's store.
        System.setProperty("user.home", home.getRoot().getPath());
        startWithFileStore();
        GameHarness.toMainMenu();
        GameHarness.go(GameHarness.FIRE, 12, 6);
        GameHarness.go(GameHarness.FIRE, 4, 7); // start playing
        assertEquals(84, Config.messageTextId);
        assertEquals(84, GameHarness.label(7, 0));
        GameHarness.go(GameHarness.FIRE, 23, 15); // yes: continue
        assertEquals(1, Config.level);
        assertEquals(87, GameHarness.label(15, 0)); // the second level
        // The first run's totals: 5 points, 2 rows.
        assertEquals(5, GameLogic.points);
        assertEquals(2, GameLogic.styleMeter);
    }

    static void startWithFileStore() {
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "CMIDlet", "--propertiesjad", "target/dressup.jad" });
        // State 8 is the sound prompt, which the game reaches once started.
        GameHarness.waitForState(8);
    }

    /** The first run: plays the first level, quits to the play menu (which saves), and exits. */
    public static final class FirstRun {
        public static void main(String[] args) {
            // Stays 1 unless every step completes.
            int status = 1;
            try {
                startWithFileStore();
                GameHarness.toMainMenu();
                LevelPlayTest.playFirstLevel();
                GameHarness.go(GameHarness.RIGHT_SOFT, 4, 8); // message 80: quit to the menu?
                GameHarness.go(GameHarness.FIRE, 12, 6); // yes, which saves
                status = 0;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Exits explicitly, since the game's threads would otherwise keep the JVM running.
            System.exit(status);
        }
    }
}
