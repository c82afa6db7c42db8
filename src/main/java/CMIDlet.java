/*
 * Platform entry point: builds the screen and game-loop singletons and starts the loop on its own
 * thread when constructed, shows the screen full-screen on start, and on destroy stops sound and
 * releases media, the store and images before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    // --- static singletons ---
    public static CMIDlet instance;
    public static ScreenManager screen;
    public static GameLoop gameLoop;
    /**
     * -1 until started, then 0 after start, 1 paused, 2 destroyed.
     */
    public static int state;

    public CMIDlet() {
        state = -1;
        instance = this;

        screen = ScreenManager.getInstance();
        gameLoop = GameLoop.getInstance();

        Thread t = new Thread(gameLoop);
        t.start();
    }

    /**
     * Indicates Application has started
     */
    public void startApp() {
        state = 0;
        Display display = Display.getDisplay(this);

        display.setCurrent(screen);
        screen.setFullScreenMode(true);
    }

    /**
     * Indicates Application has paused
     */
    public void pauseApp() {
        state = 1;
    }

    /**
     * Indicates Application has finished
     */
    public void destroyApp(boolean unconditional) {
        state = 2;

        SoundPlayer.stop();

        GameLoop.releaseMedia();
        Painter.closeStore();
        ImageLoader.release();

        notifyDestroyed();
    }
}
