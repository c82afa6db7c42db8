/**
 * Holds static menu state for a group of screen modes: one entry list per mode, the cursor, which
 * cells are active, and the scroll and scrollbar layout. setMode picks a mode's list and builds
 * its cell widgets in a fresh screen slot, using layoutGrid, layoutRows or inline code for modes 8
 * and 11. It then restores the cursor through selectCell. The move methods step an index and call
 * selectCell until a cell accepts the selection; selectCell restyles the old and new cells, shifts
 * widgets when the target is hidden, and saves the cursor for that mode. setScrollBar must supply
 * the scrollbar pieces before updateScrollBar can place them.
 */
public final class Config2 {
    /**
     * Last successfully selected cell for each mode, indexed by mode number; setMode reads it back
     * and selectCell writes it.
     */
    public static int[] savedCursors;
    /**
     * Entry lists indexed by mode. Values are passed to TextItem or loadStringResource as label
     * ids, except mode 11, which holds GameTables.colorCodes, and mode 9, whose values are never
     * read.
     */
    public static int[][] modeEntries;
    /**
     * One flag per cell of the current mode. selectCell refuses a cell whose flag is false, so the
     * move loops step past it.
     */
    private static boolean[] cellActive;
    /**
     * Current mode, used to index modeEntries and savedCursors; only setMode assigns it.
     */
    public static int mode;
    /**
     * Length of the current mode's entry list, set by each layout path.
     */
    private static int cellCount;
    public static int cursor;
    /**
     * Top y of a grid that is centred because all its cells fit; layoutGrid sets it only in that
     * case.
     */
    private static int gridTop;
    /**
     * Slot returned by ItemSlots.addItem, used for every ScreenManager lookup of this mode's
     * widgets; setMode sets it to -1 before the layout assigns a new one.
     */
    private static int itemSlot;
    /**
     * Index of the first visible cell in list modes. Every hidden-target shift in selectCell adds
     * to it.
     */
    private static int scrollOffset;
    /**
     * Number of cells shown at once; in mode 11, cells on one page.
     */
    private static int visibleCount;
    /**
     * Pixel spacing between cells, derived from leftover height in the list layouts and fixed at 4
     * in mode 11.
     */
    private static int gap;
    private static int cellSize;
    /**
     * Cursor before the last mode 11 selection; no other mode writes it.
     */
    public static int previousCursor;
    /**
     * Rows per page in the mode 11 grid.
     */
    private static int pageSize;
    /**
     * First visible row of the mode 11 grid, moved by whole pages.
     */
    public static int scrollPos;
    private static int rowCount;
    private static int columnCount;
    /**
     * Pixel height of each mode 8 cell, from its wrapped line count times the font height.
     */
    private static int[] cellHeights;
    /**
     * Summed height of the cells mode 8 shows at first.
     */
    private static int visibleHeight;
    private static int maxLines;
    private static int usedLines;
    /**
     * These five flags are pushed to the arrows and scrollbar pieces by updateNavButtons and
     * updateScrollBar.
     */
    private static boolean prevEnabled;
    private static boolean nextEnabled;
    private static boolean thumbEnabled;
    private static boolean trackEnabled;
    private static boolean knobEnabled;
    /**
     * Scrollbar pieces supplied by setScrollBar; null until it is called.
     */
    private static FillRect scrollKnob;
    private static FillRect scrollThumb;
    private static FillRect scrollTrack;
    private static short trackTop;
    /**
     * Arrow sprites fetched by layoutRows or mode 8, and reinserted by layoutGrid when its list
     * overflows.
     */
    private static EffectItem prevArrow;
    private static EffectItem nextArrow;

