import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the store link provider, the second source of links on the link screen. Nothing
 * in the game says where its links come from, so it has none: hasPendingItems answers false and
 * platformUrl stays null, and the link screen falls back to ButtonItem's options or is left out.
 */
public final class MenuItem extends Widget {

    /** The link chosen with select, handed to platformRequest. */
    public static String platformUrl;

    MenuItem(Rect bounds) {
        super(bounds);
        // Registered for events 17 and 18 until release removes them.
        addHandler(17);
        addHandler(18);
    }

    /** Returns true when the store has links to show. */
    public static boolean hasPendingItems() {
        return false;
    }

    public final void handleEvent(int opcode, int param) {
        if (opcode == 17) {
            // With no link chosen, select posts nothing.
            if (platformUrl != null) {
                EventQueue.postEvent(30);
            }
        } else if (opcode == 18) {
            // The link is cleared before event 31 goes out.
            platformUrl = null;
            EventQueue.postEvent(31);
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final void release() {
        removeHandler(17);
        removeHandler(18);
    }
}
