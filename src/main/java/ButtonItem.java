/*
 * Shows a full-screen picker over the link options chosen by loadLinkOptions, which must run
 * before construction because layoutCurrent indexes selectedIndices and optionIconIds. Each option
 * shows an icon between two arrows, a centred text label and a black hint bar along the bottom.
 * handleEvent moves the shared cursor and calls layoutCurrent to rebuild positions. Opcode 17
 * publishes the chosen URL in selectedValue and posts event 30, while opcode 18 clears it, stops
 * painting and later posts 31. Labels that reach into the hint bar bounce vertically, driven by a
 * one-shot pause timer (event 36) and a repeating scroll timer (event 35).
 */
import javax.microedition.lcdui.Graphics;

public final class ButtonItem extends Widget {

    private int gapX;

    private int gapY;

    private byte textFont;

    private byte hintFont;

    private int focusState;

    private EffectItem[] arrows;

    private EffectItem marker;

    private EffectItem currentIcon;

    private TextItem optionList;

    private int pauseTimerId;

    private int scrollTimerId;

    private boolean scrollUp;

    private Rect panelBounds;

    private Rect listBounds;

    /**
     * Positions in linkUrls of the options that can be shown, in display order; filled by
     * loadLinkOptions and indexed by cursor.
     */
    private static int[] selectedIndices;

    private static int selectedCount;

    /**
     * Index into selectedIndices of the option on screen; wraps at both ends.
     */
    private int cursor;

    private static String[] linkUrls;

    /**
     * Set from linkUrls when an option is confirmed, and set to null on cancel.
     */
    public static String selectedValue;

    /**
     * Row 0 holds the text ids of the three options and row 1 their icon ids followed by further
     * image ids; preloadIcons loads every id in row 1. A non-positive icon id among the first
     * three hides that option.
     */
    private static int[][] optionIconIds;

    /**
     * Only the first three entries are read here, as string ids of the application property names
     * for the three links.
     */
    private static int[] textKeys;

    private byte[] hintLeft;

    private byte[] hintRight;

    private int iconId;

    private static String linkModeSet;

    private boolean finished;

    ButtonItem(Rect bounds) {
        super(bounds);
        textFont = -1;
        hintFont = -1;
        pauseTimerId = -1;
        scrollTimerId = -1;
        // Gaps scale with screen height: a 320-pixel-high screen gives gapX 3 and gapY 5.
        gapX = bounds.height / 100;
        gapY = bounds.height / 60;
        textFont = 0;
        hintFont = 2;
        // Icons loaded here are unloaded in release, so each constructed item needs a matching
        // release.
        preloadIcons();

        arrows = new EffectItem[2];
        arrows[0] = new EffectItem(0, 0, 65542);
        arrows[1] = new EffectItem(0, 0, 131078);

        marker = new EffectItem(0, 0, 65536);
        cursor = 0;
        layoutCurrent(0);

        // Registers the same opcodes that handleEvent handles and release removes; keep the three
        // lists in step.
        addHandler(0);
        addHandler(17);
        addHandler(18);
        addHandler(36);
        addHandler(35);
    }

    private void layoutCurrent(int index) {
        focusState = 0;
        currentIcon = null;
        // Timers and their queued scroll and pause events from the previous label are dropped
        // first, so they cannot move the new one.
        cancelTimers();
        EventQueue.removeEvent(36);
        EventQueue.removeEvent(35);

        iconId = optionIconIds[1][selectedIndices[cursor]];
        currentIcon = new EffectItem(0, 0, iconId);
        // The panel is 20 pixels wider than the icon and centred: an icon 100 wide on a 240-wide
        // screen gives panelWidth 120 and listLeft 60.
        int panelWidth = currentIcon.bounds.width + 20;
        int listLeft = (bounds.width - panelWidth) / 2;
        int listTop = gapY + currentIcon.bounds.height + gapX;
        // The list area runs from just below the icon down to the top of the hint bar.
        int listHeight = bounds.height - FontRenderer.fontHeight(hintFont) - listTop;

        // panelBounds is two hint-font lines tall and is only used to test for overlap with the
        // hint bar.
        panelBounds = new Rect(listLeft, listTop, panelWidth, 2 * FontRenderer.fontHeight(hintFont));
        int textId = optionIconIds[0][selectedIndices[cursor]];
        optionList = new TextItem(listLeft, listTop, panelWidth, panelBounds.height, textId, textFont, TextItem.ALIGN_CENTER);

        int iconLeft = (bounds.width - currentIcon.bounds.width) / 2;
        // Arrows are centred vertically on the icon and placed flush against its left and right
        // edges.
        int iconTop = gapY + (currentIcon.bounds.height - arrows[0].bounds.height) / 2;
        arrows[0].bounds.setPosition(iconLeft - arrows[0].bounds.width, iconTop);
        arrows[1].bounds.setPosition(iconLeft + currentIcon.bounds.width, iconTop);
        currentIcon.bounds.setPosition(iconLeft, gapY);

        Rect hintArea = new Rect(0, bounds.height - FontRenderer.fontHeight(hintFont), bounds.width, FontRenderer.fontHeight(hintFont));
        listBounds = new Rect(listLeft, listTop, panelWidth, listHeight);

        // A label block that would reach the hint bar starts the pause timer, whose event 36
        // begins scrolling; otherwise the label is centred vertically in the list area and stays
        // still.
        if (panelBounds.intersects(hintArea)) {
            pauseTimerId = Ticker.scheduleEvent(1024, 36, false);
            Ticker.startTask(pauseTimerId);
        } else {
            optionList.bounds.shift(0, (listBounds.height - optionList.bounds.height) / 2);
        }

        hintLeft = ImageLoader.loadBytes(511);
        hintRight = ImageLoader.loadBytes(510);
    }