    /**
     * Rebuilds the widgets for newMode and restores its selection. The scroll offset is cleared
     * first because cell widgets are created at their unscrolled positions.
     */
    public static void setMode(int newMode)
    {
      int i;
      mode = newMode;
      itemSlot = -1;
      scrollOffset = 0;
      
      switch (mode) {
        case 0:
        case 1:
        case 2:
        case 12:
        case 13:
          // Grid-style lists share view type 6; mode 10 uses its own view type.
          layoutGrid((byte)6);
          break;
        case 10:
          layoutGrid((byte)78);
          break;
        case 3:
          layoutRows((byte)9);
          break;
        case 9:
          // Mode 9 gets 20 zero entries. layoutRows labels mode 9 rows from savedOutfits, so only
          // the list length of 20 matters.
          modeEntries[9] = new int[20];
          layoutRows((byte)9);
          break;
        case 4:
          int[] glossaryTitles;
          (glossaryTitles = new int[44])[0] = 311;
          for (int entry = 1; entry < 44; entry++)
              glossaryTitles[entry] = glossaryTitles[entry - 1] + 2;
          modeEntries[4] = glossaryTitles;
          layoutRows((byte)9);
          break;
        case 5:
          int[] styleTipTitles;
          (styleTipTitles = new int[10])[0] = 431;
          for (int entry = 1; entry < 10; entry++)
              styleTipTitles[entry] = styleTipTitles[entry - 1] + 2;
          modeEntries[5] = styleTipTitles;
          layoutRows((byte)9);
          break;
        case 6:
          int[] lookbookCaptions;
          (lookbookCaptions = new int[10])[0] = 451;
          for (int entry = 1; entry < 10; entry++)
              lookbookCaptions[entry] = lookbookCaptions[entry - 1] + 3;
          modeEntries[6] = lookbookCaptions;
          layoutRows((byte)9);
          break;
        case 7:
          int[] colorTipTitles;
          (colorTipTitles = new int[10])[0] = 411;
          for (int entry = 1; entry < 10; entry++)
              colorTipTitles[entry] = colorTipTitles[entry - 1] + 2;
          modeEntries[7] = colorTipTitles;
          layoutRows((byte)9);
          break;
        case 8:
          // Mode 8 always shows two entries: the first value of stage answers 0 and 1.
          modeEntries[8] = new int[2];
          // Reads Config.stageIndex, not this class's mode.
          modeEntries[8][0] = GameTables.stageAnswers[Config.stageIndex][0][0];
          modeEntries[8][1] = GameTables.stageAnswers[Config.stageIndex][1][0];
          itemSlot = ItemSlots.addItem((byte)16);
          cellCount = modeEntries[mode].length;
          Widget listArea = ScreenManager.findFillRect(itemSlot, 1);
          Widget rowTemplate = ScreenManager.findFillRect(itemSlot, 0);
          prevArrow = (EffectItem)ScreenManager.findSprite(itemSlot, 3, 0);
          nextArrow = (EffectItem)ScreenManager.findSprite(itemSlot, 3, 1);
          // The list area and the row template are used only for their bounds, so they are taken
          // out of the slot before real cells are added.
          ScreenManager.removeSprite(listArea);
          ScreenManager.removeSprite(rowTemplate);
          cellSize = 0;
          int[] lineCounts = new int[cellCount];
          usedLines = 0;
          cellHeights = new int[cellCount];
          for (int cell = 0; cell < cellCount; cell++) {
            // wrapLines returns the line starts followed by the end offset, so its length minus
            // one is the entry's line count. cellHeights turns it into a pixel height.
            lineCounts[cell] = FontRenderer.wrapLines(GameLogic.loadStringResource(modeEntries[mode][cell]), rowTemplate.bounds.width, 3).length - 1;
            cellHeights[cell] = lineCounts[cell] * FontRenderer.fontHeight(3);
          } 
          visibleCount = 0;
          // Lines that fit in the list area. For example, height 60 with a font height of 12 gives
          // 5 lines.
          maxLines = listArea.bounds.height / FontRenderer.fontHeight(3);
          for (int cell = 0; cell < cellCount; cell++) {
            // usedLines counts wrapped lines against maxLines. A cell that does not fit is
            // skipped, but a later shorter one is still counted.
            if (usedLines + lineCounts[cell] <= maxLines) {
              usedLines += lineCounts[cell];
              visibleCount++;
            } 
          } 
          for (int cell = 0; cell < visibleCount; cell++)
            visibleHeight += cellHeights[cell]; 
          // Each cell starts below the summed heights of the cells before it, e.g. heights 24 and
          // 36 put cell 1 at the template's y plus 24.
          for (int cell = 0; cell < cellCount; cell++) {
            boolean visible = (cell < visibleCount);
            int y = 0;
            for (int above = 0; above < cell; above++)
              y += cellHeights[above]; 
            Widget cellBg = new FillRect(rowTemplate.bounds.x, rowTemplate.bounds.y + y, rowTemplate.bounds.width, cellHeights[cell], 16711935, 16711935);
            Widget label = new TextItem(cellBg.bounds.x, cellBg.bounds.y, cellBg.bounds.width, cellBg.bounds.height, modeEntries[mode][cell], (byte)3, TextItem.ALIGN_LEFT);
            ScreenManager.insertSprite(itemSlot, cellBg, true);
            ScreenManager.insertSprite(itemSlot, label, true);
            cellBg.visible = visible;
            label.visible = visible;
          } 
          // On overflow the back arrow starts off; selectCell recomputes both arrows from the
          // cursor once setMode selects a cell.
          if (cellCount > visibleCount) {
            prevEnabled = false;
            nextEnabled = true;
            thumbEnabled = true;
            trackEnabled = true;
            knobEnabled = true;
          } else {
            thumbEnabled = false;
            trackEnabled = false;
            knobEnabled = false;
            prevEnabled = false;
            nextEnabled = false;
          } 
          updateScrollBar();
          updateNavButtons();
          break;
        case 11:
          itemSlot = ItemSlots.addItem((byte)80);
          modeEntries[mode] = GameTables.colorCodes;
          cellCount = modeEntries[mode].length;
          Widget gridArea = ScreenManager.findFillRect(itemSlot, 26);
          Widget firstCell = ScreenManager.findFillRect(itemSlot, 0);
          cellSize = firstCell.bounds.height;
          gap = 4;
          // Rows per page from the grid height. For example, height 100, cellSize 20 and gap 4
          // give 100 / 24 = 4 rows, so visibleCount is 16 with 4 columns.
          pageSize = gridArea.bounds.height / (cellSize + gap);
          visibleCount = pageSize * columnCount;
          // Row count for mode 11, e.g. 10 cells over 4 columns give 3.
          rowCount = cellCount % columnCount == 0 ? cellCount / columnCount : cellCount / columnCount + 1;
          for (int cell = 0; cell < cellCount; cell++) {
            boolean visible = (cell < visibleCount);
            // Cells where isPlainColor holds are widgets at their own index; the others are tiles
            // at index - 25. selectCell uses the same split.
            if (GameLogic.isPlainColor(cell)) {
              ScreenManager.findFillRect(itemSlot, cell).visible = visible;
            } else {
              ScreenManager.findEffectItem(itemSlot, cell - 25).visible = visible;
            } 
          } 
          break;
    } 
    
      // The cursor is restored per mode. selectCell writes it back only when a selection
      // succeeds.
      cursor = savedCursors[mode];
      // Activity is rebuilt on every mode change, so deactivated cells do not carry over.
      cellActive = new boolean[cellCount];
      // Every cell starts active; mode 10 may then deactivate some.
      for (i = 0; i < cellCount; i++)
          cellActive[i] = true; 
      if (newMode == 10) {
        // Unless free dressing is on, unavailable cells are disabled for the current stage, or for
        // the bonus round's index offset by the story stage count. The scan below then reads
        // cellActive.
        if (!Config.freeDressing) {
          if (Config.bonusRound) {
            GameLogic.disableUnavailable(GameTables.storyStageCount + Config.bonusIndex);
          } else {
            GameLogic.disableUnavailable(Config.stageIndex);
          } 
          if (cursor == 0) {
          int cellIdx;
          // Empty-bodied loop that stops at the first active cell.
          for (cellIdx = 0; cellIdx < cellCount && !cellActive[cellIdx]; cellIdx++);
            cursor = cellIdx;
          } 
        } 
        // Cell 2 (skirts) is deactivated whenever slot 2 holds a dress.
        if (GameLogic.isDress(Config.slotStates[2]))
          setCellActive(2, false); 
      } 
      
      if (newMode == 11) {
        // In mode 11 the starting cell comes from slotColors, chosen by activeSlot, instead
        // of the saved cursor.
        if (Config.activeSlot == 2) {
          selectCell(Config.slotColors[0]);
          // The page start is recomputed after selectCell. For example, color 37 with visibleCount
          // 16 and pageSize 4 gives 4 * (37 / 16) = 8.
          scrollPos = pageSize * (Config.slotColors[0] / visibleCount);
        } else {
          selectCell(Config.slotColors[1]);
          scrollPos = pageSize * (Config.slotColors[1] / visibleCount);
        } 
      } else {
        selectCell(cursor);
        return;
      } 
      
      return;
    }

