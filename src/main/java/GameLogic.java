public final class GameLogic {
    public static byte introShown = 0;
    public static int styleMeter = 3;
    /** The styleMeter value backed up by backupScore and kept in the save data. */
    public static int savedStyleMeter = 3;
    public static int meterChange = 1;
    public static int points = 0;
    /** The points value backed up by backupScore and kept in the save data. */
    public static int savedPoints = 0;
    public static int pointsGained = 0;
    public static int[] pointTargets = new int[] {9, 18, 27, 36, 45};
    public static boolean reachedMeterSeven = false;
    public static boolean reachedMeterFifteen = false;
    public static boolean reachedMeterNineteen = false;
    public static int meterLow = 13;
    public static int meterHigh = 17;
    public static int selectedAnswer = 0;
    /** Blink tick counter. */
    public static int tickCounter;
    /** Blink/animation timer id. */
    public static int animationTimerId;
    private static EffectItem patternFill = null;
    private static FillRect colorFill = null;
    private static FillRect overlayFill = null;
    /** Saved slot selections. */
    public static byte[][] savedOutfits = new byte[20][];
    /** Number of saved outfits. */
    public static int savedOutfitCount = 0;

    public static void paintLevelMarkers(int titleId) {
        int screenIndex;
        Widget firstToggle = ScreenManager.findEffectByFrame(screenIndex = ItemSlots.indexOfType((byte)15), 196641);
        Widget secondToggle = ScreenManager.findEffectByFrame(screenIndex, 262177);
        // Each level title id from 86 to 90 highlights one of rects 5 to 9 by filling it with 0.
        // It also sets rects 1 to 3 and the two toggles step by step: 86 leaves only rect 2 lit,
        // and 90 lights all three rects and both toggles. Any other value leaves the widgets as
        // they are.
        switch (titleId) {
            case 86:
                ScreenManager.findFillRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 3).setFillColor(10066329);
                ScreenManager.findFillRect(screenIndex, 1).setFillColor(10066329);
                firstToggle.setVisible(false);
                secondToggle.setVisible(false);
                ScreenManager.findFillRect(screenIndex, 7).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 8).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 9).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 5).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 6).setFillColor(0);
                break;
            case 87:
                ScreenManager.findFillRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 3).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 1).setFillColor(10066329);
                firstToggle.setVisible(false);
                secondToggle.setVisible(false);
                ScreenManager.findFillRect(screenIndex, 8).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 9).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 5).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 6).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 7).setFillColor(0);
                break;
            case 88:
                ScreenManager.findFillRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 3).setFillColor(15466635);
                firstToggle.setVisible(true);
                ScreenManager.findFillRect(screenIndex, 1).setFillColor(10066329);
                secondToggle.setVisible(false);
                ScreenManager.findFillRect(screenIndex, 9).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 5).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 6).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 7).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 8).setFillColor(0);
                break;
            case 89:
                ScreenManager.findFillRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 3).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 1).setFillColor(15466635);
                firstToggle.setVisible(true);
                ScreenManager.findFillRect(screenIndex, 9).setFillColor(0);
                secondToggle.setVisible(false);
                ScreenManager.findFillRect(screenIndex, 5).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 6).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 7).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 8).setFillColor(15466635);
                break;
            case 90:
                ScreenManager.findFillRect(screenIndex, 2).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 3).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 1).setFillColor(15466635);
                firstToggle.setVisible(true);
                secondToggle.setVisible(true);
                ScreenManager.findFillRect(screenIndex, 5).setFillColor(0);
                ScreenManager.findFillRect(screenIndex, 6).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 7).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 8).setFillColor(15466635);
                ScreenManager.findFillRect(screenIndex, 9).setFillColor(15466635);
                break;
            default:
                break;
        }

        // The label, rect and second label are nested by one-pixel steps from the level's anchor
        // point, so rect 10 and label 0 stay framed inside label 11.
        ScreenManager.findTextItem(screenIndex, 11).setPosition(GameTables.levelMarkerPositions[Config.level][0], GameTables.levelMarkerPositions[Config.level][1]);
        ScreenManager.findFillRect(screenIndex, 10).setPosition(GameTables.levelMarkerPositions[Config.level][0] + 1, GameTables.levelMarkerPositions[Config.level][1] + 1);
        ScreenManager.findTextItem(screenIndex, 0).setPosition(GameTables.levelMarkerPositions[Config.level][0] + 2, GameTables.levelMarkerPositions[Config.level][1] + 2);
    }

    public static void animateTick() {
        // Any earlier timer is cancelled first, so only one blink timer is ever pending. A
        // negative id means no timer.
        if (animationTimerId >= 0) {
            Ticker.cancelTask(animationTimerId);
        }

        // The post-increment runs 8 ticks in all. Even counts hide the blinking labels and the
        // rect, odd counts show them, so the pattern ends shown. After tick 8 a timer is scheduled
        // with a different third argument.
        if (tickCounter++ < 8) {
            if (tickCounter % 2 == 0) {
                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13), 3).setVisible(false);
                ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13), 4).setVisible(false);
                if (meterChange > 0) {
                    // The rect that blinks depends on the last move direction: styleMeter - 1 after a
                    // forward move, styleMeter after a backward move, and none when the direction is
                    // 0.
                    ScreenManager.findFillRect(ItemSlots.indexOfType((byte)13), styleMeter - 1).setVisible(false);
                } else if (meterChange < 0) {
                    ScreenManager.findFillRect(ItemSlots.indexOfType((byte)13), styleMeter).setVisible(false);
                }
            } else {
                // The labels are shown again only while pointsGained is positive. Otherwise they
                // stay hidden after the first even tick.
                if (pointsGained > 0) {
                    ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13), 3).setVisible(true);
                    ScreenManager.findTextItem(ItemSlots.indexOfType((byte)13), 4).setVisible(true);
                }

                if (meterChange > 0) {
                    ScreenManager.findFillRect(ItemSlots.indexOfType((byte)13), styleMeter - 1).setVisible(true);
                } else if (meterChange < 0) {
                    ScreenManager.findFillRect(ItemSlots.indexOfType((byte)13), styleMeter).setVisible(true);
                }
            }

            Ticker.startTask(animationTimerId = Ticker.scheduleEventWithArg(300, 45, 0, false));
        } else {
            Ticker.startTask(animationTimerId = Ticker.scheduleEventWithArg(300, 45, 1, false));
        }
    }

    /** Whether the colour index is a plain colour (below 25) rather than a pattern. */
    public static boolean isPlainColor(int index) {
        if (index < 25) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isPatternColor(int index) {
        if (index >= 25) {
            return true;
        } else {
            return false;
        }
    }

    /** Whether the item is a dress (items 21 to 39, worn in slot 2). */
    public static boolean isDress(int item) {
        if (item >= 21 && item <= 39) {
            return true;
        } else {
            return false;
        }
    }

    /** Selects the next item in the active slot. */
    public static void selectNext(int slot) {
        if (Config.slotStates[Config.activeSlot] != -1) {
            ItemSlots.removeItem(Config.slotStates[Config.activeSlot]);
        }

        int startIndex = -1;
        int limit = GameTables.slotItems[Config.activeSlot].length;
        // Range narrowing applies only when the stage's itemRanges row is non-empty. For a story
        // stage, freeDressing must also be off. A bonus round tests and reads the row at
        // storyStageCount + level.
        int row = Config.bonusRound ? GameTables.storyStageCount + Config.level : Config.stageIndex;
        if (!Config.bonusRound && GameTables.itemRanges[Config.stageIndex].length != 0 && !Config.freeDressing
                || Config.bonusRound && GameTables.itemRanges[GameTables.storyStageCount + Config.level].length != 0) {
            // Codes 11 and 21 cap cycling at the length of keyRange40 or keyRange49. Codes 12 and
            // 22 start cycling just past that length instead, splitting the slot's items into a
            // lower and an upper part.
            switch (GameTables.itemRanges[row][0]) {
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
            if (Config.slotIds[Config.activeSlot] == -1 && GameTables.itemRanges[row][0] == 22
                    || Config.slotIds[Config.activeSlot] == -1 && GameTables.itemRanges[row][0] == 12) {
                Config.slotIds[Config.activeSlot] = startIndex;
            } else {
                Config.slotIds[Config.activeSlot]++;
            }
        } else {
            Config.slotIds[Config.activeSlot]++;
        }

        // Running past the limit wraps to -1, meaning no item. The next press then starts from the
        // beginning of the allowed range again.
        if (Config.slotIds[Config.activeSlot] >= limit) {
            Config.slotIds[Config.activeSlot] = -1;
        } else {
            ItemSlots.addItem(GameTables.slotItems[Config.activeSlot][Config.slotIds[Config.activeSlot]]);
            // Only slots 1 and 2 take a colour, so only they are passed on to applyColor.
            if (slot == 2 || slot == 1) {
                applyColor(Config.activeColor, slot);
            }
        }

        if (Config.slotIds[Config.activeSlot] != -1) {
            Config.slotStates[Config.activeSlot] = GameTables.slotItems[Config.activeSlot][Config.slotIds[Config.activeSlot]];
        } else {
            Config.slotStates[Config.activeSlot] = -1;
        }

        renumberItems();
        updateCoveredItem();
    }

    /** Selects the previous item in the active slot. */
    public static void selectPrevious(int slot) {
        if (Config.slotStates[Config.activeSlot] != -1) {
            ItemSlots.removeItem(Config.slotStates[Config.activeSlot]);
        }

        int startIndex = -1;
        int limit = GameTables.slotItems[Config.activeSlot].length;
        int row = Config.bonusRound ? GameTables.storyStageCount + Config.level : Config.stageIndex;
        if (!Config.bonusRound && GameTables.itemRanges[Config.stageIndex].length != 0 && !Config.freeDressing
                || Config.bonusRound && GameTables.itemRanges[GameTables.storyStageCount + Config.level].length != 0) {
            switch (GameTables.itemRanges[row][0]) {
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
            if (Config.slotIds[Config.activeSlot] != -1) {
                if (Config.slotIds[Config.activeSlot] == startIndex) {
                    Config.slotIds[Config.activeSlot] = -1;
                } else {
                    Config.slotIds[Config.activeSlot]--;
                }
            } else {
                Config.slotIds[Config.activeSlot] = limit;
                Config.slotIds[Config.activeSlot]--;
            }
        } else {
            if (Config.slotIds[Config.activeSlot] == -1) {
                Config.slotIds[Config.activeSlot] = limit;
            }

            Config.slotIds[Config.activeSlot]--;
        }

        if (Config.slotIds[Config.activeSlot] != -1) {
            ItemSlots.addItem(GameTables.slotItems[Config.activeSlot][Config.slotIds[Config.activeSlot]]);
            if (slot == 2 || slot == 1) {
                applyColor(Config.activeColor, slot);
            }

            Config.slotStates[Config.activeSlot] = GameTables.slotItems[Config.activeSlot][Config.slotIds[Config.activeSlot]];
        } else {
            Config.slotStates[Config.activeSlot] = -1;
        }

        renumberItems();
        updateCoveredItem();
    }

    private static void updateCoveredItem() {
        // Slot 1's item is hidden whenever slot 2 holds a dress.
        if (isDress(Config.slotStates[2]) && Config.slotStates[1] != -1) {
            ItemSlots.setHidden(Config.slotStates[1], true);
        } else {
            ItemSlots.setHidden(Config.slotStates[1], false);
        }
    }

    private static void renumberItems() {
        int order = 0;

        // Slots are walked from last to first, so the highest slot number gets order 0 and lower
        // slots are stacked after it.
        for (int slot = Config.slotStates.length - 1; slot >= 0; --slot) {
            if (Config.slotStates[slot] != -1) {
                ItemSlots.setOrder(Config.slotStates[slot], order++);
            }
        }
    }

    private static void applyColor(int colorIndex, int slot) {
        // When freeDressing is off this body runs even if the slot's item index is -1, and the
        // slotItems lookup then uses -1 as its index.
        if (Config.slotIds[slot] != -1 || !Config.freeDressing) {
            byte itemType = GameTables.slotItems[slot][Config.slotIds[slot]];
            int itemIndex = ItemSlots.indexOfType(itemType);
            colorFill = ScreenManager.findFillRect(itemIndex, 0);
            FillRect overlay = ScreenManager.findFillRect(itemIndex, 1);
            // Colour indexes below 25 are drawn as a plain fill with a mode-4 overlay. Indexes of
            // 25 or more replace the rect with an EffectItem and hide the overlay.
            if (isPlainColor(colorIndex)) {
                colorFill.setFillColor(GameTables.colorCodes[colorIndex]);
                overlay.setFillColor(GameTables.overlayColors[colorIndex]);
                overlay.setFillMode((byte)4);
                Config.plainColor = true;
            } else {
                overlay.setVisible(false);
                patternFill = new EffectItem(colorFill.bounds.x, colorFill.bounds.y, GameTables.colorCodes[colorIndex]);
                // The area is one pixel smaller than the rect in each dimension. previewColor
                // adds the pixel back when it turns the effect into a FillRect again, so the two
                // size adjustments must stay paired.
                Rect area = new Rect(colorFill.bounds.x, colorFill.bounds.y, colorFill.bounds.width - 1, colorFill.bounds.height - 1);
                patternFill.setClipBounds(area);
                ScreenManager.replaceSprite(colorFill, patternFill, true);
                Config.plainColor = false;
            }

            // The colour is remembered per slot: slot 2 uses slotColors[0] and slot 1 uses
            // slotColors[1]. loadPresetOutfit, saveOutfit and isOutfitMatched read these same positions.
            if (slot == 2) {
                Config.slotColors[0] = colorIndex;
            }

            if (slot == 1) {
                Config.slotColors[1] = colorIndex;
            }
        }

    }

    /** Updates the current selection with a new color. */
    public static void previewColor(int colorIndex) {
        if (Config.slotIds[Config.activeSlot] != -1) {
            int itemIndex = ItemSlots.indexOfType(GameTables.slotItems[Config.activeSlot][Config.slotIds[Config.activeSlot]]);
            if (Config.plainColor && isPlainColor(colorIndex)) {
                colorFill = ScreenManager.findFillRect(itemIndex, 0);
                colorFill.setFillColor(GameTables.colorCodes[colorIndex]);
                overlayFill = ScreenManager.findFillRect(itemIndex, 1);
                overlayFill.setFillColor(GameTables.overlayColors[colorIndex]);
                overlayFill.setFillMode((byte)4);
                colorFill.dirty = true;
                Config.plainColor = true;
            } else if (Config.plainColor && isPatternColor(colorIndex)) {
                colorFill = ScreenManager.findFillRect(itemIndex, 0);
                overlayFill = ScreenManager.findFillRect(itemIndex, 1);
                overlayFill.setVisible(false);
                patternFill = new EffectItem(colorFill.bounds.x, colorFill.bounds.y, GameTables.colorCodes[colorIndex]);
                Rect area = new Rect(colorFill.bounds.x, colorFill.bounds.y, colorFill.bounds.width - 1, colorFill.bounds.height - 1);
                patternFill.setClipBounds(area);
                ScreenManager.replaceSprite(colorFill, patternFill, true);
                Config.plainColor = false;
            } else if (!Config.plainColor && isPlainColor(colorIndex)) {
                // While the item shows a pattern, its effect widget is found by the colour code of
                // the previously selected colour cell, Config2.previousCursor. Its width and height
                // grow by one here, undoing the minus one applied when the EffectItem area was
                // built from the rect bounds.
                patternFill = ScreenManager.findEffectByFrame(itemIndex, GameTables.colorCodes[Config2.previousCursor]);
                FillRect fillRect = new FillRect(patternFill.bounds.x, patternFill.bounds.y, patternFill.clipBounds.width + 1, patternFill.clipBounds.height + 1, GameTables.colorCodes[colorIndex]);
                fillRect.setFillColor(GameTables.colorCodes[colorIndex]);
                ScreenManager.replaceSprite(patternFill, fillRect, true);
                overlayFill = ScreenManager.findFillRect(itemIndex, 1);
                overlayFill.setVisible(true);
                // The overlay is reactivated and resized to the new rect's bounds, because it may
                // have been hidden when the item last switched to an effect.
                overlayFill.repaintRegion(fillRect.bounds);
                overlayFill.setFillColor(GameTables.overlayColors[colorIndex]);
                overlayFill.setFillMode((byte)4);
                Config.plainColor = true;
            } else if (!Config.plainColor && isPatternColor(colorIndex)) {
                patternFill = ScreenManager.findEffectByFrame(itemIndex, GameTables.colorCodes[Config2.previousCursor]);
                EffectItem effect = new EffectItem(patternFill.bounds.x, patternFill.bounds.y, GameTables.colorCodes[colorIndex]);
                effect.setClipBounds(patternFill.clipBounds);
                ScreenManager.replaceSprite(patternFill, effect, true);
                Config.plainColor = false;
            }

        }
    }

    /** Resets slot state. */
    public static void resetOutfit() {
        Config2.savedCursors[10] = 0;
        Config2.savedCursors[11] = 8;
        Config.activeColor = 8;
        clearSlotStates();
        resetSlotColors();

        for (int slot = 0; slot < Config.slotIds.length; ++slot) {
            Config.slotIds[slot] = -1;
        }

    }

    /** Loads the images needed by the selected items and colors. */
    public static void loadSlotImages() {
        for (int slot = 0; slot < Config.slotStates.length; ++slot) {
            if (Config.slotStates[slot] != -1) {
                loadItemImages(Config.slotStates[slot]);
            }
        }

        // Only pattern colours (25 and up) need an image loaded, since those are drawn as
        // effects.
        for (int slot = 0; slot < Config.slotColors.length; ++slot) {
            if (isPatternColor(Config.slotColors[slot]) && !ImageLoader.isLoaded(GameTables.colorCodes[Config.slotColors[slot]])) {
                ImageLoader.loadImage(GameTables.colorCodes[Config.slotColors[slot]]);
            }
        }

    }

    private static void loadItemImages(byte itemType) {
        int itemCount = ImageLoader.getElementCount(itemType, 0);
        int imageId = 0;

        for (int index = 0; index < itemCount; ++index) {
            int[] data;
            // Only item data whose first value is 0 or 7 carries an image id, held at index 3.
            if ((data = ImageLoader.getElementData(itemType, 0, index))[0] == 0 || data[0] == 7) {
                imageId = data[3];
                if (!ImageLoader.isLoaded(imageId)) {
                    ImageLoader.loadImage(imageId);
                }
            }
        }

    }

    /** Loads the images of every item of a slot. */
    public static void loadSlotItemImages(int slot) {
        for (int index = 0; index < GameTables.slotItems[slot].length; ++index) {
            loadItemImages(GameTables.slotItems[slot][index]);
        }

    }

    /** Redraws active item slots. */
    public static void showSlotItems() {
        for (int slot = 0; slot < Config.slotStates.length; ++slot) {
            if (Config.slotStates[slot] != -1) {
                ItemSlots.addItem(Config.slotStates[slot]);
                // In states 26 and 28 the items are shifted to 45 pixels right of the item of type
                // 80. In every other state they sit at offset 0.
                if (CMIDlet.gameLoop.state != 26 && CMIDlet.gameLoop.state != 28) {
                    ItemSlots.setOffset(Config.slotStates[slot], 0, 0);
                } else {
                    ItemSlots.setOffset(Config.slotStates[slot], ItemSlots.getOffsetX(ItemSlots.indexOfType((byte)80)) + 45, 0);
                }

                ScreenManager.needsRedraw = true;
                ScreenManager.resetClip();
                // Colours are reapplied only after the redraw, because applyColor looks up
                // the item's rects on screen.
                if (slot == 2) {
                    applyColor(Config.slotColors[0], slot);
                }

                if (slot == 1) {
                    applyColor(Config.slotColors[1], slot);
                }
            }
        }

        updateCoveredItem();
    }

    /** Returns whether the stage has a preset outfit, i.e. any non-empty presetOutfits row. */
    public static boolean hasPresetOutfit(int stage) {
        boolean found = false;

        for (int row = 0; row < GameTables.presetOutfits[stage].length; ++row) {
            if (GameTables.presetOutfits[stage][row].length != 0) {
                found = true;
                break;
            }
        }

        return found;
    }

    /** Returns the index of the item within the slot's items, or 0 if absent. */
    public static int indexOfItem(int slot, byte item) {
        // Returns 0 both when the item is first and when it is absent, so a caller cannot tell the
        // two cases apart.
        int result = 0;

        for (int index = 0; index < GameTables.slotItems[slot].length; ++index) {
            if (GameTables.slotItems[slot][index] == item) {
                result = index;
                break;
            }
        }

        return result;
    }

    /** Loads the stage's preset outfit into the slots. */
    public static void loadPresetOutfit(int stage) {
        byte screenState = GameTables.stageScreens[stage];
        Config.activeSlot = GameTables.stageActiveSlots[stage];
        int entry;
        int index;
        // Preset rows 0, 1 and 2 fill slots 5, 2 and 1 with their first entry. Row 3 may fill slots
        // 0, 3 and 4, and for each slot the last matching entry wins.
        if (GameTables.presetOutfits[stage][0].length != 0) {
            Config.slotStates[5] = (byte)GameTables.presetOutfits[stage][0][0];
            Config.slotIds[5] = indexOfItem(5, Config.slotStates[5]);
        }

        if (GameTables.presetOutfits[stage][1].length != 0) {
            Config.slotStates[2] = (byte)GameTables.presetOutfits[stage][1][0];
            Config.slotIds[2] = indexOfItem(2, Config.slotStates[2]);
        }

        if (GameTables.presetOutfits[stage][2].length != 0) {
            Config.slotStates[1] = (byte)GameTables.presetOutfits[stage][2][0];
            Config.slotIds[1] = indexOfItem(1, Config.slotStates[1]);
        }

        if (GameTables.presetOutfits[stage][3].length != 0) {
            for (entry = 0; entry < GameTables.presetOutfits[stage][3].length; ++entry) {
                for (index = 0; index < GameTables.slotItems[0].length; ++index) {
                    if (GameTables.presetOutfits[stage][3][entry] == GameTables.slotItems[0][index]) {
                        Config.slotStates[0] = GameTables.slotItems[0][index];
                    }
                }

                for (index = 0; index < GameTables.slotItems[3].length; ++index) {
                    if (GameTables.presetOutfits[stage][3][entry] == GameTables.slotItems[3][index]) {
                        Config.slotStates[3] = GameTables.slotItems[3][index];
                    }
                }

                for (index = 0; index < GameTables.slotItems[4].length; ++index) {
                    if (GameTables.presetOutfits[stage][3][entry] == GameTables.slotItems[4][index]) {
                        Config.slotStates[4] = GameTables.slotItems[4][index];
                    }
                }
            }
        }

        if (GameTables.presetOutfits[stage][4].length != 0) {
            for (entry = 0; entry < GameTables.presetOutfits[stage][4].length; ++entry) {
                for (index = 0; index < GameTables.colorCodes.length; ++index) {
                    if (GameTables.presetOutfits[stage][4][entry] == GameTables.colorCodes[index]) {
                        // Entry n of preset row 4 sets slotColors[n] to the index of the matching
                        // colour code, so the row must not have more entries than slotColors.
                        Config.slotColors[entry] = index;
                    }
                }
            }
        }

        if (Config.activeSlot != -1) {
            if (Config.activeSlot == 2) {
                Config.activeColor = Config.slotColors[0];
            } else if (Config.activeSlot == 1) {
                Config.activeColor = Config.slotColors[1];
            }
        }

        // State 28 (the colour picker) also resets savedCursors[11] to colour 8 and clears
        // scrollPos.
        if (screenState == 28) {
            Config2.savedCursors[11] = 8;
            Config2.scrollPos = 0;
        }

    }

    /**
     * Returns whether the current outfit matches the stage: the match count must exceed half
     * the number of the stage's non-empty matchingItems rows.
     */
    public static boolean isOutfitMatched(int stage) {
        boolean matched = false;
        int matchCount = 0;

        for (int slot = 0; slot < Config.slotStates.length; ++slot) {
            byte item = Config.slotStates[slot];
            boolean slotMatches = false;
            // Slots 0, 3 and any other slot outside 1, 2 and 5 are all checked against attribute
            // row 3. Slots 1, 2 and 5 use rows 2, 1 and 0 respectively, mirroring the presetOutfits
            // rows that loadPresetOutfit reads.
            if (slot != 0 && slot != 3) {
                if (slot == 1) {
                    if (GameTables.matchingItems[stage][2].length != 0) {
                        // A first entry of 1 in an attribute row acts as a wildcard: any filled
                        // slot matches. Otherwise the slot item must appear somewhere in the row.
                        if (GameTables.matchingItems[stage][2][0] == 1 && item != -1) {
                            slotMatches = true;
                        } else {
                            for (int index = 0; index < GameTables.matchingItems[stage][2].length; ++index) {
                                if (GameTables.matchingItems[stage][2][index] == item) {
                                    slotMatches = true;
                                }
                            }
                        }
                    }
                } else if (slot == 2) {
                    if (GameTables.matchingItems[stage][1].length != 0) {
                        if (GameTables.matchingItems[stage][1][0] == 1 && item != -1) {
                            slotMatches = true;
                        } else {
                            for (int index = 0; index < GameTables.matchingItems[stage][1].length; ++index) {
                                if (GameTables.matchingItems[stage][1][index] == item) {
                                    slotMatches = true;
                                }
                            }
                        }
                    }
                } else if (slot == 5 && GameTables.matchingItems[stage][0].length != 0) {
                    if (GameTables.matchingItems[stage][0][0] == 1 && item != -1) {
                        slotMatches = true;
                    } else {
                        for (int index = 0; index < GameTables.matchingItems[stage][0].length; ++index) {
                            if (GameTables.matchingItems[stage][0][index] == item) {
                                slotMatches = true;
                            }
                        }
                    }
                }
            } else if (GameTables.matchingItems[stage][3].length != 0) {
                if (GameTables.matchingItems[stage][3][0] == 1 && item != -1) {
                    slotMatches = true;
                } else {
                    for (int index = 0; index < GameTables.matchingItems[stage][3].length; ++index) {
                        if (GameTables.matchingItems[stage][3][index] == item) {
                            slotMatches = true;
                        }
                    }
                }
            }

            if (slotMatches) {
                ++matchCount;
            }
        }

        for (int index = 0; index < GameTables.matchingItems[stage][4].length; ++index) {
            int color = GameTables.matchingItems[stage][4][index];
            // When slot 2 holds a dress, only the first colour is compared. Otherwise
            // a colour row counts if it equals slot 2's colour with slot 2 filled, or slot 1's
            // colour with slot 1 filled. Each colour entry can add at most one to matchCount.
            if (isDress(Config.slotStates[2])
                    ? GameTables.colorCodes[Config.slotColors[0]] == color
                    : GameTables.colorCodes[Config.slotColors[0]] == color && Config.slotStates[2] != -1
                            || GameTables.colorCodes[Config.slotColors[1]] == color && Config.slotStates[1] != -1) {
                ++matchCount;
            }
        }

        int rowCount = 0;

        for (int row = 0; row < GameTables.matchingItems[stage].length; ++row) {
            if (GameTables.matchingItems[stage][row].length != 0) {
                ++rowCount;
            }
        }

        // The outfit matches when matchCount exceeds half the non-empty attribute rows. Integer
        // division means that with 5 non-empty rows, 3 matches are needed (3 > 2), and with 4
        // rows, 3 are also needed (3 > 2). With no non-empty rows, any single match suffices.
        if (matchCount > rowCount / 2) {
            matched = true;
        }

        return matched;
    }

    /** Deactivates the wardrobe category cells whose garments the stage's preset outfit fixes. */
    public static void disableUnavailable(int stage) {
        int index;
        // The last two preset rows are skipped here. Row 3 entries are then checked by slot,
        // deactivating cell 3 for slot 0 items and cell 4 for slot 3 items.
        for (index = 0; index < GameTables.presetOutfits[stage].length - 2; ++index) {
            if (GameTables.presetOutfits[stage][index].length != 0) {
                Config2.setCellActive(index, false);
            }
        }

        for (index = 0; index < GameTables.slotItems[0].length; ++index) {
            for (int entry = 0; entry < GameTables.presetOutfits[stage][3].length; ++entry) {
                if (GameTables.slotItems[0][index] == GameTables.presetOutfits[stage][3][entry]) {
                    Config2.setCellActive(3, false);
                }
            }
        }

        for (index = 0; index < GameTables.slotItems[3].length; ++index) {
            for (int entry = 0; entry < GameTables.presetOutfits[stage][3].length; ++entry) {
                if (GameTables.slotItems[3][index] == GameTables.presetOutfits[stage][3][entry]) {
                    Config2.setCellActive(4, false);
                }
            }
        }

    }

    /** Saves the current slot selection. */
    public static void saveOutfit() {
        int slot;
        // The null test uses the index savedCursors[9], but a new record is stored at
        // savedOutfitCount. The two must agree for a later save to overwrite the same record.
        // savedOutfits holds at most 20 records.
        if (savedOutfits[Config2.savedCursors[9]] == null) {
            // Each record holds the slot items followed by two colour bytes for slots 2 and 1. A
            // colour byte is -1 when its slot is empty.
            savedOutfits[savedOutfitCount] = new byte[Config.slotStates.length + 2];

            for (slot = 0; slot < Config.slotStates.length; ++slot) {
                savedOutfits[savedOutfitCount][slot] = Config.slotStates[slot];
            }

            if (Config.slotStates[2] != -1 && Config.slotColors[0] != -1) {
                savedOutfits[savedOutfitCount][Config.slotStates.length] = (byte)Config.slotColors[0];
            } else {
                savedOutfits[savedOutfitCount][Config.slotStates.length] = -1;
            }

            if (Config.slotStates[1] != -1 && Config.slotColors[1] != -1) {
                savedOutfits[savedOutfitCount][Config.slotStates.length + 1] = (byte)Config.slotColors[1];
            } else {
                savedOutfits[savedOutfitCount][Config.slotStates.length + 1] = -1;
            }

            ++savedOutfitCount;
        } else {
            for (slot = 0; slot < Config.slotStates.length; ++slot) {
                savedOutfits[Config2.savedCursors[9]][slot] = Config.slotStates[slot];
            }

            // When an existing record is overwritten, the colours are stored without the
            // empty-slot check that new records get.
            savedOutfits[Config2.savedCursors[9]][Config.slotStates.length] = (byte)Config.slotColors[0];
            savedOutfits[Config2.savedCursors[9]][Config.slotStates.length + 1] = (byte)Config.slotColors[1];
        }

    }

    /** Clears all saved outfits. */
    public static void clearSavedOutfits() {
        for (int index = 0; index < savedOutfits.length; ++index) {
            savedOutfits[index] = null;
        }

        savedOutfitCount = 0;
    }

    /** Clears the item of every slot. */
    public static void clearSlotStates() {
        for (int slot = 0; slot < Config.slotStates.length; ++slot) {
            Config.slotStates[slot] = -1;
        }

    }

    /** Resets slot colors to defaults. */
    public static void resetSlotColors() {
        for (int slot = 0; slot < Config.slotColors.length; ++slot) {
            Config.slotColors[slot] = 8;
        }

    }

    /** Backs up styleMeter and points. */
    public static void backupScore() {
        savedStyleMeter = styleMeter;
        savedPoints = points;
    }

    /** Resets all counters and state. */
    public static void resetAll() {
        Config.level = 0;
        Config.stageIndex = 0;
        Config.bonusIndex = 0;
        styleMeter = 3;
        savedStyleMeter = 3;
        points = 0;
        savedPoints = 0;
        resetOutfit();
        Painter.saveState();
    }

    /** Restores the backed up styleMeter and points. */
    public static void restoreScore() {
        // Each level has three story stages, so level 4 restores to stageIndex 12.
        Config.stageIndex = Config.level * 3;
        styleMeter = savedStyleMeter;
        points = savedPoints;
        resetOutfit();
        Painter.saveState();
        Config2.savedCursors[8] = 0;
    }

    /** Returns the milestone text id for the current styleMeter, or 0. */
    public static int milestoneTextId() {
        int textId = 0;
        // Only meter values 7, 15 and 19 give a non-zero text id, and each also sets its reached
        // flag. Any other value returns 0.
        switch (styleMeter) {
            case 7:
                textId = 305;
                reachedMeterSeven = true;
                break;
            case 15:
                textId = 306;
                reachedMeterFifteen = true;
                break;
            case 19:
                textId = 307;
                reachedMeterNineteen = true;
        }

        return textId;
    }

    /** Loads a string resource and applies dynamic replacements. */
    public static byte[] loadStringResource(int resourceId) {
        byte[] data = ImageLoader.loadBytes(resourceId);
        byte[][] replacements = null;
        switch (resourceId) {
            case 66:
                // The application's version property fills the template in resource 66. "1.0.0" is
                // used when the property is unset.
                String version = CMIDlet.instance.getAppProperty("MIDlet-Version");
                replacements = new byte[][]{version != null ? version.getBytes() : "1.0.0".getBytes()};
        }

        if (replacements != null) {
            data = ByteCodec.replaceSequences(data, ImageLoader.formatToken, replacements);
        }

        return data;
    }
}
