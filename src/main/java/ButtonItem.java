import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ButtonItem extends Widget {

    private int gapX;

    private int gapY;

    private byte alignment;

    private byte layoutMode;

    private int focusState;

    private EffectItem[] arrows;

    private EffectItem marker;

    private EffectItem currentIcon;

    private TextItem optionList;

    private int timerId;

    private int musicId;

    private boolean scrollUp;

    private Rect panelBounds;

    private Rect listBounds;

    private static int[] selectedIndices;

    private static int selectedCount;

    private int cursor;

    private static String[] savedValues;

    public static String selectedValue;

    private static int[][] optionIconIds;

    private static int[] textKeys;

    private byte[] hintLeft;

    private byte[] hintRight;

    private int iconId;

    private static String storedMode;

    private boolean finished;

    ButtonItem(Rect bounds) {
        super(bounds);
        alignment = -1;
        layoutMode = -1;
        timerId = -1;
        musicId = -1;
        // Margins scale with height: 240 pixels gives gapX 2 and gapY 4.
        gapX = bounds.height / 100;
        gapY = bounds.height / 60;
        alignment = 0;
        layoutMode = 2;
        preloadIcons();

        arrows = new EffectItem[2];
        int iconLeft = 0;
        int iconTop = 0;
        arrows[0] = new EffectItem(iconLeft, iconTop, 65542);
        arrows[1] = new EffectItem(iconLeft, iconTop, 131078);

        marker = new EffectItem(iconLeft, iconTop, 65536);
        cursor = 0;
        layoutCurrent(0);

        // Registers the same opcodes that layout handles and release removes; keep the three lists
        // in step.
        addHandler(0);
        addHandler(17);
        addHandler(18);
        addHandler(36);
        addHandler(35);
    }

    /**
     * Shows the option at cursor, which must be below selectedCount. Pending scroll events are
     * dropped first so none act on the new list.
     */
    private void layoutCurrent(int index) {
        focusState = 0;
        currentIcon = null;
        releaseSounds();
        EventQueue.removeEvent(36);
        EventQueue.removeEvent(35);

        iconId = optionIconIds[1][selectedIndices[cursor]];
        currentIcon = new EffectItem(0, 0, iconId);
        int maxChars = currentIcon.bounds.width + 20;
        int listLeft = (bounds.width - maxChars) / 2;
        int listTop = gapY + currentIcon.bounds.height + gapX;
        int listHeight = bounds.height - FontRenderer.fontHeight(layoutMode) - listTop;

        // The text panel is two font lines high, centred under the icon and 20 pixels wider than
        // it.
        panelBounds = new Rect(listLeft, listTop, maxChars, 2 * FontRenderer.fontHeight(layoutMode));
        int localBase = optionIconIds[0][selectedIndices[cursor]];
        optionList = new TextItem(listLeft, listTop, maxChars, panelBounds.height, localBase, alignment, (byte) 1);

        int iconLeft = (bounds.width - currentIcon.bounds.width) / 2;
        // Arrows sit either side of the icon, centred on its height.
        int iconTop = gapY + (currentIcon.bounds.height - arrows[0].bounds.height) / 2;
        arrows[0].bounds.setPosition(iconLeft - arrows[0].bounds.width, iconTop);
        arrows[1].bounds.setPosition(iconLeft + currentIcon.bounds.width, iconTop);
        currentIcon.bounds.setPosition(iconLeft, gapY);

        Rect hintArea = new Rect(0, bounds.height - FontRenderer.fontHeight(layoutMode), bounds.width, FontRenderer.fontHeight(layoutMode));
        listBounds = new Rect(listLeft, listTop, maxChars, listHeight);

        // Only text that reaches the hint strip gets the scroll timer. Otherwise it is centred
        // vertically, e.g. area 100 and text 40 shift it down by 30.
        if (panelBounds.intersects(hintArea)) {
            timerId = Ticker.scheduleEvent(1024, 36, false);
            Ticker.startTask(timerId);
        } else {
            optionList.bounds.shift(0, (listBounds.height - optionList.bounds.height) / 2);
        }

        hintLeft = ImageLoader.loadBytes(511);
        hintRight = ImageLoader.loadBytes(510);
    }

    /**
     * Keeps the first three slots whose application property is non-empty and whose icon id is
     * positive. Returns true when at least one option exists.
     */
    public static boolean loadSavedOptions() {
        selectedCount = 0;
        selectedCount = 0;
        savedValues = new String[3];
        int[] indices = new int[3];
        int count = 0;

        for (int i = 0; i < 3; i++) {
            String value = ((MIDlet) CMIDlet.instance).getAppProperty(ImageLoader.getString(textKeys[i]));
            if (optionIconIds[1][i] > 0 && value != null && value.compareTo("") != 0) {
                savedValues[i] = value;
                indices[count++] = i;
            }
        }

        String lastValue = ((MIDlet) CMIDlet.instance).getAppProperty(ImageLoader.getString(549));
        storedMode = ((MIDlet) CMIDlet.instance).getAppProperty(ImageLoader.getString(550));

        if (lastValue != null) {
            String trimmed = lastValue.trim();
            String last1 = ImageLoader.getString(552);
            String last2 = ImageLoader.getString(551);
            if (storedMode != null) {
                // A matching mode adds one extra entry after the collected ones.
                if (trimmed.compareTo(last1) == 0) {
                    selectedCount = count + 1;
                    selectedIndices = new int[selectedCount];
                    selectedIndices[count] = selectedCount;
                } else if (trimmed.compareTo(last2) == 0) {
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

        // Slot numbers go first; any extra entry added above stays last.
        System.arraycopy(indices, 0, selectedIndices, 0, count);
        if (selectedIndices != null) {
            selectedCount = selectedIndices.length;
        }

        return selectedCount > 0;
    }

    /**
     * Paints 3-pixel bands from both edges toward the middle, blending startColor at the edges
     * toward endColor. With height 60, layers is 33 and the last step uses 30/33, so the centre
     * never reaches endColor.
     */
    public static void paintGradient(Graphics graphics, Rect bounds, int startColor, int endColor) {
        int layers = bounds.height / 2 + 3;
        int aMin = endColor >> 24;
        int rMin = endColor >> 16 & 0xFF;
        int gMin = endColor >> 8 & 0xFF;
        int bMin = endColor & 0xFF;
        int aMax = startColor >> 24;
        int rMax = startColor >> 16 & 0xFF;
        int gMax = startColor >> 8 & 0xFF;
        int bMax = startColor & 0xFF;
        int i = 0;

        for (int j = bounds.height; i < layers; j -= 3) {
            // Shift binds looser than +, so each whole channel sum is shifted. setColor uses only
            // the low 24 bits, so alpha has no visible effect.
            int mix = aMax + (aMin - aMax) * i / layers << 24
                    | (rMax + (rMin - rMax) * i / layers << 16)
                    | (gMax + (gMin - gMax) * i / layers << 8)
                    | (bMax + (bMin - bMax) * i / layers);
            graphics.setColor(mix);
            graphics.fillRect(bounds.x, bounds.y + i, bounds.width, 3);
            graphics.fillRect(bounds.x, bounds.y + j, bounds.width, 3);
            i += 3;
        }
    }

    public final void release() {
        removeHandler(0);
        removeHandler(17);
        removeHandler(18);
        removeHandler(36);
        removeHandler(35);
        releaseSounds();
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

    private void releaseSounds() {
        if (timerId >= 0) {
            Ticker.cancelTask(timerId);
            timerId = -1;
        }

        if (musicId >= 0) {
            Ticker.cancelTask(musicId);
            musicId = -1;
        }
    }

    public final void paint(Graphics graphics) {
        Rect hintArea = new Rect(0, bounds.height - FontRenderer.fontHeight(layoutMode), bounds.width, FontRenderer.fontHeight(layoutMode));
        // Once cancelled by opcode 18, nothing is drawn.
        if (finished) {
            return;
        }
        paintGradient(graphics, bounds, 7152643, 13321216);
        if (selectedCount > 1) {
            arrows[0].paint(graphics);
            arrows[1].paint(graphics);
        }
        currentIcon.paint(graphics);
        Rect oldClip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        // Clipping to listBounds keeps scrolled text off the icon and the hint strip; the previous
        // clip is restored afterwards.
        graphics.setClip(listBounds.x, listBounds.y, listBounds.width, listBounds.height);
        optionList.paint(graphics);
        graphics.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
        graphics.setColor(0);
        graphics.fillRect(hintArea.x, hintArea.y, hintArea.width, hintArea.height);
        if (hintLeft != null) {
            FontRenderer.drawText(hintLeft, 2, hintArea.y, graphics, layoutMode);
        }
        if (hintRight != null) {
            FontRenderer.drawText(hintRight, hintArea.width - FontRenderer.measureText(hintRight, layoutMode) - 2, hintArea.y, graphics, layoutMode);
        }
    }

    public final void handleEvent(int opcode, int param) {
        if (opcode == 0) {
            // -3 steps back and -4 steps forward, wrapping at both ends. A single option ignores
            // both.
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
            // The choice is published through the static selectedValue before event 30 is posted.
            selectedValue = savedValues[selectedIndices[cursor]];
            EventQueue.postEvent(30);
            repaintArea();
            return;
        } else if (opcode == 18) {
            selectedValue = null;
            finished = true;
            // Opcode 28 posts event 31 and then unregisters itself.
            addHandler(28);
            repaintArea();
            return;
        } else if (opcode == 36) {
            Ticker.cancelTask(timerId);
            timerId = -1;
            if (musicId < 0) {
                musicId = Ticker.scheduleEvent(128, 35, true);
                Ticker.startTask(musicId);
            }
            scrollUp = !scrollUp;
        } else if (opcode == 35) {
            // Scrolling stops after one font line up or on return to the list top, and the pause
            // timer is re-armed.
            if ((!scrollUp && listBounds.y - optionList.bounds.y >= FontRenderer.fontHeight(layoutMode))
                    || (scrollUp && listBounds.y - optionList.bounds.y <= 0)) {
                if (timerId < 0) {
                    timerId = Ticker.scheduleEvent(1024, 36, false);
                    Ticker.startTask(timerId);
                    Ticker.cancelTask(musicId);
                    musicId = -1;
                }
                return;
            }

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
        // Row 0 holds text ids and row 1 icon ids, indexed by slot. Only slots 0-2 can be
        // selected, but all of row 1 is loaded and unloaded.
        optionIconIds = new int[][]{{481, 482, 483}, {11, 12, 13, 65536, 3, 16777219, 33554435, 65542, 131078}};
        textKeys = new int[]{541, 542, 543, 544, 545, 546, 547, 548, 553, 556, 555, 554, 549, 551, 552, 550};
    }

}