    /**
     * Moves the selection to newCursor and returns true, or returns false without any change if
     * that cell is inactive. Only a successful call updates savedCursors and cursor.
     */
    private static boolean selectCell(int newCursor) {
        if (!cellActive[newCursor])
          return false; 
        switch (mode) {
          case 0:
          case 1:
          case 2:
          case 10:
          case 12:
          case 13: {
            // The two-pass loop restyles the old cell on pass 0 with the normal font. It then sets
            // cursor to newCursor, so pass 1 restyles the new cell with the highlight font.
            int oldCursor = cursor,
                delta = newCursor - cursor,
                i = 0;
            FillRect fillRect = null;
            TextItem textItem = null;
            while (i <= 1) {
              if (mode == 10) {
                // Mode 10 fill rects sit two widget indexes after their cell number.
                fillRect = ScreenManager.findFillRect(itemSlot, cursor + 2);
              } else {
                fillRect = ScreenManager.findFillRect(itemSlot, cursor);
              } 
              textItem = ScreenManager.findTextItem(itemSlot, cursor);
              if (mode == 10) {
                textItem.setFont((i == 0) ? (byte)3 : (byte)4);
              } else {
                textItem.setFont((i == 0) ? (byte)3 : (byte)7);
              } 
              // Entry 38 (More games) keeps its own fill color and fonts, selected or not.
              if (modeEntries[mode][cursor] == 38) {
                fillRect.setFillColor((i == 0) ? 16711680 : 16711935);
                textItem.setFont((i == 0) ? (byte)5 : (byte)7);
              } 
              textItem.truncate((byte)0);
              i++;
              cursor = newCursor;
            } 
            // After the loop, fillRect belongs to the new cell. If it is hidden, the list shifts
            // just enough to bring it in view: backward, shift = newCursor - scrollOffset;
            // forward, shift = newCursor - (scrollOffset + visibleCount - 1). For example,
            // wrapping from cell 9 to 0 with scrollOffset 6 and visibleCount 4 gives -9 + 3 = -6,
            // back to offset 0.
            if (!fillRect.visible) {
              int shift;
              if (delta < 0) {
                shift = delta + (oldCursor - scrollOffset);
              } else {
                shift = delta + (oldCursor - scrollOffset - visibleCount + 1);
              } 
              scrollOffset += shift;
              for (int j = 0; j < cellCount; j++) {
                FillRect cellRect;
                if (mode == 10) {
                  cellRect = ScreenManager.findFillRect(itemSlot, j + 2);
                } else {
                  cellRect = ScreenManager.findFillRect(itemSlot, j);
                } 
                // Grid cells move by cellSize per step of shift, and only cells inside the new
                // window stay visible.
                cellRect.moveBy(0, -cellSize * shift);
                cellRect.setVisible((j >= scrollOffset && j <= scrollOffset + visibleCount - 1));
                cellRect.dirty = true;
                TextItem cellText;
                (cellText = ScreenManager.findTextItem(itemSlot, j)).moveBy(0, -cellSize * shift);
                cellText.visible = (j >= scrollOffset && j <= scrollOffset + visibleCount - 1);
                cellText.dirty = true;
              }  
            }
            break;
          }
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 9: {
            int oldCursor = cursor;
            int delta = newCursor - cursor;
            FillRect fillRect = null;
            int i = 0;
            while (i <= 1) {
              (fillRect = ScreenManager.findFillRect(itemSlot, cursor + 1 + 4 + 4)).setFillColor((i == 0) ? 16777215 : 10066329);
              fillRect.setFillMode((byte)2);
              TextItem textItem;
              (textItem = ScreenManager.findTextItem(itemSlot, cursor)).setFont((i == 0) ? (byte)3 : (byte)5);
              if (i == 0) {
                // reset the scrolling state of the previously selected label
                if (textItem.displayMode != TextItem.MODE_NORMAL) {
                  textItem.expanded = false;
                  switch (textItem.displayMode) {
                    case TextItem.MODE_TRUNCATED:
                      textItem.viewStart = 0;
                      // The visible window is reset to the truncated text minus the three ellipsis
                      // characters.
                      textItem.viewEnd = textItem.truncatedText.length - "...".length();
                      break;
                    case TextItem.MODE_PAGED:
                      textItem.scrollOffset = 0;
                      break;
                    default:
                      break;
                  }
                  // Cancels any pending ticker task and removes handler 26, so no timer or handler
                  // stays tied to the deselected label.
                  if (textItem.timerId != -1) {
                    Ticker.cancelTask(textItem.timerId);
                    textItem.timerId = -1;
                  } 
                  textItem.removeHandler(26);
                }
              } else {
                textItem.truncate((byte)0);
              }
              i++;
              cursor = newCursor;
            } 
            if (!fillRect.visible) {
              int shift;
              if (delta < 0) {
                shift = delta + (oldCursor - scrollOffset);
              } else {
                shift = delta + (oldCursor - scrollOffset - visibleCount + 1);
              } 
              scrollOffset += shift;
              for (int j = 0; j < cellCount; j++) {
                FillRect cellRect;
                (cellRect = ScreenManager.findFillRect(itemSlot, j + 1 + 4 + 4)).moveBy(0, -(gap + cellSize) * shift);
                cellRect.setVisible((j >= scrollOffset && j <= scrollOffset + visibleCount - 1));
                cellRect.dirty = true;
                Widget cellText;
                (cellText = ScreenManager.findTextItem(itemSlot, j)).moveBy(0, -(gap + cellSize) * shift);
                cellText.visible = (j >= scrollOffset && j <= scrollOffset + visibleCount - 1);
                cellText.dirty = true;
              } 
            } 
            // Row modes only switch the arrows on here; mode 8 below sets them both ways.
            if (cursor != cellCount - 1 && isOverflowing())
                nextEnabled = true; 
            if (cursor != 0 && isOverflowing())
                prevEnabled = true; 
            updateNavButtons();
            updateScrollBar();
            break;
          }
          case 8: {
            int oldCursor = cursor;
            int delta = newCursor - cursor;
            FillRect fillRect = null;
            int i = 0;
            while (i <= 1) {
              // Mode 8 fill rects sit three indexes after their cell number.
              fillRect = ScreenManager.findFillRect(itemSlot, cursor + 3);
              TextItem cellText = ScreenManager.findTextItem(itemSlot, cursor);
              cellText.setFont((i == 0) ? (byte)3 : (byte)4);
              i++;
              cursor = newCursor;
            } 
            if (!fillRect.visible) {
              int shift;
              if (delta < 0) {
                shift = delta + (oldCursor - scrollOffset);
              } else {
                shift = delta + (oldCursor - scrollOffset - visibleCount + 1);
              } 
              scrollOffset += shift;
              for (int j = 0; j < cellCount; j++) {
                FillRect cellRect;
                (cellRect = ScreenManager.findFillRect(itemSlot, j + 3)).moveBy(0, (shift < 0) ? cellHeights[cursor] : -cellHeights[oldCursor]);
                cellRect.setVisible((j >= scrollOffset && j <= scrollOffset + visibleCount - 1));
                cellRect.dirty = true;
                TextItem cellText;
                (cellText = ScreenManager.findTextItem(itemSlot, j)).moveBy(0, (shift < 0) ? cellHeights[cursor] : -cellHeights[oldCursor]);
                cellText.visible = (j >= scrollOffset && j <= scrollOffset + visibleCount - 1);
                cellText.dirty = true;
              } 
            } 
            if (cursor != cellCount - 1 && isOverflowing()) {
              nextEnabled = true;
            } else {
              nextEnabled = false;
            } 
            if (cursor != 0 && isOverflowing()) {
              prevEnabled = true;
            } else {
              prevEnabled = false;
            } 
            updateNavButtons();
            updateScrollBar();
            break;
          }
          case 11: {
            int oldCursor = cursor;
            // Records the cursor before the move; later selections in mode 11 overwrite it.
            previousCursor = oldCursor;
            int direction = newCursor - cursor;
            Widget plainSwatch = null;
            Widget patternSwatch = null;
            // The selection frame is placed 2 px up and left of the target swatch, which may be a
            // fill rect or a tile depending on isPlainColor.
            Widget frame = ScreenManager.findEffectItem(itemSlot, 13);
            if (GameLogic.isPlainColor(newCursor)) {
              plainSwatch = ScreenManager.findFillRect(itemSlot, newCursor);
              frame.setPosition(plainSwatch.bounds.x - 2, plainSwatch.bounds.y - 2);
            } else {
              patternSwatch = ScreenManager.findEffectItem(itemSlot, newCursor - 25);
              frame.setPosition(patternSwatch.bounds.x - 2, patternSwatch.bounds.y - 2);
            }
            // The target sits on a hidden page, so scrollPos flips a whole page. Going forward
            // past rowCount wraps to 0. Going back before 0 wraps to the last page start, e.g.
            // rowCount 9 with pageSize 4 gives 8.
            if ((plainSwatch != null && !plainSwatch.visible) || (patternSwatch != null && !patternSwatch.visible)) {
              if (direction > 0) {
                direction = 1;
                if (scrollPos + pageSize <= rowCount) {
                  scrollPos += pageSize;
                } else {
                  scrollPos = 0;
                }
              } else if (direction < 0) {
                direction = -1;
                if (scrollPos - pageSize >= 0) {
                  scrollPos -= pageSize;
                } else {
                  scrollPos = rowCount - rowCount % pageSize;
                }
              } else if (direction == 0) {
                // A zero direction happens when setMode reselects a cell on a hidden page, and is
                // treated as a forward flip.
                direction = 1;
              } 
              for (int index = 0; index < cellCount; index++) {
                if (GameLogic.isPlainColor(index)) {
                  Widget cell;
                  (cell = ScreenManager.findFillRect(itemSlot, index)).moveBy(0, -(pageSize * (cellSize + gap)) * direction);
                  if (rowOf(index) >= scrollPos && rowOf(index) < scrollPos + pageSize) {
                    cell.setVisible(true);
                    if (index == newCursor)
                      frame.setPosition(cell.bounds.x - 2, cell.bounds.y - 2); 
                  } else {
                    cell.setVisible(false);
                  } 
                  cell.dirty = true;
                } else {
                  Widget tile;
                  (tile = ScreenManager.findEffectItem(itemSlot, index - 25)).moveBy(0, -(pageSize * (cellSize + gap)) * direction);
                  if (rowOf(index) >= scrollPos && rowOf(index) < scrollPos + pageSize) {
                    tile.setVisible(true);
                    if (index == newCursor)
                      frame.setPosition(tile.bounds.x - 2, tile.bounds.y - 2); 
                  } else {
                    tile.setVisible(false);
                  } 
                  tile.dirty = true;
                  frame.dirty = true;
                } 
              } 
            } 
            // The frame is marked dirty even when no page flip happens, so its new position is
            // drawn.
            frame.dirty = true;
            break;
          }
          default:
            break;
    } 
    
      // Both the per-mode memory and the live cursor take the new cell only after a successful
      // selection.
      savedCursors[mode] = newCursor;
      cursor = newCursor;
      return true;
    }