    /**
     * Collects up to three options whose icon id is positive and whose application property is
     * non-empty; e.g. properties only for slots 0 and 2 give selectedIndices {0, 2}. If the mode
     * property equals either mode string and the set property exists, one more entry holding count
     * + 1 is appended. Returns whether anything can be shown.
     */
    public static boolean loadLinkOptions() {
        selectedCount = 0;
        linkUrls = new String[3];
        int[] indices = new int[3];
        int count = 0;

        for (int i = 0; i < 3; i++) {
            String value = CMIDlet.instance.getAppProperty(ImageLoader.getString(textKeys[i]));
            if (optionIconIds[1][i] > 0 && value != null && value.compareTo("") != 0) {
                linkUrls[i] = value;
                indices[count++] = i;
            }
        }

        String linkMode = CMIDlet.instance.getAppProperty(ImageLoader.getString(549));
        linkModeSet = CMIDlet.instance.getAppProperty(ImageLoader.getString(550));

        if (linkMode != null) {
            String trimmed = linkMode.trim();
            String modeOn = ImageLoader.getString(552);
            String modeOff = ImageLoader.getString(551);
            if (linkModeSet != null) {
                // A matching mode adds one extra entry after the collected ones.
                if (trimmed.compareTo(modeOn) == 0) {
                    selectedCount = count + 1;
                    selectedIndices = new int[selectedCount];
                    selectedIndices[count] = selectedCount;
                } else if (trimmed.compareTo(modeOff) == 0) {
                    selectedCount = count + 1;
                    selectedIndices = new int[selectedCount];
                    selectedIndices[count] = selectedCount;
                } else {
                    selectedCount = count;
                    selectedIndices = new int[selectedCount];
                }
            } else {
                selectedCount = count;
                selectedIndices = new int[selectedCount];
            }
        } else {
            selectedCount = count;
            selectedIndices = new int[selectedCount];
        }

        // Copies the collected slots into the front of the array; any extra mode entry stays in
        // the last place.
        System.arraycopy(indices, 0, selectedIndices, 0, count);
        if (selectedIndices != null) {
            selectedCount = selectedIndices.length;
        }

        return selectedCount > 0;
    }

    /**
     * Fills bounds with 3-pixel bands drawn inward from the top and bottom edges at once, so both
     * edges get startColor and the colour moves toward endColor near the middle. Each channel is
     * start + (end - start) * i / layers; for height 100, layers is 53 and i runs 0, 3, ..., 51.
     */
    public static void paintGradient(Graphics graphics, Rect bounds, int startColor, int endColor) {
        int layers = bounds.height / 2 + 3;
        int aEnd = endColor >> 24;
        int rEnd = endColor >> 16 & 0xFF;
        int gEnd = endColor >> 8 & 0xFF;
        int bEnd = endColor & 0xFF;
        int aStart = startColor >> 24;
        int rStart = startColor >> 16 & 0xFF;
        int gStart = startColor >> 8 & 0xFF;
        int bStart = startColor & 0xFF;
        int i = 0;

        for (int j = bounds.height; i < layers; j -= 3) {
            int mix = aStart + (aEnd - aStart) * i / layers << 24
                    | (rStart + (rEnd - rStart) * i / layers << 16)
                    | (gStart + (gEnd - gStart) * i / layers << 8)
                    | (bStart + (bEnd - bStart) * i / layers);
            graphics.setColor(mix);
            graphics.fillRect(bounds.x, bounds.y + i, bounds.width, 3);
            graphics.fillRect(bounds.x, bounds.y + j, bounds.width, 3);
            i += 3;
        }
    }

    /**
     * Undoes the constructor: drops every handler it registered, stops both timers and unloads the
     * icons.
     */
    public final void release() {
        removeHandler(0);
        removeHandler(17);
        removeHandler(18);
        removeHandler(36);
        removeHandler(35);
        cancelTimers();
        arrows = null;
        currentIcon = null;
        marker = null;
        releaseIcons();
    }

    private void preloadIcons() {
        for (int i = 0; i < optionIconIds[1].length; i++) {
            ImageLoader.loadImage(optionIconIds[1][i]);
        }
    }

    private void releaseIcons() {
        for (int i = 0; i < optionIconIds[1].length; i++) {
            ImageLoader.unloadImage(optionIconIds[1][i]);
        }
    }

