import javax.microedition.lcdui.Graphics;

public final class ListView extends Widget {

    // Field Definitions
    byte[][] items;
    private int itemGap;
    private int topMargin;
    private int scrollOffset;
    private int visibleCount;
    int selectedIndex;
    private boolean focused;
    private byte fontId;

    {
        itemGap = 3;
        topMargin = 1;
        fontId = 4;
        focused = false;
    }


    // Constructor: Initializes ListView with display items from string resources
    public ListView(Rect rect, int[] itemResources, byte fontId) {
        super(rect);
        this.type = 7;
        this.fontId = fontId;

        // Load all item strings
        byte[][] loadedItems = new byte[itemResources.length][];
        for (int i = 0; i < itemResources.length; i++) {
            loadedItems[i] = GameLogic.loadStringResource(itemResources[i]);
        }
        this.items = loadedItems;

        // Calculate visible items count
        this.visibleCount = (this.bounds.height + itemGap) / (FontRenderer.fontHeight(this.fontId) + this.itemGap);

        if (this.visibleCount < this.items.length) {
            // Scrollable list - adjust height dynamically
            this.scrollOffset = topMargin;
            // Width -1 is passed through unchanged; the height shrinks to exactly visibleCount
            // rows so no partial row is shown.
            this.bounds.setSize(-1,
                topMargin + this.visibleCount * (FontRenderer.fontHeight(this.fontId) + this.itemGap));
        } else {
            // All items visible - center vertically
            int totalHeight = this.items.length * (FontRenderer.fontHeight(this.fontId) + itemGap) - itemGap;
            // Half the spare height; e.g. height 40 with two rows of total 23 gives an offset of
            // 8.
            this.scrollOffset = this.bounds.height - totalHeight >> 1;

            if (this.visibleCount > this.items.length) {
                this.visibleCount = this.items.length;
            }
        }

        // Focus starts false, so this call always registers the navigation keys.
        this.setFocused(true);
    }

    // Method: Sets focus state and registers/unregisters navigation input
    public final void setFocused(boolean focused) {
        // Enabling or disabling keys is done only on a real change, so repeated calls never
        // register a key twice.
        if (this.focused == focused)
            return;

        this.focused = focused;
        if (focused) {
            this.addHandler(0);
            this.addHandler(17);
        } else {
            this.removeHandler(0);
            this.removeHandler(17);
        }
    }

    // Method: Replaces the text of the second item in the list
    public final void updateItem(byte[] newItem) {
        // Requires at least two items; the new text is drawn on the next refresh.
        this.items[1] = newItem;
        this.repaintArea();
    }

    // Method: Sets selected index and adjusts scrolling to keep selection visible
    private void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (this.selectedIndex < 0)
            return;

        // Adjust scroll if list is scrollable
        if (this.visibleCount < this.items.length) {
            // Row top in widget coordinates; negative means the row is above the visible area.
            if (this.scrollOffset + this.selectedIndex * (FontRenderer.fontHeight(this.fontId) + this.itemGap) < 0) {
                // Selection above visible area - scroll up
                this.scrollOffset = topMargin - this.selectedIndex * (FontRenderer.fontHeight(this.fontId) + this.itemGap);
            } else if (this.scrollOffset + this.selectedIndex * (FontRenderer.fontHeight(this.fontId) + this.itemGap) +
                       FontRenderer.fontHeight(this.fontId) > this.bounds.height) {
                // Selection below visible area - scroll down
                this.scrollOffset = topMargin + (this.visibleCount - 1 - this.selectedIndex) * (FontRenderer.fontHeight(this.fontId) + this.itemGap);
            }
        }

        this.repaintArea();
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < this.items.length; ++i) {
            int y = this.bounds.y + this.scrollOffset + i * (this.itemGap + FontRenderer.fontHeight(this.fontId));
            // Centers each line horizontally; a line wider than the widget gets a negative x.
            int x = (this.bounds.width - FontRenderer.measureText(this.items[i], this.fontId)) / 2;
            FontRenderer.drawText(this.items[i], this.bounds.x + x, y, g, this.fontId);
        }

        if (this.selectedIndex >= 0 && this.focused) {
            g.setColor(0x000000);
            // The frame starts 3 pixels left and above the text and ends 3 pixels right and below
            // it, enclosing it with a small margin.
            int x = (this.bounds.width - FontRenderer.measureText(this.items[this.selectedIndex], this.fontId)) / 2 - 3;
            int y = this.bounds.y + this.scrollOffset + this.selectedIndex * (this.itemGap + FontRenderer.fontHeight(this.fontId)) - 3;
            g.drawRect(this.bounds.x + x, y, FontRenderer.measureText(this.items[this.selectedIndex], this.fontId) + 6, FontRenderer.fontHeight(this.fontId) + 6);
        }
    }

    public final void handleEvent(int event, int direction) {
        if (event == 0) {
            // Direction -1 moves up and -2 moves down; both wrap around the ends of the list.
            if (direction == -1) {
                if (this.selectedIndex == 0) {
                    this.setSelectedIndex(this.items.length - 1);
                } else {
                    this.setSelectedIndex(this.selectedIndex - 1);
                }
            } else if (direction == -2) {
                if (this.selectedIndex == this.items.length - 1) {
                    this.setSelectedIndex(0);
                } else {
                    this.setSelectedIndex(this.selectedIndex + 1);
                }
            }
        }
    }

    public final void release() {
        this.setFocused(false);
        // Drawing or navigating after release fails on the null items.
        this.items = null;
    }
}