    /**
     * Grid row of a cell index. For a non-negative index this is index / columnCount, e.g. index 9
     * in 4 columns gives row 2.
     */
    private static int rowOf(int index) {
        return (index % columnCount < columnCount) ? (index / columnCount) : (index / columnCount - 1);
    }
    /**
     * Steps up one row at a time, jumping down by columnCount * pageSize from the top row. For
     * example, cursor 1 with 4 columns and pageSize 4 tries 17. It stops when a selection succeeds
     * or the index returns to the cursor, and returns whether the cursor moved.
     */
    public static boolean moveUp() {
        int i = cursor, oldCursor = cursor;
        do {
            if (i - columnCount >= 0) {
                i -= columnCount;
            } else {
                i += columnCount * pageSize;
            } 
        } while (i != cursor && !selectCell(i));
        if (cursor != oldCursor)
            return true; 
        return false;
    }

    /**
     * Steps down one row. Past the last row it returns to the same column in the top row, e.g.
     * cursor 14 of 16 cells goes to 14 % 4 = 2. The loop stops on success or when it gets back to
     * the cursor.
     */
    public static boolean moveDown() {
        int i = cursor, oldCursor = cursor;
        do {
            if (i + columnCount < cellCount) {
                i += columnCount;
            } else {
                i = cursor % columnCount;
            } 
        } while (i != cursor && !selectCell(i));
        if (cursor != oldCursor)
            return true; 
        return false;
    }

