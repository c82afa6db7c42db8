/*
 * A widget that shows a byte-string text inside its bounds. In normal mode FontRenderer wraps the
 * text into lines, which are drawn at a vertical offset. A block that fits is centred; one that
 * overflows shrinks its bounds to whole lines and scrolls one line per key event 0, with optional
 * scroll bar rects and arrow buttons mirroring the position. truncate switches to a marquee: a
 * repeating Ticker task posts event 26, and each tick slides a byte window over the text,
 * reversing at either end. setText, setLayout and setVisible keep the key handler, the indicators
 * and dirty in step with the text and bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget {

    /**
     * Handle of the marquee task from Ticker; -1 until truncate schedules one, and cancelling -1
     * does nothing.
     */
    int timerId = -1;
    private byte[] text;
    private byte font;
    byte align;

    /**
     * setText resets this to ST_SCROLL_READY and moves it to ST_SCROLLING when the text overflows.
     */
    private byte state = TextItem.ST_SCROLL_READY;

    /**
     * -1 means the text was given directly rather than loaded by resource id.
     */
    int resourceId = -1;
    /**
     * Pixel offset added to every line's y: from zero down to the bounds height minus the text
     * height while scrolling, and positive when a short block is centred.
     */
    int scrollOffset;

    /**
     * Holds one more entry than there are lines: line i spans lineStarts[i] to lineStarts[i + 1],
     * so getLineCount is length - 1.
     */
    private int[] lineStarts;        // indices into text for each line

    /**
     * These two decide whether the up and down arrow buttons are shown.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;
    private boolean scrollable;

    private boolean scrollIndicatorOn;
    private boolean scrollIndicatorVisible;

    private FillRect scrollKnob;
    private FillRect scrollThumb;
    private FillRect scrollTrack;

    EffectItem upArrowButton;
    EffectItem downArrowButton;

    /**
     * Pixel range within which the scroll knob moves, set by setScrollBars.
     */
    private short scrollAreaBottom;
    private short scrollAreaTop;


    /**
     * The prefix that fits plus "...", drawn while truncated and not expanded.
     */
    byte[] truncatedText;
    byte displayMode = TextItem.MODE_NORMAL;
    boolean expanded;

    /**
     * Step of the marquee window, +1 or -1, flipped at either end of the text.
     */
    private int scrollDirection = 1;
    /**
     * Byte range of text drawn while truncated and expanded.
     */
    int viewStart;
    int viewEnd;

    private int visibleLineCount;     // number of lines that fit into the bounds
    private boolean keysRegistered = true;
    /**
     * Builds an item around literal text, with font 3, centre alignment and no resource id.
     */
    public TextItem(int x, int y, int w, int h, byte[] text) {
        super(new Rect(x, y, w, h));

        this.type = TextItem.TYPE_TEXT;
        this.font = 3;
        this.resourceId = -1;
        this.align = TextItem.ALIGN_CENTER;
        this.layer = 0;

        this.setText(text);
    }

    /**
     * Builds an item from a string resource, with position, wrapping and alignment applied through
     * setLayout.
     */
    public TextItem(int x, int y, int w, int h, int resourceId, byte font, byte align) {
        super(new Rect(x, y, w, h));

        this.type = TextItem.TYPE_TEXT;

        this.setLayout(x, y, w, h, resourceId, font, align);
    }

    /**
     * Applies new bounds, font and alignment, and reloads the resource text when anything that
     * affects wrapping or placement changed. The result, also stored in dirty, reports whether the
     * bounds or the text were changed.
     */
    public final boolean setLayout(int x, int y, int w, int h, int newResourceId, byte newFont, byte newAlign) {
        boolean changed = false;
        boolean rebuild = false;

        rebuild = (bounds.width != w)
                || (bounds.height != h)
                || (this.font != newFont)
                || (this.align != newAlign)
                || (this.resourceId != newResourceId);

        if (bounds.x != x || bounds.y != y || bounds.width != w || bounds.height != h) {
            changed = true;
            bounds.setBounds(x, y, w, h);
        }

        this.font = newFont;
        this.align = newAlign;

        // With newResourceId -1 the current text stays and is not rewrapped, even after a resize.
        if ((rebuild || changed) && newResourceId != -1) {
            changed = true;
            this.resourceId = newResourceId;
            this.setResourceId(newResourceId);
        }

        // Any earlier truncate is cancelled.
        this.displayMode = TextItem.MODE_NORMAL;
        this.layer = 0;
        this.dirty = changed;

        return changed;
    }

    public final void setResourceId(int newResourceId) {
        this.resourceId = newResourceId;

        if (newResourceId == -1) {
            this.setText(new byte[0]);
            return;
        }

        this.setText(GameLogic.loadStringResource(newResourceId));
    }

    /**
     * Copies the new text, rewraps it and decides between scrolling and centring; the overflow
     * test needs the fresh lineStarts, and the centring needs the final bounds height.
     */
    public final void setText(byte[] newText) {
        this.canScrollDown = false;
        this.canScrollUp = false;
        this.scrollable = false;
        this.scrollIndicatorOn = false;
        this.scrollIndicatorVisible = false;

        boolean force = false;
        Rect oldBounds = bounds.copy();

        // compare the new text with the current one byte by byte
        boolean sameText = false;
        // text is null only before the first call, which always counts as new text.
        if (text != null) {
            int len = text.length;
            boolean eq = true;
            if (len - newText.length != 0) {
                eq = false;
            } else {
                for (int i = 0; i < len; i++) {
                    if (text[i] != newText[i]) {
                        eq = false;
                        break;
                    }
                }
            }
            sameText = eq;
        }

        // Unchanged text keeps its scroll position; only new text resets it. The lines are wrapped
        // for the current width and font either way.
        if (text == null || !sameText) {
            text = new byte[newText.length];
            scrollOffset = 0;
            System.arraycopy(newText, 0, text, 0, newText.length);
            force = true;
        }
        lineStarts = FontRenderer.wrapLines(text, bounds.width, font);

        // The key handler is dropped here and added back below only when the new text overflows.
        this.removeHandler(0);

        // Example: a height of 50 with a 12 px font fits 4 whole lines.
        int fittingLines = bounds.height / FontRenderer.fontHeight(font);
        this.state = TextItem.ST_SCROLL_READY;

        if (fittingLines < this.getLineCount()) {
            // overflow case
            this.visibleLineCount = fittingLines;
            this.canScrollDown = true;
            this.scrollable = true;
            this.scrollIndicatorOn = true;
            this.scrollIndicatorVisible = true;

            // The bounds shrink to whole lines and move down by half the cut, staying centred: 4
            // lines of 12 px turn 50 into 48 and shift the bounds by 1.
            int newH = fittingLines * FontRenderer.fontHeight(font);
            if (newH != bounds.height) {
                bounds.shift(0, (bounds.height - newH) >> 1);
                bounds.setSize(-1, newH);
            }

            this.addHandler(0);
            this.keysRegistered = true;

            // state was reset just above, so this always moves it to ST_SCROLLING.
            if (state == TextItem.ST_SCROLL_READY) {
                this.state = TextItem.ST_SCROLLING;
            }
        } else {
            // fits, no overflow
            this.scrollable = false;
            this.scrollIndicatorOn = false;
            this.scrollIndicatorVisible = false;
            this.visibleLineCount = this.getLineCount();

            if (state == TextItem.ST_SCROLL_READY) {
                if (!this.isOverflowing()) {
                    // center the text block vertically
                    int blockHeight = this.getLineCount() * FontRenderer.fontHeight(font);
                    // Example: 2 lines of 12 px in a 50 px box give an offset of (50 - 24) >> 1 =
                    // 13.
                    scrollOffset = (bounds.height - blockHeight) >> 1;
                }
            }

            // Hide every indicator and arrow that has been set.
            if (this.scrollKnob != null) {
                this.scrollKnob.setVisible(false);
            }
            if (this.scrollThumb != null) {
                this.scrollThumb.setVisible(false);
            }
            if (this.scrollTrack != null) {
                this.scrollTrack.setVisible(false);
            }
            if (this.upArrowButton != null) {
                this.upArrowButton.setVisible(false);
            }
            if (this.downArrowButton != null) {
                this.downArrowButton.setVisible(false);
            }
        }

        if (this.isOverflowing()) {
            this.updateScrollIndicators();
            this.updateScrollState();
        }

        // The repaint is skipped only when the text was unchanged and the bounds kept their place
        // and size.
        if (!force && oldBounds.x == bounds.x && oldBounds.y == bounds.y && oldBounds.width == bounds.width && oldBounds.height == bounds.height) {
            return;
        }

        this.repaintArea();
    }

    public final void setFont(byte newFont) {
        if (this.font == newFont) return;
        this.font = newFont;
        // Text already set is wrapped again for the new font's widths.
        if (this.text != null) {
            // Passing the item's own array makes setText find equal text, so the scroll position
            // is kept.
            this.setText(this.text);
        }
        this.repaintArea();
    }

    /**
     * Zero before any text is wrapped.
     */
    private int getLineCount() {
        if (this.lineStarts == null) return 0;
        return this.lineStarts.length - 1;
    }

    /**
     * True when the wrapped text is taller than the bounds, for example 5 lines of 12 px in a 50
     * px box.
     */
    private boolean isOverflowing() {
        if (this.lineStarts == null) return false;
        return bounds.height < this.getLineCount() * FontRenderer.fontHeight(font);
    }

    /**
     * Key event 0 scrolls by one line: param -1 raises scrollOffset to show earlier lines, and -2
     * lowers it to show later ones. Timer event 26 drives the marquee.
     */
    public final void handleEvent(int event, int param) {
        if (event == 0) {
            if (param == -1) {
                this.scrollBy(1 * FontRenderer.fontHeight(font));
            } else if (param == -2) {
                this.scrollBy(-1 * FontRenderer.fontHeight(font));
            }
        }

        // Timer ticks that carry other handles are ignored; expanded is set by truncate.
        if (this.expanded && event == 26 && param == this.timerId) {
            if (this.displayMode == TextItem.MODE_TRUNCATED) {
                // The window bounces: moving right at the text's end, or moving left at its start,
                // the direction flips for this tick instead of moving.
                if (this.scrollDirection > 0 && this.viewEnd == this.text.length
                        || this.scrollDirection < 0 && this.viewStart == 0) {
                    this.scrollDirection = -this.scrollDirection;
                } else {
                    this.viewStart += this.scrollDirection;
                    this.viewEnd += this.scrollDirection;
                }
            } else if (this.displayMode == TextItem.MODE_PAGED) {
                // At the bottom limit the text jumps back to the top; otherwise it moves up one
                // line and is clamped at that limit.
                if (this.scrollOffset == bounds.height - this.getLineCount() * FontRenderer.fontHeight(font)) {
                    this.scrollOffset = 0;
                } else {
                    this.scrollOffset -= 1 * FontRenderer.fontHeight(font);
                    if (this.getLineCount() * FontRenderer.fontHeight(font) + this.scrollOffset <= bounds.height) {
                        this.scrollOffset = bounds.height - this.getLineCount() * FontRenderer.fontHeight(font);
                        this.canScrollDown = false;
                    }
                }
            }

            this.repaintArea();
        }
    }

    /**
     * Moves the text by dy pixels and clamps it between 0 and the bounds height minus the text
     * height, updating the arrow flags. For example, 5 lines of 12 px in a 36 px box allow -24 to
     * 0, so -12 plus -24 clamps to -24.
     */
    private void scrollBy(int dy) {
        if (this.isOverflowing()) {
            this.scrollable = true;
            this.scrollIndicatorOn = true;
            this.scrollIndicatorVisible = true;

            this.canScrollUp = true;
            this.canScrollDown = true;

            this.scrollOffset += dy;

            if (this.scrollOffset >= 0) {
                this.scrollOffset = 0;
                this.canScrollUp = false;
            }

            if (this.getLineCount() * FontRenderer.fontHeight(font) + this.scrollOffset <= bounds.height) {
                this.scrollOffset = bounds.height - this.getLineCount() * FontRenderer.fontHeight(font);
                this.canScrollDown = false;
            }

            this.updateScrollIndicators();
            this.updateScrollState();
        }

        // A repaint is requested even when the text fits and nothing moved.
        this.repaintArea();
    }

    public final void paint(Graphics g) {
        if (this.text == null) return;

        if (this.displayMode == TextItem.MODE_TRUNCATED) {
            if (!this.expanded) {
                FontRenderer.drawTextRange(this.truncatedText, 0, this.truncatedText.length, bounds.x, bounds.y, g, this.font);
            } else {
                FontRenderer.drawTextRange(this.text, this.viewStart, this.viewEnd, bounds.x, bounds.y, g, this.font);
            }
        } else {
            int startLine = 0;
            int lineH = FontRenderer.fontHeight(font);

            if (this.scrollOffset >= 0) {
                startLine = 0;
            } else {
                startLine = -this.scrollOffset / lineH;
            }

            int endLine = startLine + this.visibleLineCount;
            // An offset that is not a whole number of lines shows part of one more line, so the
            // range grows by one.
            if (this.scrollOffset % lineH != 0) {
                ++endLine;
            }

            // lineStarts.length - 1 is the line count, the last valid end.
            if (endLine >= this.lineStarts.length) {
                endLine = this.lineStarts.length - 1;
            }

            for (int i = startLine - 1; ++i < endLine; ) {
                int s = this.lineStarts[i];
                int e = this.lineStarts[i + 1];

                // trim spaces at both ends of the line
                while (s < e && this.text[s] == 32) ++s;
                while (e > s && this.text[e - 1] == 32) --e;

                if (this.align == TextItem.ALIGN_CENTER) {
                    int widthPx = FontRenderer.measureRange(this.text, s, e, this.font);
                    // Centred: the free width is split in half, so a 100 px box and 60 px of text
                    // start the line at x 20.
                    int x = (bounds.width - widthPx) >> 1;

                    FontRenderer.drawTextRange(
                            this.text, s, e,
                            bounds.x + x,
                            bounds.y + this.scrollOffset + FontRenderer.fontHeight(font) * i,
                            g, this.font
                    );
                } else if (this.align == TextItem.ALIGN_LEFT) {
                    FontRenderer.drawTextRange(
                            this.text, s, e,
                            bounds.x,
                            bounds.y + this.scrollOffset + FontRenderer.fontHeight(font) * i,
                            g, this.font
                    );
                } else if (this.align == TextItem.ALIGN_RIGHT) {
                    int widthPx = FontRenderer.measureRange(this.text, s, e, this.font);
                    // Right-aligned: the line ends at the box's right edge.
                    int x = bounds.width - widthPx;

                    FontRenderer.drawTextRange(
                            this.text, s, e,
                            bounds.x + x,
                            bounds.y + this.scrollOffset + FontRenderer.fontHeight(font) * i,
                            g, this.font
                    );
                }
            }
        }
    }

    /**
     * Stores the scroll bar rects and the knob range, then places them for the current scroll
     * position.
     */
    public final void setScrollBars(FillRect thumb, FillRect track, FillRect knob, int top, int bottom) {
        this.scrollThumb = thumb;
        this.scrollTrack = track;
        this.scrollKnob = knob;
        this.scrollAreaTop = (short) top;
        this.scrollAreaBottom = (short) bottom;
        this.updateScrollIndicators();
    }

    /**
     * This shows or hides the indicators and places the knob in proportion to scrollOffset.
     */
    private void updateScrollIndicators() {
        if (this.isOverflowing()) {
            this.scrollable = true;
            this.scrollIndicatorOn = true;
            this.scrollIndicatorVisible = true;

            // When scrollThumb is set, scrollTrack and scrollKnob are used too.
            if (this.scrollThumb != null) {
                this.scrollThumb.setVisible(this.scrollable);
                this.scrollTrack.setVisible(this.scrollIndicatorOn);
                this.scrollKnob.setVisible(this.scrollIndicatorVisible);
            }
            if (this.scrollKnob == null) return;

            int fontHeight = FontRenderer.fontHeight(font);
            // Pixels the text can scroll: hidden lines times line height, so 10 lines with 4
            // visible at 12 px give 72.
            int scrollRange = this.getLineCount() * fontHeight - this.visibleLineCount * fontHeight;

            // scrollOffset is never positive here, so knobShift is zero or negative. For example,
            // an offset of -36 on an 80 px track with range 72 gives -40, placing the knob at top
            // + 40.
            int knobShift = this.scrollOffset * (this.scrollAreaBottom - this.scrollAreaTop - this.scrollKnob.bounds.height)
                    / scrollRange;

            if (this.scrollKnob != null) {
                this.scrollKnob.setPosition(this.scrollKnob.bounds.x, this.scrollAreaTop - knobShift);
            }

            if (this.scrollThumb != null) {
                // This makes the thumb's height odd: 40 becomes 41, and 41 stays 41.
                if (-knobShift % 2 == 0) {
                    this.scrollThumb.setSize(this.scrollThumb.bounds.width, -knobShift + 1);
                } else {
                    this.scrollThumb.setSize(this.scrollThumb.bounds.width, -knobShift);
                }
            }
        } else {
            this.scrollable = false;
            this.scrollThumb.setVisible(this.scrollable);
            this.scrollIndicatorOn = false;
            this.scrollTrack.setVisible(this.scrollIndicatorOn);
            this.scrollIndicatorVisible = false;
            this.scrollKnob.setVisible(this.scrollIndicatorVisible);
        }
    }

    /**
     * Derives the arrow flags from scrollOffset and the text height and shows the arrow buttons to
     * match; with no lines wrapped the flags keep their values.
     */
    public final void updateScrollState() {
        if (this.lineStarts != null) {
            this.canScrollUp = true;
            this.canScrollDown = true;

            if (this.scrollOffset >= 0) {
                this.canScrollUp = false;
            }

            if (this.getLineCount() * FontRenderer.fontHeight(font) + this.scrollOffset <= bounds.height) {
                this.canScrollDown = false;
            }
        }

        if (this.upArrowButton != null) {
            this.upArrowButton.setVisible(this.canScrollUp);
        }

        if (this.downArrowButton != null) {
            this.downArrowButton.setVisible(this.canScrollDown);
        }
    }

    /**
     * keysRegistered tracks whether the item is registered for key event 0. On showing, it is
     * re-added only if the text still overflows.
     */
    public final void setVisible(boolean v) {
        super.setVisible(v);

        if (v) {
            this.updateScrollState();
        } else {
            if (this.upArrowButton != null) {
                this.upArrowButton.setVisible(false);
            }
            if (this.downArrowButton != null) {
                this.downArrowButton.setVisible(false);
            }
        }

        if (this.keysRegistered != v) {
            this.keysRegistered = v;
            // The same overflow test as in setText, counted in whole lines.
            if (v && bounds.height / FontRenderer.fontHeight(font) < this.getLineCount()) {
                this.addHandler(0);
            } else {
                this.removeHandler(0);
            }
        }
    }

    /**
     * Cancels any earlier marquee timer. If the text is wider than the bounds, it stores the
     * longest prefix that fits with "..." appended, turns off key scrolling and arrows, and starts
     * a repeating 300 ms task posting event 26. Text that fits returns the item to normal mode.
     */
    public final void truncate(byte mode) {
        // mode is unused
        Ticker.cancelTask(this.timerId);

        int textWidth = FontRenderer.measureText(this.text, font);
        if (textWidth <= bounds.width) {
            this.displayMode = TextItem.MODE_NORMAL;
            return;
        }

        // The marquee window starts as the first byte and moves right.
        this.scrollDirection = 1;
        this.viewStart = 0;
        this.viewEnd = 1;

        // viewEnd grows while the window one byte longer, plus "...", stays narrower than the
        // bounds, and it stops at text.length - 1.
        while (this.viewEnd < this.text.length - 1) {
            int thisW = FontRenderer.measureText(ByteCodec.copyRange(this.text, this.viewStart, this.viewEnd + 1), font);
            if (bounds.width > thisW + FontRenderer.measureText("...".getBytes(), font)) {
                ++this.viewEnd;
            } else break;
        }

        byte[] leftPart = ByteCodec.copyRange(this.text, this.viewStart, this.viewEnd);
        byte[] ellipsis = "...".getBytes();

        // concatenate the visible part and the ellipsis
        byte[] trunc = null;
        // Joins the two parts; a null part is left out.
        if (leftPart == null && ellipsis == null) {
            trunc = null;
        } else if (leftPart == null) {
            trunc = new byte[ellipsis.length];
            System.arraycopy(ellipsis, 0, trunc, 0, ellipsis.length);
        } else if (ellipsis == null) {
            trunc = new byte[leftPart.length];
            System.arraycopy(leftPart, 0, trunc, 0, leftPart.length);
        } else {
            trunc = new byte[leftPart.length + ellipsis.length];
            System.arraycopy(leftPart, 0, trunc, 0, leftPart.length);
            System.arraycopy(ellipsis, 0, trunc, leftPart.length, ellipsis.length);
        }

        this.truncatedText = trunc;
        this.displayMode = TextItem.MODE_TRUNCATED;
        this.expanded = false;

        // Key scrolling is turned off while the marquee runs.
        this.removeHandler(0);
        this.canScrollDown = false;
        this.canScrollUp = false;

        if (this.upArrowButton != null) {
            this.upArrowButton.setVisible(false);
        }
        if (this.downArrowButton != null) {
            this.downArrowButton.setVisible(false);
        }

        // listen for the marquee timer event 26
        this.addHandler(26);
        // expanded ends true, so paint draws the sliding window and handleEvent accepts timer
        // ticks.
        this.expanded = true;

        // displayMode is MODE_TRUNCATED at this point, so the 300 ms branch is the one taken.
        switch (this.displayMode) {
            case TextItem.MODE_TRUNCATED:
                this.timerId = Ticker.scheduleEvent(300, 26, true);
                // The task posts event 26 with its own handle as param, which lets handleEvent tell
                // its own timer apart.
                Ticker.setTaskParam(this.timerId, this.timerId);
                break;
            case TextItem.MODE_PAGED:
                this.timerId = Ticker.scheduleEvent(2000, 26, true);
                Ticker.setTaskParam(this.timerId, this.timerId);
                break;
        }

        // startTask clears the paused flag, so this starts the timer; initTask leaves new tasks
        // paused.
        Ticker.startTask(this.timerId);
    }

    /**
     * The item stops handling both the key event 0 and the timer event 26; the timer itself is not
     * cancelled here.
     */
    public final void release() {
        this.removeHandler(0);
        this.removeHandler(26);
    }

    // ----------------------------
    // Constants
    // ----------------------------

    // Widget.type <- TYPE_TEXT
    public static final int TYPE_TEXT = 5;

    // scroll state
    public static final byte ST_SCROLL_READY = 1;
    public static final byte ST_SCROLLING = 4;

    // alignment
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_LEFT = 0;
    public static final byte ALIGN_RIGHT = 2;

    // display modes
    public static final byte MODE_NORMAL = -1;
    public static final byte MODE_TRUNCATED = 0;
    public static final byte MODE_PAGED = 1;
}