    /**
     * Ids go back to -1 so later checks treat each timer as idle.
     */
    private void cancelTimers() {
        if (pauseTimerId >= 0) {
            Ticker.cancelTask(pauseTimerId);
            pauseTimerId = -1;
        }

        if (scrollTimerId >= 0) {
            Ticker.cancelTask(scrollTimerId);
            scrollTimerId = -1;
        }
    }

    /**
     * hintArea is rebuilt on each paint from the current font height; once cancelled, nothing is
     * drawn.
     */
    public final void paint(Graphics graphics) {
        Rect hintArea = new Rect(0, bounds.height - FontRenderer.fontHeight(hintFont), bounds.width, FontRenderer.fontHeight(hintFont));
        if (finished) {
            return;
        }
        paintGradient(graphics, bounds, 7152643, 13321216);
        if (selectedCount > 1) {
            arrows[0].paint(graphics);
            arrows[1].paint(graphics);
        }
        currentIcon.paint(graphics);
        // The label is clipped to listBounds so scrolled text cannot spill over the icon or hint
        // bar; the previous clip is restored before the hint bar is drawn.
        Rect oldClip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(listBounds.x, listBounds.y, listBounds.width, listBounds.height);
        optionList.paint(graphics);
        graphics.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
        graphics.setColor(0);
        graphics.fillRect(hintArea.x, hintArea.y, hintArea.width, hintArea.height);
        if (hintLeft != null) {
            FontRenderer.drawText(hintLeft, 2, hintArea.y, graphics, hintFont);
        }
        if (hintRight != null) {
            // The right hint is right-aligned with a 2-pixel margin, mirroring the left one.
            FontRenderer.drawText(hintRight, hintArea.width - FontRenderer.measureText(hintRight, hintFont) - 2, hintArea.y, graphics, hintFont);
        }
    }

    public final void handleEvent(int opcode, int param) {
        if (opcode == 0) {
            // Param -3 moves back and -4 forward, wrapping: with three options, back from 0 goes
            // to 2. With one option or none the keys do nothing, matching paint hiding the arrows.
            // Other params return without repainting.
            if (param == -3) {
                if (selectedCount <= 1) {
                    return;
                }
                cursor--;
                if (cursor < 0) {
                    cursor = selectedCount - 1;
                }
                layoutCurrent(0);
            } else if (param == -4) {
                if (selectedCount <= 1) {
                    return;
                }
                cursor++;
                if (cursor >= selectedCount) {
                    cursor = 0;
                }
                layoutCurrent(0);
            } else {
                return;
            }
        } else if (opcode == 17) {
            // Maps the cursor through selectedIndices to the stored property value before posting
            // event 30.
            selectedValue = linkUrls[selectedIndices[cursor]];
            EventQueue.postEvent(30);
            repaintArea();
            return;
        } else if (opcode == 18) {
            selectedValue = null;
            finished = true;
            // Handler 28 is added only here and removed on its first event, which then posts 31
            // because finished is set.
            addHandler(28);
            repaintArea();
            return;
        } else if (opcode == 36) {
            // End of a pause: the scroll timer is started if idle and the direction flips, so each
            // pause reverses the scroll.
            Ticker.cancelTask(pauseTimerId);
            pauseTimerId = -1;
            if (scrollTimerId < 0) {
                scrollTimerId = Ticker.scheduleEvent(128, 35, true);
                Ticker.startTask(scrollTimerId);
            }
            scrollUp = !scrollUp;
        } else if (opcode == 35) {
            // Scrolling stops at either limit, keeping the label's offset above listBounds between
            // 0 and one hint-font line height. Reaching a limit swaps the repeating scroll timer
            // for the one-shot pause, which flips direction again.
            if ((!scrollUp && listBounds.y - optionList.bounds.y >= FontRenderer.fontHeight(hintFont))
                    || (scrollUp && listBounds.y - optionList.bounds.y <= 0)) {
                if (pauseTimerId < 0) {
                    pauseTimerId = Ticker.scheduleEvent(1024, 36, false);
                    Ticker.startTask(pauseTimerId);
                    Ticker.cancelTask(scrollTimerId);
                    scrollTimerId = -1;
                }
                return;
            }

            // scrollUp moves the label down one pixel per tick, back toward listBounds.y;
            // otherwise it moves up one pixel.
            if (scrollUp) {
                optionList.bounds.shift(0, 1);
            } else if (!scrollUp) {
                optionList.bounds.shift(0, -1);
            }
            repaintArea();
            return;
        } else if (opcode == 28) {
            removeHandler(28);
            if (finished) {
                EventQueue.postEvent(31);
            }
        } else {
            return;
        }
        repaintArea();
    }

    static {
        optionIconIds = new int[][]{{481, 482, 483}, {11, 12, 13, 65536, 3, 16777219, 33554435, 65542, 131078}};
        textKeys = new int[]{541, 542, 543, 544, 545, 546, 547, 548, 553, 556, 555, 554, 549, 551, 552, 550};
    }

}