    /**
     * Adding cellCount before the modulo keeps the index non-negative, so from cell 0 of 5 the
     * first candidate is 4. It returns true only if some selection changed the cursor.
     */
    public static boolean movePrev() {
      int i = cursor, oldCursor = cursor;
      if (mode == 8) {
        // the first row never wraps around to the last one
        while ((i = (i - 1 + cellCount) % cellCount) != cursor && !selectCell(i) || i == cellCount - 1) {}
      } else {
        while ((i = (i - 1 + cellCount) % cellCount) != cursor && !selectCell(i)) {}
      } 
      if (cursor != oldCursor)
        return true; 
      return false;
    }

    /**
     * Wraps with modulo, so from the last cell the first candidate is 0. Inactive cells are
     * skipped until one selects or the index comes back to the cursor.
     */
    public static boolean moveNext() {
      int i = cursor, oldCursor = cursor;
      if (mode == 8) {
        // the last row never wraps around to the first one
        while ((i = (i + 1) % cellCount) != cursor && !selectCell(i) || i == 0) {}
      } else {
        while ((i = (i + 1) % cellCount) != cursor && !selectCell(i)) {}
      } 
      if (cursor != oldCursor)
        return true; 
      return false;
    }

    /**
     * Clears a cell's active flag once; a cell already inactive returns early. The flag comes back
     * only when setMode rebuilds the array.
     */
    public static void setCellActive(int index, boolean value)
    {
      if (!cellActive[index])
        return; 
      cellActive[index] = false;
      switch (mode) {
        case 2:
        case 10:
          // Only modes 2 and 10 restyle a deactivated label, using font 6.
          ScreenManager.findTextItem(itemSlot, index).setFont((byte)6);
          break;
        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
          break;
    } 
      return;
    }
    /**
     * Reads the flag for the current mode's cells; the index must be below cellCount.
     */
    public static boolean isActive(int index) {
        return cellActive[index];
    }

