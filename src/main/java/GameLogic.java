import javax.microedition.midlet.MIDlet;

public final class GameLogic {
    public static byte phase = 0;
    public static int menuRow = 3;
    /** Saved menu row position. */
    public static int savedMenuRow = 3;
    public static int menuDirection = 1;
    public static int menuColumn = 0;
    /** Saved menu column position. */
    public static int savedMenuColumn = 0;
    public static int blinkCounter = 0;
    public static int[] rowOffsets = new int[] {9, 18, 27, 36, 45};
    public static boolean reachedStageSeven = false;
    public static boolean reachedStageFifteen = false;
    public static boolean reachedStageNineteen = false;
    public static int fieldWidth = 13;
    public static int fieldHeight = 17;
    public static int selectedSlot = 0;
    /** Blink tick counter. */
    public static int tickCounter;
    /** Blink/animation timer id. */
    public static int animationTimerId;
    private static EffectItem pendingLayer = null;
    private static FillRect currentItem = null;
    private static FillRect overlayItem = null;
    /** Saved slot selections. */
    public static byte[][] savedStates = new byte[20][];
    /** Number of saved states. */
    public static int savedStateCount = 0;

    public static void paintMenuState(int menuState) {
        int screenIndex;
        Widget firstToggle = ScreenManager.findWidget(screenIndex = ItemSlots.indexOfType((byte)15), 196641);
        Widget secondToggle = ScreenManager.findWidget(screenIndex, 262177);
        // Each state from 86 to 90 highlights one of rects 5 to 9 by filling it with 0. It also
        // sets rects 1 to 3 and the two toggles step by step: 86 leaves only rect 2 lit, and 90
        // lights all three rects and both toggles. Any other value leaves the widgets as they are.
        switch (menuState) {
            case 86:
                ScreenManager.findRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 3).setFillColor(10066329);
                ScreenManager.findRect(screenIndex, 1).setFillColor(10066329);
                firstToggle.setActive(false);
                secondToggle.setActive(false);
                ScreenManager.findRect(screenIndex, 7).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 8).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 9).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 5).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 6).setFillColor(0);
                break;
            case 87:
                ScreenManager.findRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 3).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 1).setFillColor(10066329);
                firstToggle.setActive(false);
                secondToggle.setActive(false);
                ScreenManager.findRect(screenIndex, 8).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 9).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 5).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 6).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 7).setFillColor(0);
                break;
            case 88:
                ScreenManager.findRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 3).setFillColor(15466635);
                firstToggle.setActive(true);
                ScreenManager.findRect(screenIndex, 1).setFillColor(10066329);
                secondToggle.setActive(false);
                ScreenManager.findRect(screenIndex, 9).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 5).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 6).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 7).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 8).setFillColor(0);
                break;
            case 89:
                ScreenManager.findRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 3).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 1).setFillColor(15466635);
                firstToggle.setActive(true);
                ScreenManager.findRect(screenIndex, 9).setFillColor(0);
                secondToggle.setActive(false);
                ScreenManager.findRect(screenIndex, 5).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 6).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 7).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 8).setFillColor(15466635);
                break;
            case 90:
                ScreenManager.findRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 3).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 1).setFillColor(15466635);
                firstToggle.setActive(true);
                secondToggle.setActive(true);
                ScreenManager.findRect(screenIndex, 5).setFillColor(0);
                ScreenManager.findRect(screenIndex, 6).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 7).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 8).setFillColor(15466635);
                ScreenManager.findRect(screenIndex, 9).setFillColor(15466635);
                break;
            default:
                break;
        }

        // The label, rect and second label are nested by one-pixel steps from the stage's anchor
        // point, so rect 10 and label 0 stay framed inside label 11.
        ScreenManager.findLabel(screenIndex, 11).moveTo(GameTables.zeroBlock2[Config.stage][0], GameTables.zeroBlock2[Config.stage][1]);
        ScreenManager.findRect(screenIndex, 10).moveTo(GameTables.zeroBlock2[Config.stage][0] + 1, GameTables.zeroBlock2[Config.stage][1] + 1);
        ScreenManager.findLabel(screenIndex, 0).moveTo(GameTables.zeroBlock2[Config.stage][0] + 2, GameTables.zeroBlock2[Config.stage][1] + 2);
    }

    public static void animateTick() {
        // Any earlier timer is cancelled first, so only one blink timer is ever pending. A
        // negative id means no timer.
        if (animationTimerId >= 0) {
            Ticker.cancel(animationTimerId);
        }

        // The post-increment runs 8 ticks in all. Even counts hide the blinking labels and the
        // rect, odd counts show them, so the pattern ends shown. After tick 8 a timer is scheduled
        // with a different third argument.
        if (tickCounter++ < 8) {
            if (tickCounter % 2 == 0) {
                ScreenManager.findLabel(ItemSlots.indexOfType((byte)13), 3).setActive(false);
                ScreenManager.findLabel(ItemSlots.indexOfType((byte)13), 4).setActive(false);
                if (menuDirection > 0) {
                    // The rect that blinks depends on the last move direction: menuRow - 1 after a
                    // forward move, menuRow after a backward move, and none when the direction is
                    // 0.
                    ScreenManager.findRect(ItemSlots.indexOfType((byte)13), menuRow - 1).setActive(false);
                } else if (menuDirection < 0) {
                    ScreenManager.findRect(ItemSlots.indexOfType((byte)13), menuRow).setActive(false);
                }
            } else {
                // The labels are shown again only while blinkCounter is positive. Otherwise they
                // stay hidden after the first even tick.
                if (blinkCounter > 0) {
                    ScreenManager.findLabel(ItemSlots.indexOfType((byte)13), 3).setActive(true);
                    ScreenManager.findLabel(ItemSlots.indexOfType((byte)13), 4).setActive(true);
                }

                if (menuDirection > 0) {
                    ScreenManager.findRect(ItemSlots.indexOfType((byte)13), menuRow - 1).setActive(true);
                } else if (menuDirection < 0) {
                    ScreenManager.findRect(ItemSlots.indexOfType((byte)13), menuRow).setActive(true);
                }
            }

            Ticker.setTimer(animationTimerId = Ticker.schedule(300, 45, 0, false));
        } else {
            Ticker.setTimer(animationTimerId = Ticker.schedule(300, 45, 1, false));
        }
    }

    /** Whether the index lies in the first group. */
    public static boolean isFirstGroup(int index) {
        if (index < 25) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSecondGroup(int index) {
        if (index >= 25) {
            return true;
        } else {
            return false;
        }
    }

    /** Whether the item lies in the middle group. */
    public static boolean isMiddleGroup(int item) {
        if (item >= 21 && item <= 39) {
            return true;
        } else {
            return false;
        }
    }

    /** Selects the next item in the active group. */
    public static void selectNext(int mode) {
        if (Config.slotItems[Config.activeGroup] != -1) {
            ItemSlots.removeItem(Config.slotItems[Config.activeGroup]);
        }

        int startIndex = -1;
        int limit = GameTables.keyGroups[Config.activeGroup].length;
        // Range narrowing applies only when the current code row is non-empty. For the standard
        // path, skipEmpty must also be off. The extended path tests the row at keyCount + stage,
        // but the switch still reads the row at stateIndex.
        if (!Config.useExtended && GameTables.emptyCodeRows[Config.stateIndex].length != 0 && !Config.skipEmpty
                || Config.useExtended && GameTables.emptyCodeRows[GameTables.keyCount + Config.stage].length != 0) {
            // Codes 11 and 21 cap cycling at the length of keyRange40 or keyRange49. Codes 12 and
            // 22 start cycling just past that length instead, splitting the group into a lower and
            // an upper part.
            switch (GameTables.emptyCodeRows[Config.stateIndex][0]) {
                case 11:
                    limit = GameTables.keyRange40.length;
                    break;
                case 12:
                    startIndex = GameTables.keyRange40.length;
                    break;
                case 21:
                    limit = GameTables.keyRange49.length;
                    break;
                case 22:
                    startIndex = GameTables.keyRange49.length;
            }

            // From the empty state (-1), codes 12 and 22 jump straight to the start of the upper
            // part. All other cases simply advance by one, so from -1 they land on index 0.
            if (Config.slotIndexes[Config.activeGroup] == -1 && GameTables.emptyCodeRows[Config.stateIndex][0] == 22
                    || Config.slotIndexes[Config.activeGroup] == -1 && GameTables.emptyCodeRows[Config.stateIndex][0] == 12) {
                Config.slotIndexes[Config.activeGroup] = startIndex;
            } else {
                Config.slotIndexes[Config.activeGroup]++;
            }
        } else {
            Config.slotIndexes[Config.activeGroup]++;
        }

        // Running past the limit wraps to -1, meaning no item. The next press then starts from the
        // beginning of the allowed range again.
        if (Config.slotIndexes[Config.activeGroup] >= limit) {
            Config.slotIndexes[Config.activeGroup] = -1;
        } else {
            ItemSlots.addItem(GameTables.keyGroups[Config.activeGroup][Config.slotIndexes[Config.activeGroup]]);
            // Here mode is passed on as the group index to applyItemSelection, so only groups 1
            // and 2 get colours applied.
            if (mode == 2 || mode == 1) {
                applyItemSelection(Config.activeSlot, mode);
            }
        }

        if (Config.slotIndexes[Config.activeGroup] != -1) {
            Config.slotItems[Config.activeGroup] = GameTables.keyGroups[Config.activeGroup][Config.slotIndexes[Config.activeGroup]];
        } else {
            Config.slotItems[Config.activeGroup] = -1;
        }

        renumberItems();
        refreshSoftKeys();
    }

    /** Selects the previous item in the active group. */
    public static void selectPrevious(int mode) {
        if (Config.slotItems[Config.activeGroup] != -1) {
            ItemSlots.removeItem(Config.slotItems[Config.activeGroup]);
        }

        int startIndex = -1;
        int limit = GameTables.keyGroups[Config.activeGroup].length;
        if (!Config.useExtended && GameTables.emptyCodeRows[Config.stateIndex].length != 0 && !Config.skipEmpty
                || Config.useExtended && GameTables.emptyCodeRows[GameTables.keyCount + Config.stage].length != 0) {
            switch (GameTables.emptyCodeRows[Config.stateIndex][0]) {
                case 11:
                    limit = GameTables.keyRange40.length;
                    break;
                case 12:
                    startIndex = GameTables.keyRange40.length;
                    break;
                case 21:
                    limit = GameTables.keyRange49.length;
                    break;
                case 22:
                    startIndex = GameTables.keyRange49.length;
            }

            // Stepping back from the start of the allowed range gives -1. Stepping back from -1
            // wraps to limit - 1, the last allowed index, so cycling is symmetric with selectNext.
            if (Config.slotIndexes[Config.activeGroup] != -1) {
                if (Config.slotIndexes[Config.activeGroup] == startIndex) {
                    Config.slotIndexes[Config.activeGroup] = -1;
                } else {
                    Config.slotIndexes[Config.activeGroup]--;
                }
            } else {
                Config.slotIndexes[Config.activeGroup] = limit;
                Config.slotIndexes[Config.activeGroup]--;
            }
        } else {
            if (Config.slotIndexes[Config.activeGroup] == -1) {
                Config.slotIndexes[Config.activeGroup] = limit;
            }

            Config.slotIndexes[Config.activeGroup]--;
        }

        if (Config.slotIndexes[Config.activeGroup] != -1) {
            ItemSlots.addItem(GameTables.keyGroups[Config.activeGroup][Config.slotIndexes[Config.activeGroup]]);
            if (mode == 2 || mode == 1) {
                applyItemSelection(Config.activeSlot, mode);
            }

            Config.slotItems[Config.activeGroup] = GameTables.keyGroups[Config.activeGroup][Config.slotIndexes[Config.activeGroup]];
        } else {
            Config.slotItems[Config.activeGroup] = -1;
        }

        renumberItems();
        refreshSoftKeys();
    }

    private static void refreshSoftKeys() {
        // Slot 1's item is paused whenever slot 2 holds a middle-group item.
        if (isMiddleGroup(Config.slotItems[2]) && Config.slotItems[1] != -1) {
            ItemSlots.setPaused(Config.slotItems[1], true);
        } else {
            ItemSlots.setPaused(Config.slotItems[1], false);
        }
    }

    private static void renumberItems() {
        int order = 0;

        // Slots are walked from last to first, so the highest slot number gets order 0 and lower
        // slots are stacked after it.
        for (int slot = Config.slotItems.length - 1; slot >= 0; --slot) {
            if (Config.slotItems[slot] != -1) {
                ItemSlots.setOrder(Config.slotItems[slot], order++);
            }
        }
    }

    private static void applyItemSelection(int colorIndex, int group) {
        // When skipEmpty is off this body runs even if the slot index is -1, and the keyGroups
        // lookup then uses -1 as its index.
        if (Config.slotIndexes[group] != -1 || !Config.skipEmpty) {
            byte itemType = GameTables.keyGroups[group][Config.slotIndexes[group]];
            int itemIndex = ItemSlots.indexOfType(itemType);
            currentItem = ScreenManager.findRect(itemIndex, 0);
            FillRect overlay = ScreenManager.findRect(itemIndex, 1);
            // Colour indexes below 25 are drawn as a plain fill with a mode-4 overlay. Indexes of
            // 25 or more replace the rect with an EffectItem and hide the overlay.
            if (isFirstGroup(colorIndex)) {
                currentItem.setFillColor(GameTables.colorTable35[colorIndex]);
                overlay.setFillColor(GameTables.colorTable25[colorIndex]);
                overlay.setFillMode((byte)4);
                Config.layerActive = true;
            } else {
                overlay.setActive(false);
                pendingLayer = new EffectItem(((Widget)currentItem).bounds.x, ((Widget)currentItem).bounds.y, GameTables.colorTable35[colorIndex]);
                // The area is one pixel smaller than the rect in each dimension. updateSelection
                // adds the pixel back when it turns the effect into a FillRect again, so the two
                // size adjustments must stay paired.
                Rect area = new Rect(((Widget)currentItem).bounds.x, ((Widget)currentItem).bounds.y, ((Widget)currentItem).bounds.width - 1, ((Widget)currentItem).bounds.height - 1);
                ((EffectItem)pendingLayer).setArea(area);
                ScreenManager.replaceItem((Widget)currentItem, pendingLayer, true);
                Config.layerActive = false;
            }

            // The colour is remembered per group: group 2 uses slotColors[0] and group 1 uses
            // slotColors[1]. loadLayout, saveState and isLayoutMatched read these same positions.
            if (group == 2) {
                Config.slotColors[0] = colorIndex;
            }

            if (group == 1) {
                Config.slotColors[1] = colorIndex;
            }
        }

    }

    /** Updates the current selection with a new color. */
    public static void updateSelection(int colorIndex) {
        if (Config.slotIndexes[Config.activeGroup] != -1) {
            int itemIndex = ItemSlots.indexOfType(GameTables.keyGroups[Config.activeGroup][Config.slotIndexes[Config.activeGroup]]);
            if (Config.layerActive && isFirstGroup(colorIndex)) {
                currentItem = ScreenManager.findRect(itemIndex, 0);
                currentItem.setFillColor(GameTables.colorTable35[colorIndex]);
                overlayItem = ScreenManager.findRect(itemIndex, 1);
                overlayItem.setFillColor(GameTables.colorTable25[colorIndex]);
                overlayItem.setFillMode((byte)4);
                ((Widget)currentItem).selected = true;
                Config.layerActive = true;
            } else if (Config.layerActive && isSecondGroup(colorIndex)) {
                currentItem = ScreenManager.findRect(itemIndex, 0);
                overlayItem = ScreenManager.findRect(itemIndex, 1);
                overlayItem.setActive(false);
                pendingLayer = new EffectItem(((Widget)currentItem).bounds.x, ((Widget)currentItem).bounds.y, GameTables.colorTable35[colorIndex]);
                Rect area = new Rect(((Widget)currentItem).bounds.x, ((Widget)currentItem).bounds.y, ((Widget)currentItem).bounds.width - 1, ((Widget)currentItem).bounds.height - 1);
                ((EffectItem)pendingLayer).setArea(area);
                ScreenManager.replaceItem((Widget)currentItem, pendingLayer, true);
                Config.layerActive = false;
            } else if (!Config.layerActive && isFirstGroup(colorIndex)) {
                // In the non-layer state the effect widget is found by the colour code at
                // Config2.layerIndex in colorTable35. Its width and height grow by one here,
                // undoing the minus one applied when the EffectItem area was built from the rect
                // bounds.
                pendingLayer = ScreenManager.findWidget(itemIndex, GameTables.colorTable35[Config2.layerIndex]);
                FillRect fillRect = new FillRect(((Widget)pendingLayer).bounds.x, ((Widget)pendingLayer).bounds.y, pendingLayer.area.width + 1, pendingLayer.area.height + 1, GameTables.colorTable35[colorIndex]);
                Widget replacement = fillRect;
                fillRect.setFillColor(GameTables.colorTable35[colorIndex]);
                ScreenManager.replaceItem(pendingLayer, replacement, true);
                overlayItem = ScreenManager.findRect(itemIndex, 1);
                overlayItem.setActive(true);
                // The overlay is reactivated and resized to the new rect's bounds, because it may
                // have been hidden when the item last switched to an effect.
                overlayItem.setRect(replacement.bounds);
                overlayItem.setFillColor(GameTables.colorTable25[colorIndex]);
                overlayItem.setFillMode((byte)4);
                Config.layerActive = true;
            } else if (!Config.layerActive && isSecondGroup(colorIndex)) {
                pendingLayer = ScreenManager.findWidget(itemIndex, GameTables.colorTable35[Config2.layerIndex]);
                EffectItem effect = new EffectItem(((Widget)pendingLayer).bounds.x, ((Widget)pendingLayer).bounds.y, GameTables.colorTable35[colorIndex]);
                effect.setArea(pendingLayer.area);
                ScreenManager.replaceItem(pendingLayer, effect, true);
                Config.layerActive = false;
            }

        }
    }

    /** Resets slot state. */
    public static void resetState() {
        Config2.values[10] = 0;
        Config2.values[11] = 8;
        Config.activeSlot = 8;
        clearSlotIds();
        fillSlotDefaults();

        for (int slot = 0; slot < Config.slotIndexes.length; ++slot) {
            Config.slotIndexes[slot] = -1;
        }

    }

    /** Loads the images needed by the selected items and colors. */
    public static void clearSlots() {
        for (int slot = 0; slot < Config.slotItems.length; ++slot) {
            if (Config.slotItems[slot] != -1) {
                clearEntry(Config.slotItems[slot]);
            }
        }

        // Only colours in the second group (25 and up) need an image loaded, since those are drawn
        // as effects.
        for (int slot = 0; slot < Config.slotColors.length; ++slot) {
            if (isSecondGroup(Config.slotColors[slot]) && !ImageLoader.isLoaded(GameTables.colorTable35[Config.slotColors[slot]])) {
                ImageLoader.load(GameTables.colorTable35[Config.slotColors[slot]]);
            }
        }

    }

    private static void clearEntry(byte itemType) {
        int itemCount = ImageLoader.countItems(itemType, 0);
        int imageId = 0;

        for (int index = 0; index < itemCount; ++index) {
            int[] data;
            // Only item data whose first value is 0 or 7 carries an image id, held at index 3.
            if ((data = ImageLoader.getItemData(itemType, 0, index))[0] == 0 || data[0] == 7) {
                imageId = data[3];
                if (!ImageLoader.isLoaded(imageId)) {
                    ImageLoader.load(imageId);
                }
            }
        }

    }

    /** Loads the images of every item in a group. */
    public static void clearGroup(int group) {
        for (int index = 0; index < GameTables.keyGroups[group].length; ++index) {
            clearEntry(GameTables.keyGroups[group][index]);
        }

    }

    /** Redraws active item slots. */
    public static void redrawSlots() {
        for (int slot = 0; slot < Config.slotItems.length; ++slot) {
            if (Config.slotItems[slot] != -1) {
                ItemSlots.addItem(Config.slotItems[slot]);
                // In modes 26 and 28 the items are shifted to 45 pixels right of the item of type
                // 80. In every other mode they sit at offset 0.
                if (((AppMode)CMIDlet.instance).mode != 26 && ((AppMode)CMIDlet.instance).mode != 28) {
                    ItemSlots.setOffset(Config.slotItems[slot], 0, 0);
                } else {
                    ItemSlots.setOffset(Config.slotItems[slot], ItemSlots.getOffsetX(ItemSlots.indexOfType((byte)80)) + 45, 0);
                }

                ScreenManager.needsRedraw = true;
                ScreenManager.refresh();
                // Colours are reapplied only after the redraw, because applyItemSelection looks up
                // the item's rects on screen.
                if (slot == 2) {
                    applyItemSelection(Config.slotColors[0], slot);
                }

                if (slot == 1) {
                    applyItemSelection(Config.slotColors[1], slot);
                }
            }
        }

        refreshSoftKeys();
    }

    /** Returns whether the layout has any non-empty entry. */
    public static boolean hasAnyItem(int layout) {
        boolean found = false;

        for (int row = 0; row < GameTables.codeTable[layout].length; ++row) {
            if (GameTables.codeTable[layout][row].length != 0) {
                found = true;
                break;
            }
        }

        return found;
    }

    /** Returns the index of the item within the group, or 0 if absent. */
    public static int indexOfItem(int group, byte item) {
        // Returns 0 both when the item is first and when it is absent, so a caller cannot tell the
        // two cases apart.
        int result = 0;

        for (int index = 0; index < GameTables.keyGroups[group].length; ++index) {
            if (GameTables.keyGroups[group][index] == item) {
                result = index;
                break;
            }
        }

        return result;
    }

    /** Loads a predefined stage layout. */
    public static void loadLayout(int layout) {
        byte band = GameTables.bandPairs[layout];
        Config.activeGroup = GameTables.stateTable[layout];
        int entry;
        int index;
        // Code rows 0, 1 and 2 fill slots 5, 2 and 1 with their first entry. Row 3 may fill slots
        // 0, 3 and 4, and for each slot the last matching entry wins.
        if (GameTables.codeTable[layout][0].length != 0) {
            Config.slotItems[5] = (byte)GameTables.codeTable[layout][0][0];
            Config.slotIndexes[5] = indexOfItem(5, Config.slotItems[5]);
        }

        if (GameTables.codeTable[layout][1].length != 0) {
            Config.slotItems[2] = (byte)GameTables.codeTable[layout][1][0];
            Config.slotIndexes[2] = indexOfItem(2, Config.slotItems[2]);
        }

        if (GameTables.codeTable[layout][2].length != 0) {
            Config.slotItems[1] = (byte)GameTables.codeTable[layout][2][0];
            Config.slotIndexes[1] = indexOfItem(1, Config.slotItems[1]);
        }

        if (GameTables.codeTable[layout][3].length != 0) {
            for (entry = 0; entry < GameTables.codeTable[layout][3].length; ++entry) {
                for (index = 0; index < GameTables.keyGroups[0].length; ++index) {
                    if (GameTables.codeTable[layout][3][entry] == GameTables.keyGroups[0][index]) {
                        Config.slotItems[0] = GameTables.keyGroups[0][index];
                    }
                }

                for (index = 0; index < GameTables.keyGroups[3].length; ++index) {
                    if (GameTables.codeTable[layout][3][entry] == GameTables.keyGroups[3][index]) {
                        Config.slotItems[3] = GameTables.keyGroups[3][index];
                    }
                }

                for (index = 0; index < GameTables.keyGroups[4].length; ++index) {
                    if (GameTables.codeTable[layout][3][entry] == GameTables.keyGroups[4][index]) {
                        Config.slotItems[4] = GameTables.keyGroups[4][index];
                    }
                }
            }
        }

        if (GameTables.codeTable[layout][4].length != 0) {
            for (entry = 0; entry < GameTables.codeTable[layout][4].length; ++entry) {
                for (index = 0; index < GameTables.colorTable35.length; ++index) {
                    if (GameTables.codeTable[layout][4][entry] == GameTables.colorTable35[index]) {
                        // Entry n of code row 4 sets slotColors[n] to the index of the matching
                        // colour code, so the row must not have more entries than slotColors.
                        Config.slotColors[entry] = index;
                    }
                }
            }
        }

        if (Config.activeGroup != -1) {
            if (Config.activeGroup == 2) {
                Config.activeSlot = Config.slotColors[0];
            } else if (Config.activeGroup == 1) {
                Config.activeSlot = Config.slotColors[1];
            }
        }

        // Band 28 also resets values[11] to 8 and clears the scroll offset.
        if (band == 28) {
            Config2.values[11] = 8;
            Config2.scrollOffset = 0;
        }

    }

    /**
     * Returns whether the layout matches the current slots: more than half
     * of the layout's non-empty rows must be satisfied.
     */
    public static boolean isLayoutMatched(int layout) {
        boolean matched = false;
        int matchCount = 0;

        for (int slot = 0; slot < Config.slotItems.length; ++slot) {
            byte item = Config.slotItems[slot];
            boolean slotMatches = false;
            // Slots 0, 3 and any other slot outside 1, 2 and 5 are all checked against attribute
            // row 3. Slots 1, 2 and 5 use rows 2, 1 and 0 respectively, mirroring the codeTable
            // rows that loadLayout reads.
            if (slot != 0 && slot != 3) {
                if (slot == 1) {
                    if (GameTables.attributeTable[layout][2].length != 0) {
                        // A first entry of 1 in an attribute row acts as a wildcard: any filled
                        // slot matches. Otherwise the slot item must appear somewhere in the row.
                        if (GameTables.attributeTable[layout][2][0] == 1 && item != -1) {
                            slotMatches = true;
                        } else {
                            for (int index = 0; index < GameTables.attributeTable[layout][2].length; ++index) {
                                if (GameTables.attributeTable[layout][2][index] == item) {
                                    slotMatches = true;
                                }
                            }
                        }
                    }
                } else if (slot == 2) {
                    if (GameTables.attributeTable[layout][1].length != 0) {
                        if (GameTables.attributeTable[layout][1][0] == 1 && item != -1) {
                            slotMatches = true;
                        } else {
                            for (int index = 0; index < GameTables.attributeTable[layout][1].length; ++index) {
                                if (GameTables.attributeTable[layout][1][index] == item) {
                                    slotMatches = true;
                                }
                            }
                        }
                    }
                } else if (slot == 5 && GameTables.attributeTable[layout][0].length != 0) {
                    if (GameTables.attributeTable[layout][0][0] == 1 && item != -1) {
                        slotMatches = true;
                    } else {
                        for (int index = 0; index < GameTables.attributeTable[layout][0].length; ++index) {
                            if (GameTables.attributeTable[layout][0][index] == item) {
                                slotMatches = true;
                            }
                        }
                    }
                }
            } else if (GameTables.attributeTable[layout][3].length != 0) {
                if (GameTables.attributeTable[layout][3][0] == 1 && item != -1) {
                    slotMatches = true;
                } else {
                    for (int index = 0; index < GameTables.attributeTable[layout][3].length; ++index) {
                        if (GameTables.attributeTable[layout][3][index] == item) {
                            slotMatches = true;
                        }
                    }
                }
            }

            if (slotMatches) {
                ++matchCount;
            }
        }

        for (int index = 0; index < GameTables.attributeTable[layout][4].length; ++index) {
            int color = GameTables.attributeTable[layout][4][index];
            // When slot 2 holds a middle-group item, only the first colour is compared. Otherwise
            // a colour row counts if it equals slot 2's colour with slot 2 filled, or slot 1's
            // colour with slot 1 filled. Each colour entry can add at most one to matchCount.
            if (isMiddleGroup(Config.slotItems[2])
                    ? GameTables.colorTable35[Config.slotColors[0]] == color
                    : GameTables.colorTable35[Config.slotColors[0]] == color && Config.slotItems[2] != -1
                            || GameTables.colorTable35[Config.slotColors[1]] == color && Config.slotItems[1] != -1) {
                ++matchCount;
            }
        }

        int rowCount = 0;

        for (int row = 0; row < GameTables.attributeTable[layout].length; ++row) {
            if (GameTables.attributeTable[layout][row].length != 0) {
                ++rowCount;
            }
        }

        // A layout matches on a strict majority of its non-empty attribute rows. Integer division
        // means that with 5 non-empty rows, 3 matches are needed (3 > 2), and with 4 rows, 3 are
        // also needed (3 > 2). With no non-empty rows, any single match suffices.
        if (matchCount > rowCount / 2) {
            matched = true;
        }

        return matched;
    }

    /** Clears the flags of the slots that the layout uses. */
    public static void disableUnavailable(int layout) {
        int index;
        // The last two code rows are skipped here. Row 3 entries are then checked by group,
        // setting flag 3 for group 0 items and flag 4 for group 3 items.
        for (index = 0; index < GameTables.codeTable[layout].length - 2; ++index) {
            if (GameTables.codeTable[layout][index].length != 0) {
                Config2.setFlag(index, false);
            }
        }

        for (index = 0; index < GameTables.keyGroups[0].length; ++index) {
            for (int entry = 0; entry < GameTables.codeTable[layout][3].length; ++entry) {
                if (GameTables.keyGroups[0][index] == GameTables.codeTable[layout][3][entry]) {
                    Config2.setFlag(3, false);
                }
            }
        }

        for (index = 0; index < GameTables.keyGroups[3].length; ++index) {
            for (int entry = 0; entry < GameTables.codeTable[layout][3].length; ++entry) {
                if (GameTables.keyGroups[3][index] == GameTables.codeTable[layout][3][entry]) {
                    Config2.setFlag(4, false);
                }
            }
        }

    }

    /** Saves the current slot selection. */
    public static void saveState() {
        int slot;
        // The null test uses the index values[9], but a new record is stored at savedStateCount.
        // The two must agree for a later save to overwrite the same record. savedStates holds at
        // most 20 records.
        if (savedStates[Config2.values[9]] == null) {
            // Each record holds the slot items followed by two colour bytes for slots 2 and 1. A
            // colour byte is -1 when its slot is empty.
            savedStates[savedStateCount] = new byte[Config.slotItems.length + 2];

            for (slot = 0; slot < Config.slotItems.length; ++slot) {
                savedStates[savedStateCount][slot] = Config.slotItems[slot];
            }

            if (Config.slotItems[2] != -1 && Config.slotColors[0] != -1) {
                savedStates[savedStateCount][Config.slotItems.length] = (byte)Config.slotColors[0];
            } else {
                savedStates[savedStateCount][Config.slotItems.length] = -1;
            }

            if (Config.slotItems[1] != -1 && Config.slotColors[1] != -1) {
                savedStates[savedStateCount][Config.slotItems.length + 1] = (byte)Config.slotColors[1];
            } else {
                savedStates[savedStateCount][Config.slotItems.length + 1] = -1;
            }

            ++savedStateCount;
        } else {
            for (slot = 0; slot < Config.slotItems.length; ++slot) {
                savedStates[Config2.values[9]][slot] = Config.slotItems[slot];
            }

            // When an existing record is overwritten, the colours are stored without the
            // empty-slot check that new records get.
            savedStates[Config2.values[9]][Config.slotItems.length] = (byte)Config.slotColors[0];
            savedStates[Config2.values[9]][Config.slotItems.length + 1] = (byte)Config.slotColors[1];
        }

    }

    /** Clears all saved states. */
    public static void clearSavedStates() {
        for (int index = 0; index < savedStates.length; ++index) {
            savedStates[index] = null;
        }

        savedStateCount = 0;
    }

    /** Clears slot id selections. */
    public static void clearSlotIds() {
        for (int slot = 0; slot < Config.slotItems.length; ++slot) {
            Config.slotItems[slot] = -1;
        }

    }

    /** Resets slot colors to defaults. */
    public static void fillSlotDefaults() {
        for (int slot = 0; slot < Config.slotColors.length; ++slot) {
            Config.slotColors[slot] = 8;
        }

    }

    /** Backs up the menu counters. */
    public static void backupCounters() {
        savedMenuRow = menuRow;
        savedMenuColumn = menuColumn;
    }

    /** Resets all counters and state. */
    public static void resetAll() {
        Config.stage = 0;
        Config.stateIndex = 0;
        Config.groupOffset = 0;
        menuRow = 3;
        savedMenuRow = 3;
        menuColumn = 0;
        savedMenuColumn = 0;
        resetState();
        Painter.reset();
    }

    /** Restores backed up counters. */
    public static void restoreCounters() {
        // Each stage owns three state rows, so stage 4 restores to stateIndex 12.
        Config.stateIndex = Config.stage * 3;
        menuRow = savedMenuRow;
        menuColumn = savedMenuColumn;
        resetState();
        Painter.reset();
        Config2.values[8] = 0;
    }

    /** Returns a stage-specific code for the current menu row. */
    public static int stageCode() {
        int code = 0;
        // Only rows 7, 15 and 19 give a non-zero code, and each also sets its reached flag. Any
        // other row returns 0.
        switch (menuRow) {
            case 7:
                code = 305;
                reachedStageSeven = true;
                break;
            case 15:
                code = 306;
                reachedStageFifteen = true;
                break;
            case 19:
                code = 307;
                reachedStageNineteen = true;
        }

        return code;
    }

    /** Loads a string resource and applies dynamic replacements. */
    public static byte[] loadStringResource(int resourceId) {
        byte[] data = ImageLoader.loadResource(resourceId);
        byte[][] replacements = null;
        switch (resourceId) {
            case 66:
                // The application's version property fills the template in resource 66. "1.0.0" is
                // used when the property is unset.
                String version = ((MIDlet)CMIDlet.midlet).getAppProperty("MIDlet-Version");
                replacements = new byte[][]{version != null ? version.getBytes() : "1.0.0".getBytes()};
        }

        if (replacements != null) {
            data = ByteCodec.transform(data, ImageLoader.templates, replacements);
        }

        return data;
    }
}