    /**
     * Removes entry 38 from the mode 0 list, if present, by replacing the list with a copy one
     * shorter.
     */
    public static void removeMoreGamesEntry()
    {
      int specialIndex = -1;
      for (int idx = 0; idx < modeEntries[0].length; idx++) {
        if (modeEntries[0][idx] == 38) {
          specialIndex = idx;
          break;
        } 
      } 
      if (specialIndex < 0)
        return; 
      // Returns when loadLinkOptions() is true, or when it is false and hasPendingItems() is
      // true. Entry 38 is removed only when both are false.
      if ((!ButtonItem.loadLinkOptions()) ? 
        MenuItem.hasPendingItems() : true)
        return; 
      // With the initial mode-0 list, entry 38 at index 1 is dropped: one value is copied before
      // it and four after, giving {42, 32, 33, 34, 35}.
      int[] reduced = new int[modeEntries[0].length - 1];
      // Copies the entries before the removed one, then shifts the entries after it down by one
      // place.
      if (specialIndex > 0)
        System.arraycopy(modeEntries[0], 0, reduced, 0, specialIndex); 
      if (specialIndex < modeEntries[0].length - 1)
        System.arraycopy(modeEntries[0], specialIndex + 1, reduced, specialIndex, reduced.length - specialIndex); 
      modeEntries[0] = reduced;
    }

    /**
     * Stores the scrollbar pieces and places them for the current cursor. The track's top y is kept
     * as a short.
     */
    public static void setScrollBar(FillRect thumb, FillRect track, FillRect knob, int trackY) {
        scrollThumb = thumb;
        scrollTrack = track;
        scrollKnob = knob;
        trackTop = (short)trackY;
        // Placement depends on the current cursor and cellCount, so the pieces are positioned
        // immediately.
        updateScrollBar();
    }
    /**
     * Builds one background rect and one label per entry for grid-style modes. Cells are laid out
     * from the slot's size probe and template, then the arrows are added back if the list
     * overflows.
     */
    private static void layoutGrid(byte viewType) {
        itemSlot = ItemSlots.addItem(viewType);
        cellCount = modeEntries[mode].length;
        Widget sizeProbe = ScreenManager.findFillRect(itemSlot, 1);
        Widget template = ScreenManager.findFillRect(itemSlot, 0);
        ScreenManager.removeSprite(sizeProbe);
        ScreenManager.removeSprite(template);
        cellSize = template.bounds.height;
        int capacity = sizeProbe.bounds.height / cellSize;
        visibleCount = capacity;
        // Reduces capacity by capacity / cellCount times the remainder. For example, capacity 7
        // with 6 cells gives 7 - 1 * 1 = 6, and capacity 4 gives 4 - 0 = 4.
        visibleCount = capacity - capacity / cellCount * (visibleCount % cellCount);
        int innerHeight = sizeProbe.bounds.height - cellSize * visibleCount;
        // Leftover height is split into visibleCount + 1 gaps, e.g. height 100 with four 20 px
        // cells leaves 20, giving a gap of 4.
        gap = innerHeight / (visibleCount + 1);
        // When every cell fits, gridTop holds the vertical start that centres the block. E.g.
        // height 100, cellSize 20 and 3 cells start 20 px below the top.
        if (cellCount < visibleCount) {
            gridTop = sizeProbe.bounds.y + (sizeProbe.bounds.height - cellSize * cellCount) / 2;
        }
        for (int i = 0; i < cellCount; i++) {
            boolean visible = (i < visibleCount);
            // Centred grids start at gridTop; otherwise cells stack from the template's y,
            // cellSize apart.
            int y = (cellCount < visibleCount) ? (gridTop + cellSize * i) : (template.bounds.y + cellSize * i);
            FillRect cellBg = new FillRect(template.bounds.x, y, template.bounds.width, template.bounds.height, 16711935, 16711935);
            TextItem label = new TextItem(cellBg.bounds.x, cellBg.bounds.y, cellBg.bounds.width, cellBg.bounds.height, modeEntries[mode][i], (byte)3, TextItem.ALIGN_LEFT);
            ScreenManager.insertSprite(itemSlot, cellBg, true);
            ScreenManager.insertSprite(itemSlot, label, true);
            cellBg.visible = visible;
            label.visible = visible;
            // Entry 38 (More games) gets an outline sized to its text width in font 5, plus 2.
            if (modeEntries[mode][i] == 38) {
                int labelW = FontRenderer.measureText(GameLogic.loadStringResource(38), 5);
                cellBg.setSize(labelW + 2, -1);
                cellBg.setFillMode((byte)2);
                cellBg.moveBy(-1, -1);
                cellBg.setFillColor(16711680);
                label.setFont((byte)5);
            }
        }
        // The arrows reinserted here are whichever ones layoutRows or mode 8 fetched last. If
        // nothing overflows they are cleared.
        if (cellCount > visibleCount) {
            ScreenManager.insertSprite(itemSlot, prevArrow, true);
            ScreenManager.insertSprite(itemSlot, nextArrow, true);
        } else {
            prevArrow = null;
            nextArrow = null;
        }
    }
    /**
     * Builds row-style lists. Rows stack cellSize apart, starting 1 px below the line template,
     * each with a rect and a centred label, and the arrows and scrollbar are set for overflow.
     */
    private static void layoutRows(byte viewType) {
        itemSlot = ItemSlots.addItem((byte)9);
        cellCount = modeEntries[mode].length;
        Widget listArea = ScreenManager.findFillRect(itemSlot, 0);
        Widget lineBg = ScreenManager.findFillRect(itemSlot, 1);
        Widget lineTpl = ScreenManager.findFillRect(itemSlot, 5);
        prevArrow = (EffectItem)ScreenManager.findSprite(itemSlot, 3, 1);
        nextArrow = (EffectItem)ScreenManager.findSprite(itemSlot, 3, 2);
        ScreenManager.removeSprite(listArea);
        ScreenManager.removeSprite(lineBg);
        cellSize = lineTpl.bounds.height;
        int rows = listArea.bounds.height / cellSize;
        visibleCount = rows;
        // Same capacity reduction as layoutGrid, then the leftover height is split into
        // visibleCount + 1 gaps.
        visibleCount = rows - rows / cellCount * (visibleCount % cellCount);
        gap = (listArea.bounds.height - cellSize * visibleCount) / (visibleCount + 1);
        for (int i = 0; i < cellCount; i++) {
            boolean visible = (i < visibleCount);
            FillRect lineRect = new FillRect(lineBg.bounds.x, lineTpl.bounds.y + cellSize * i + 1, lineBg.bounds.width, lineBg.bounds.height, 16711935, 16711935);
            lineRect.setFillColor(16777215);
            lineRect.setFillMode((byte)2);
            Widget lineText;
            if (mode == 9) {
                // Empty save slots show label 294. Filled ones show the bytes of resource 81 with
                // formatToken replaced by the slot number i + 1.
                if (GameLogic.savedOutfits[i] == null) {
                    lineText = new TextItem(lineRect.bounds.x, lineRect.bounds.y, lineRect.bounds.width, lineRect.bounds.height, 294, (byte)3, TextItem.ALIGN_CENTER);
                } else {
                    byte[] template = ImageLoader.loadBytes(81);
                    byte[] num = ByteCodec.intToDecimalBytes(i + 1);
                    byte[] result = ByteCodec.replaceSequence(template, ImageLoader.formatToken, num);
                    lineText = new TextItem(lineRect.bounds.x, lineRect.bounds.y, lineRect.bounds.width, lineRect.bounds.height, result);
                }
            } else {
                lineText = new TextItem(lineRect.bounds.x, lineRect.bounds.y, lineRect.bounds.width, lineRect.bounds.height, modeEntries[mode][i], (byte)3, TextItem.ALIGN_CENTER);
            }
            ScreenManager.insertSprite(itemSlot, lineRect, true);
            ScreenManager.insertSprite(itemSlot, lineText, true);
            lineRect.visible = visible;
            lineText.visible = visible;
        }
        // Unlike mode 8, all five controls start enabled on overflow.
        if (cellCount > visibleCount) {
            prevEnabled = true;
            nextEnabled = true;
            thumbEnabled = true;
            trackEnabled = true;
            knobEnabled = true;
        } else {
            thumbEnabled = false;
            trackEnabled = false;
            knobEnabled = false;
            prevEnabled = false;
            nextEnabled = false;
        }
        updateScrollBar();
        updateNavButtons();
    }
    /**
     * True when more cells exist than fit on screen at once.
     */
    private static boolean isOverflowing() {
        if (cellCount > visibleCount) {
            return true;
        }
        return false;
    }

    /**
     * Moves the knob and sizes the thumb to the cursor's share of the track, then applies the
     * enabled flags to all three pieces.
     */
    private static void updateScrollBar() {
        if (isOverflowing()) {
            // With no scrollbar set yet this returns before the visibility update below.
            if (scrollKnob == null) {
                return; 
            } 
            int y = 0;
            // This spreads the track height over cellCount - 1 cursor steps, and the first
            // remainder steps get one extra pixel. E.g. height 50 with 8 cells gives quotient 7
            // and remainder 1. Cursor 3 is then at 8 + 2 * 7 = 22, and cursor 7 reaches exactly
            // 50.
            int remainder = scrollTrack.bounds.height % (cellCount - 1);
            int quotient = scrollTrack.bounds.height / (cellCount - 1);
            // At cursor 0, y equals the knob's height, which puts the knob's top exactly at
            // trackTop.
            if (cursor == 0) {
                y = scrollKnob.bounds.height;
            } else if (cursor <= remainder) {
                y = cursor * (quotient + 1);
            } else {
                y = remainder * (quotient + 1) + (cursor - remainder) * quotient;
            } 
            if (scrollKnob != null)
                scrollKnob.setPosition(scrollKnob.bounds.x, trackTop + y - scrollKnob.bounds.height); 
            if (scrollThumb != null) {
                // The check holds for even y, so even heights grow by one, e.g. y 22 gives a 23 px
                // thumb while 21 stays 21.
                if ((-y) % 2 == 0) {
                    scrollThumb.setSize(scrollThumb.bounds.width, y + 1);
                } else {
                    scrollThumb.setSize(scrollThumb.bounds.width, y);
                } 
            } 
        } 
        // setScrollBar sets all three pieces together, so one check covers them.
        if (scrollThumb != null) {
            scrollThumb.setVisible(thumbEnabled);
            scrollTrack.setVisible(trackEnabled);
            scrollKnob.setVisible(knobEnabled);
        } 
    }

    /**
     * Called only from row layouts and mode 8, which fetch both arrows first.
     */
    private static void updateNavButtons() {
        prevArrow.setVisible(prevEnabled);
        nextArrow.setVisible(nextEnabled);
    }

    static {
      // Initial state before any setMode. savedCursors starts at zero, so each mode first opens on
      // cell 0.
      itemSlot = -1;
      gap = 0;
      cellSize = 0;
      pageSize = 0;
      scrollPos = 0;
      rowCount = 0;
      // The mode 11 grid always has 4 columns.
      columnCount = 4;
      visibleHeight = 0;
      maxLines = 0;
      usedLines = 0;
      savedCursors = new int[14];
      // One list of entries per mode. Lists left empty here are built by setMode.
      modeEntries = new int[][] { { 42, 38, 32, 33, 34, 35 }, { 0, 1, 7 }, { 2, 3, 4, 5, 6 }, { 399, 401, 403, 405, 407, 409 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], { 67, 68, 69, 70, 71, 72 }, new int[0], { 9, 11, 15, 13, 17 }, { 36, 37 } };
    }
}
