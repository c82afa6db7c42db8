/**
 * Manages a fixed table of up to 15 on-screen items. Each item is an animated series of layout
 * frames built from ImageLoader data, and each slot has entries in parallel arrays (type, frame,
 * frame count, loop target, timer id, offset) plus a bit in several int masks, where bit n belongs
 * to slot n. insertItem claims the lowest free slot, places it in the order list, starts a Ticker
 * timer when the frame has a positive duration, and builds its widgets through layoutItem.
 * updateItems polls for the timer's event 12 and then steps the frame forward or back, loops or
 * finishes, reschedules and lays the item out again. removeItem compacts the arrays, the
 * ScreenManager sprite rows and the masks so that later slots shift down by one, and
 * refreshInputLock recomputes the modal key lock from the locking and suspended bits.
 */
public final class ItemSlots {
   /**
    * Current frame of each slot. It is used both as the frame index into ImageLoader.frameInfo and
    * as the layout position passed to layoutItem.
    */
   private static short[] positions;
   /**
    * Frame count from ImageLoader.getFrameCount. Items with one frame never get a timer.
    */
   private static short[] frameCounts;
   /**
    * Ticker task id of the slot's pending frame timer, or -10 when none is scheduled. Callers test
    * for >= 0 before they cancel or pause it.
    */
   private static int[] timerIds;
   /**
    * Frame that updateItems jumps to when stepping runs past either end. The value -10, set by
    * insertItem, means the item finishes instead of looping.
    */
   private static short[] loopPositions;
   /**
    * Item type per slot. The value -10 marks a free slot, which is what insertItem's search looks
    * for.
    */
   private static byte[] types;
   /**
    * Order list in which order[i] is the slot at position i. Only the first count entries are kept
    * in step, and removeOrder writes -1 into the entry it vacates.
    */
   public static int[] order;
   private static short[] offsetsX;
   private static short[] offsetsY;
   /**
    * A set bit makes updateItems step that slot's frames backwards.
    */
   private static int reversedMask;
   /**
    * Set by updateItems when an item runs off its frame range with no loop target.
    */
   private static int finishedMask;
   private static int activeMask;
   /**
    * Slots whose running animation holds the modal key lock; see refreshInputLock.
    */
   public static int lockingMask;
   /**
    * Scratch list rebuilt by each layoutItem call. Element 0 holds the count, and elements
    * 1..count hold the sprite indices of the text widgets in element order, so the numbered
    * accessors only describe the slot laid out most recently. The two arrays below follow the same
    * scheme for effects and fill rects.
    */
   private static byte[] labelIndices;
   private static byte[] effectIndices;
   private static byte[] fillRectIndices;
   public static int count;
   public static int tickingMask;
   public static int hiddenMask;
   public static int suspendedMask;
   /**
    * Order position after which insertItem places new items. The value -1 leaves insertion at the
    * caller's orderIndex.
    */
   public static int focusIndex = -1;

   /**
    * Allocates fresh arrays for 15 slots and 128 widget indices, clears every mask and marks all
    * 15 slots free with type and timer -10. It must run before any other method, because the
    * arrays start out null.
    */
   public static void reset() {
      positions = new short[15];
      frameCounts = new short[15];
      timerIds = new int[15];
      loopPositions = new short[15];
      types = new byte[15];
      offsetsX = new short[15];
      offsetsY = new short[15];
      order = new int[15];
      labelIndices = new byte[128];
      effectIndices = new byte[128];
      fillRectIndices = new byte[128];
      labelIndices[0] = 0;
      effectIndices[0] = 0;
      fillRectIndices[0] = 0;
      reversedMask = 0;
      suspendedMask = 0;
      hiddenMask = 0;
      lockingMask = 0;
      finishedMask = 0;
      activeMask = 0;
      tickingMask = 0;

      for(int slot = 0; slot < 15; ++slot) {
         types[slot] = -10;
         timerIds[slot] = -10;
      }

      count = 0;
   }

   /**
    * Adds an item at frame 0 in order position 0, or right after focusIndex when it is set.
    * Returns the slot, or -1 when all 15 slots are in use.
    */
   public static final int addItem(byte type) {
      return insertItem(type, 0, -10, 0);
   }

   /**
    * Adds an item of type 13 that starts at frame 3.
    */
   public static final int addTypedItem() {
      return insertItem((byte)13, 3, -10, 0);
   }

   /**
    * Claims a slot for type, starts it at frame position and places it in the order list at
    * orderIndex. Returns the slot or -1.
    */
   private static int insertItem(byte type, int position, int reserved, int orderIndex) {
      int slot;
      // Linear scan for the first slot whose type is -10.
      for(slot = 0; slot < 15 && types[slot] != -10; ++slot) {
         ;
      }

      if(slot >= 15) {
         return -1;
      } else {
         ++count;
         // count was already raised, so findOrder's search covers this index. Seeding order[slot]
         // with slot lets moveOrder find the new item before it is placed.
         order[slot] = slot;
         // A set focus position overrides orderIndex, so the new item lands right after the
         // focused one.
         if(focusIndex >= 0 && 0 <= focusIndex) {
            orderIndex = focusIndex + 1;
         }

         // Example: count goes from 2 to 3, slot 2 and target 0. The entries shift up and order
         // goes from [0,1,2] to [2,0,1].
         moveOrder(slot, orderIndex);
         types[slot] = type;
         frameCounts[slot] = (short)ImageLoader.getFrameCount(type);
         positions[slot] = (short)position;
         loopPositions[slot] = -10;
         offsetsX[slot] = 0;
         offsetsY[slot] = 0;
         // `-1 ^ 1 << slot` has every bit set except the slot's own, so these lines clear flags
         // left by an earlier occupant of the slot.
         reversedMask &= -1 ^ 1 << slot;
         suspendedMask &= -1 ^ 1 << slot;
         finishedMask &= -1 ^ 1 << slot;
         activeMask |= 1 << slot;
         // Only multi-frame items animate. They start out not locking.
         if(frameCounts[slot] > 1) {
            lockingMask &= -1 ^ 1 << slot;
            short duration;
            // The timer posts event 12 with the type as argument, and updateItems waits for that
            // event. A duration of zero or less leaves the item on this frame with no timer.
            if((duration = getFrameDuration(slot, position)) > 0) {
               timerIds[slot] = Ticker.scheduleEventWithArg(duration, 12, type, false);
               Ticker.startTask(timerIds[slot]);
               tickingMask |= 1 << slot;
            } else {
               timerIds[slot] = -10;
            }
         } else {
            timerIds[slot] = -10;
         }

         // Items of type 81 get no widgets here. Their layout is built by a later layoutItem call
         // from setItemPosition or updateItems.
         if(type != 81) {
            layoutItem(slot, positions[slot]);
         }

         return slot;
      }
   }

   /**
    * Searches the first count entries from the top and returns the position holding slot, or -1.
    */
   private static int findOrder(int slot) {
      for(int index = count - 1; index >= 0; --index) {
         if(order[index] == slot) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Moves slot to position target by shifting each entry between its current position and target
    * one step toward the position slot left. slot must already be present in the first count
    * entries.
    */
   private static void moveOrder(int slot, int target) {
      if(order[target] != slot) {
         int index;
         // step is +1 when the item moves later in the list, so the entries after it slide down.
         // It is -1 when the item moves earlier, so the entries before it slide up.
         int step = (index = findOrder(slot)) < target?1:-1;

         while(index != target) {
            order[index] = order[index + step];
            index += step;
         }

         order[target] = slot;
      }
   }

   /**
    * Types not on screen are ignored, because indexOfType then returns -10.
    */
   public static void setOrder(byte type, int target) {
      int slot;
      if((slot = indexOfType(type)) >= 0) {
         moveOrder(slot, target);
      }
   }

   /**
    * Closes the gap left by slot and writes -1 into the last used entry. Example: order [2,0,1]
    * with slot 0 removed becomes [2,1,-1].
    */
   private static void removeOrder(int slot) {
      int index;
      if((index = findOrder(slot)) >= 0) {
         for(; index < count - 1; ++index) {
            order[index] = order[index + 1];
         }

         order[index] = -1;
      }
   }

   /**
    * The key lock is recomputed at once, so a running item that becomes locking locks the keys
    * straight away.
    */
   public static void setLocking(byte type, boolean locking) {
      int slot;
      if((slot = indexOfType(type)) >= 0) {
         if(locking) {
            lockingMask |= 1 << slot;
         } else {
            lockingMask &= -1 ^ 1 << slot;
         }

         refreshInputLock();
      }
   }

   /**
    * Sets or clears the hidden bit for the slot holding type, then repaints every sprite of that
    * slot so the change shows.
    */
   public static void setHidden(byte type, boolean hidden) {
      int slot;
      if((slot = indexOfType(type)) != -10) {
         // Widgets are invalidated only when the hidden state actually changes.
         if(hidden != ((hiddenMask & 1 << slot) != 0)) {
            if(hidden) {
               hiddenMask |= 1 << slot;
            } else {
               hiddenMask &= -1 ^ 1 << slot;
            }

            int itemSlot = indexOfType(type);

            for(int element = 0; element < ScreenManager.spriteCounts[itemSlot]; ++element) {
               ScreenManager.sprites[itemSlot][element].repaintArea();
            }

         }
      }
   }

   public static void clearFocus() {
      focusIndex = -1;
   }

   /**
    * A slot counts as shown unless its hidden bit is set. slot is not checked against count.
    */
   public static final boolean isShown(int slot) {
      return (hiddenMask & 1 << slot) == 0;
   }

   /**
    * Suspending pauses a running frame timer and posts event 14. Resuming cancels any old timer,
    * schedules a new one for the full duration of the current frame and posts event 15. Negative
    * slots, such as -10 from indexOfType, are ignored.
    */
   public static void setSuspended(int slot, boolean suspended) {
      if(slot >= 0) {
         if(suspended) {
            suspendedMask |= 1 << slot;
            // Only an animating item that holds a timer is paused. Its ticking bit is cleared so
            // it no longer reads as running.
            if(frameCounts[slot] > 1 && getFrameDuration(slot, positions[slot]) > 0 && timerIds[slot] >= 0) {
               Ticker.pauseTask(timerIds[slot]);
               tickingMask &= -1 ^ 1 << slot;
            }

            EventQueue.postEventWithArg(14, types[slot]);
         } else {
            suspendedMask &= -1 ^ 1 << slot;
            short duration;
            // Resuming does not continue the paused task. It starts a fresh timer from the frame's
            // full duration.
            if(frameCounts[slot] > 1 && (duration = getFrameDuration(slot, positions[slot])) > 0) {
               if(timerIds[slot] >= 0) {
                  Ticker.cancelTask(timerIds[slot]);
               }

               timerIds[slot] = Ticker.scheduleEventWithArg(duration, 12, types[slot], false);
               Ticker.startTask(timerIds[slot]);
               tickingMask |= 1 << slot;
            }

            EventQueue.postEventWithArg(15, types[slot]);
         }

         // A locking item toggling suspension may change whether keys must still be locked.
         if((lockingMask & 1 << slot) != 0) {
            refreshInputLock();
         }

      }
   }

   /**
    * From now on updateItems steps this slot backwards. insertItem and reset clear the bit, and
    * removeItem shifts it along with the slot.
    */
   public static void setReversed(int slot) {
      if(slot >= 0) {
         reversedMask |= 1 << slot;
      }
   }

   /**
    * A type that is not on screen counts as forward.
    */
   public static boolean isForward(byte type) {
      int slot;
      return (slot = indexOfType(type)) < 0?true:(reversedMask & 1 << slot) == 0;
   }

   /**
    * Returns the number-th text widget recorded by the latest layoutItem, or null when number is
    * past the recorded count. Example: labelIndices [2,5,9] makes getLabel(s,1) return
    * sprites[s][9].
    */
   private static TextItem getLabel(int slot, int number) {
      return number >= labelIndices[0]?null:(TextItem)ScreenManager.sprites[slot][labelIndices[number + 1]];
   }

   private static FillRect getFillRect(int slot, int number) {
      return number >= fillRectIndices[0]?null:(FillRect)ScreenManager.sprites[slot][fillRectIndices[number + 1]];
   }

   private static EffectItem getEffect(int slot, int number) {
      return number >= effectIndices[0]?null:(EffectItem)ScreenManager.sprites[slot][effectIndices[number + 1]];
   }

   /**
    * Rebuilds the widgets of slot for frame position from ImageLoader element data. Each element
    * reuses the sprite at the same index when its kind matches, replaces it otherwise, and is
    * appended when the slot has fewer sprites. Afterwards the leftover sprites are trimmed and the
    * per-type styling is applied.
    */
   private static void layoutItem(int slot, int position) {
      // All three index lists restart at zero, so they describe only this layout.
      labelIndices[0] = 0;
      effectIndices[0] = 0;
      fillRectIndices[0] = 0;
      int elementCount = ImageLoader.getElementCount(types[slot], position);

      int element;
      for(element = 0; element < elementCount; ++element) {
         int[] data = ImageLoader.getElementData(types[slot], position, element);
         Widget widget;
         if(element < ScreenManager.spriteCounts[slot]) {
            Widget existing;
            // For a widget of the same kind that is updated in place, copies of its old bounds and
            // clip are kept first so the area it leaves can be redrawn.
            if((existing = ScreenManager.sprites[slot][element]).type == ImageLoader.getElementKind(data[0])) {
               Rect oldBounds = existing.bounds.copy();
               boolean hasClip = existing.hasClipBounds;
               Rect oldClip = null;
               if(hasClip) {
                  oldClip = existing.clipBounds.copy();
               }

               boolean changed;
               // The screen clip is set to the old bounds only when the update changed something
               // and the old area was visible and, if clipped, inside its clip.
               if((changed = ImageLoader.updateElement(existing, data)) && oldBounds.isVisibleOnScreen() && (!hasClip || oldBounds.intersectWith(oldClip))) {
                  ScreenManager.setClip(oldBounds);
               }

               widget = existing;
               // Element data carries unshifted coordinates, so the slot offset is applied again
               // after every update or creation.
               if(getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
                  widget.bounds.shift(getOffsetX(slot), getOffsetY(slot));
               }

               // The widget is marked dirty either way, but it repaints its area only when the
               // update changed it.
               widget.dirty = true;
               if(changed) {
                  widget.repaintArea();
               }
            } else {
               widget = ImageLoader.createElement(data);
               if(getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
                  widget.bounds.shift(getOffsetX(slot), getOffsetY(slot));
               }

               ScreenManager.replaceSprite(existing, widget, false);
            }
         } else {
            widget = ImageLoader.createElement(data);
            if(getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
               widget.bounds.shift(getOffsetX(slot), getOffsetY(slot));
            }

            ScreenManager.addSprite(slot, widget);
         }

         // The widget's sprite index is recorded by kind (3 for effects, 4 for fill rects,
         // TextItem.TYPE_TEXT for labels), so the accessors number each kind in element order.
         switch(widget.type) {
         case 3:
            effectIndices[++effectIndices[0]] = widget.index;
            break;
         case 4:
            fillRectIndices[++fillRectIndices[0]] = widget.index;
            break;
         case TextItem.TYPE_TEXT:
            labelIndices[++labelIndices[0]] = widget.index;
         }
      }

      // element now equals elementCount. Sprites from that index on are cleared, so a frame with
      // fewer elements leaves no stale widgets behind.
      ScreenManager.clearLayer(element, slot);
      ScreenManager.clearLayerUsage(slot);
      FillRect frame;
      FillRect scrollBack;
      FillRect scrollTrack;
      FillRect scrollThumb;
      // Per-type styling. It uses the fill rects, labels and effects by their number within this
      // layout, and the accessors return null when the layout has fewer of that kind.
      switch(types[slot]) {
      case 0:
         // Type 0 gets a full 128 by 160 ButtonItem when link options load. Otherwise it gets a
         // MenuItem when items are pending, and otherwise nothing.
         if(ButtonItem.loadLinkOptions()) {
            ScreenManager.addSprite(slot, new ButtonItem(new Rect(0, 0, 128, 160)));
            return;
         }

         if(MenuItem.hasPendingItems()) {
            ScreenManager.addSprite(slot, new MenuItem(new Rect(0, 0, 128, 160)));
         }

         return;
      case 1:
         getFillRect(slot, 0).setFillColor(16777215);
         getFillRect(slot, 1).setFillColor(10066329);
         getFillRect(slot, 2).setFillColor(10066329);
         getFillRect(slot, 3).setFillColor(10066329);
         getFillRect(slot, 4).setFillColor(10066329);
         getFillRect(slot, 5).setFillColor(10066329);
         return;
      case 2:
         getFillRect(slot, 0).setFillColor(16777215);
         getLabel(slot, 0).setResourceId(31);
         return;
      case 3:
         getFillRect(slot, 0).setFillColor(16777215);
         return;
      case 4:
         getFillRect(slot, 0).setFillColor(16777215);
         return;
      case 5:
         getFillRect(slot, 0).setFillColor(16777215);
         getFillRect(slot, 0).setSize(128, 149);
         return;
      case 6:
         return;
      case 7:
         getFillRect(slot, 0).setFillColor(15466635);
         getFillRect(slot, 1).setFillColor(16777215);
         getFillRect(slot, 0).setFillMode((byte)2);
         getFillRect(slot, 1).setFillMode((byte)2);
         // In the scroll pattern, bindScrollArrows links the label to its arrow effects. The back,
         // track and thumb fill rects then go to setScrollBars, with the track's top and bottom as
         // the thumb's range.
         getLabel(slot, 0).setResourceId(Config.messageTextId);
         bindScrollArrows(getLabel(slot, 0), slot);
         (scrollBack = getFillRect(slot, 5)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 3)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 4)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         getLabel(slot, 0).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());
         return;
      case 8:
         getFillRect(slot, 0).setFillColor(15466635);
         getFillRect(slot, 1).setFillColor(16777215);
         getFillRect(slot, 0).setFillMode((byte)2);
         getFillRect(slot, 1).setFillMode((byte)2);
         bindScrollArrows(getLabel(slot, 0), slot);
         (scrollBack = getFillRect(slot, 4)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 2)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 3)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         getLabel(slot, 0).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());
         // In game loop state 23 the label shows the text of resource 304, with formatToken
         // replaced by the level's point target written in decimal.
         if(CMIDlet.gameLoop.state == 23) {
            byte[] template = ImageLoader.loadBytes(304);
            byte[] number = ByteCodec.intToDecimalBytes(GameLogic.pointTargets[Config.level]);
            byte[] text = ByteCodec.replaceSequence(template, ImageLoader.formatToken, number);
            getLabel(slot, 0).setText(text);
            return;
         }

         getLabel(slot, 0).setResourceId(Config.messageTextId);
         return;
      case 9:
         getFillRect(slot, 6).setFillColor(0);
         getFillRect(slot, 0).setFillColor(10066329);
         getFillRect(slot, 1).setFillColor(16777215);
         (scrollBack = getFillRect(slot, 4)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 2)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 3)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         // Here the scroll bar parts go to Config2 instead of a label, with only the track top as
         // the range.
         Config2.setScrollBar(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y);
         getFillRect(slot, 5).setFillColor(10066329);
         getFillRect(slot, 5).setFillMode((byte)2);
         getFillRect(slot, 7).setFillColor(10066329);
         getFillRect(slot, 7).setFillMode((byte)2);
         getFillRect(slot, 8).setFillColor(10066329);
         getFillRect(slot, 8).setFillMode((byte)2);
         getFillRect(slot, 9).setFillColor(10066329);
         getFillRect(slot, 9).setFillMode((byte)2);
         getFillRect(slot, 10).setFillColor(10066329);
         getFillRect(slot, 10).setFillMode((byte)2);
         // Puts effect 0 so that its right edge is at x 130 and its bottom at y 149. Example:
         // width 20 and height 10 give the position (110, 139).
         getEffect(slot, 0).setPosition(128 - getEffect(slot, 0).bounds.width + 2, 149 - getEffect(slot, 0).bounds.height);
         return;
      case 10:
         bindScrollArrows(getLabel(slot, 0), slot);
         (frame = getFillRect(slot, 0)).setFillColor(10066329);
         frame.setFillMode((byte)2);
         (frame = getFillRect(slot, 1)).setFillColor(16777215);
         frame.setFillMode((byte)2);
         (scrollBack = getFillRect(slot, 4)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 2)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 3)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         getLabel(slot, 0).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());
         getFillRect(slot, 5).setFillColor(0);
         return;
      case 11:
         int anchorSlot = indexOfType((byte)14);
         // Effect 0 is aligned to the bottom right at (128, 149). Effect 1 sits at x -5, stacked
         // just above the effect with frame 31 in the slot holding type 14.
         getEffect(slot, 0).setPosition(128 - getEffect(slot, 0).bounds.width, 149 - getEffect(slot, 0).bounds.height);
         Widget anchor = ScreenManager.findEffectByFrame(anchorSlot, 31);
         getEffect(slot, 1).setPosition(-5, 149 - anchor.bounds.height - getEffect(slot, 1).bounds.height);
         return;
      case 12:
         // screenState 2 shows effect 0 and 3 shows effect 1. Case 3 falls through to the default
         // return, and other states leave visibility as it is.
         switch(GameLoop.screenState) {
         case 2:
            getEffect(slot, 0).setVisible(true);
            getEffect(slot, 1).setVisible(false);
            return;
         case 3:
            getEffect(slot, 0).setVisible(false);
            getEffect(slot, 1).setVisible(true);
         default:
            return;
         }
      case 13:
         // The score screen turns on the key lock and label visibility directly, without going
         // through refreshInputLock.
         ScreenManager.setModal(true);
         ScreenManager.setLabelsVisible(true);
         getLabel(slot, 0).setResourceId(266);
         if(CMIDlet.gameLoop.state != 21) {
            // The shown number is points minus pointsGained. With 10 and 3, it shows 7, and
            // "+" with 3 appears below.
            getLabel(slot, 1).setText(ByteCodec.intToDecimalBytes(GameLogic.points - GameLogic.pointsGained));
         }

         if(GameLogic.pointsGained > 0) {
            getLabel(slot, 3).setText(ByteCodec.intToDecimalBytes(GameLogic.pointsGained));
            getLabel(slot, 4).setText("+".getBytes());
         }

         getLabel(slot, 2).setText("x".getBytes());
         getFillRect(slot, 26).setFillColor(16777215);
         getFillRect(slot, 25).setFillColor(0);
         getFillRect(slot, 24).setFillColor(10066329);
         getFillRect(slot, 23).setFillColor(16777215);

         // Fill rects 0 up to meterColors.length - 1 take the meter colours in order.
         for(int index = 0; index < GameTables.meterColors.length; ++index) {
            getFillRect(slot, index).setFillColor(GameTables.meterColors[index]);
            // Only the first styleMeter colour cells are shown. With styleMeter 4, cells 0..3 are
            // visible and the rest are hidden.
            if(index < GameLogic.styleMeter) {
               getFillRect(slot, index).setVisible(true);
            } else {
               getFillRect(slot, index).setVisible(false);
            }
         }

         return;
      case 14:
         bindScrollArrows(getLabel(slot, 0), slot);
         getFillRect(slot, 0).setFillColor(10066329);
         getFillRect(slot, 1).setFillColor(16777215);
         (scrollBack = getFillRect(slot, 4)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 2)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 3)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         getLabel(slot, 0).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());
         getFillRect(slot, 5).setFillColor(0);
         getEffect(slot, 3).setPosition(0, 149 - getEffect(slot, 3).bounds.height);
         return;
      case 15:
         // The five levelMarkerPositions rows are points taken from fill rects 5..7 with fixed y values of
         // 80 and 90. They must be written before introLines copies their y values.
         GameTables.levelMarkerPositions[0][0] = getFillRect(slot, 6).bounds.x - 5;
         GameTables.levelMarkerPositions[0][1] = 80;
         GameTables.levelMarkerPositions[1][0] = getFillRect(slot, 6).bounds.x;
         GameTables.levelMarkerPositions[1][1] = 80;
         GameTables.levelMarkerPositions[2][0] = getFillRect(slot, 6).bounds.getRight();
         GameTables.levelMarkerPositions[2][1] = 90;
         GameTables.levelMarkerPositions[3][0] = getFillRect(slot, 7).bounds.x;
         GameTables.levelMarkerPositions[3][1] = 90;
         GameTables.levelMarkerPositions[4][0] = getFillRect(slot, 7).bounds.x;
         GameTables.levelMarkerPositions[4][1] = getFillRect(slot, 5).bounds.getBottom() + 10;
         // Each introLines row runs from the bottom centre of a rect straight up to the y of the
         // matching levelMarkerPositions point. Column 2 repeats the x in column 0, so the line is vertical.
         GameTables.introLines[0][0] = getFillRect(slot, 6).bounds.x + getFillRect(slot, 6).bounds.width / 2;
         GameTables.introLines[0][1] = getFillRect(slot, 6).bounds.getBottom();
         GameTables.introLines[0][2] = GameTables.introLines[0][0];
         GameTables.introLines[0][3] = GameTables.levelMarkerPositions[0][1];
         GameTables.introLines[1][0] = getFillRect(slot, 7).bounds.x + getFillRect(slot, 7).bounds.width / 2;
         GameTables.introLines[1][1] = getFillRect(slot, 7).bounds.getBottom();
         GameTables.introLines[1][2] = GameTables.introLines[1][0];
         GameTables.introLines[1][3] = GameTables.levelMarkerPositions[1][1];
         GameTables.introLines[2][0] = getFillRect(slot, 8).bounds.x + getFillRect(slot, 8).bounds.width / 2;
         GameTables.introLines[2][1] = getFillRect(slot, 8).bounds.getBottom();
         GameTables.introLines[2][2] = GameTables.introLines[2][0];
         GameTables.introLines[2][3] = GameTables.levelMarkerPositions[2][1];
         GameTables.introLines[3][0] = getFillRect(slot, 9).bounds.x + getFillRect(slot, 9).bounds.width / 2;
         GameTables.introLines[3][1] = getFillRect(slot, 9).bounds.getBottom();
         GameTables.introLines[3][2] = GameTables.introLines[3][0];
         GameTables.introLines[3][3] = GameTables.levelMarkerPositions[3][1];
         GameTables.introLines[4][0] = getFillRect(slot, 5).bounds.x + getFillRect(slot, 5).bounds.width / 2;
         GameTables.introLines[4][1] = getFillRect(slot, 5).bounds.getBottom();
         GameTables.introLines[4][2] = GameTables.introLines[4][0];
         GameTables.introLines[4][3] = GameTables.levelMarkerPositions[4][1];
         // The colours come after the coordinates are read, and label 0 shows the title for the
         // current level.
         getFillRect(slot, 0).setFillColor(0);
         getFillRect(slot, 1).setFillColor(10066329);
         getFillRect(slot, 2).setFillColor(10066329);
         getFillRect(slot, 3).setFillColor(10066329);
         getFillRect(slot, 4).setFillColor(10066329);
         getFillRect(slot, 12).setFillColor(10066329);
         getFillRect(slot, 13).setFillColor(10066329);
         getFillRect(slot, 5).setFillColor(15466635);
         getFillRect(slot, 6).setFillColor(15466635);
         getFillRect(slot, 7).setFillColor(15466635);
         getFillRect(slot, 8).setFillColor(15466635);
         getFillRect(slot, 9).setFillColor(15466635);
         getEffect(slot, 2).setVisible(false);
         getEffect(slot, 3).setVisible(false);
         getLabel(slot, 0).setResourceId(GameTables.levelTitles[Config.level]);
         getFillRect(slot, 10).setFillColor(16777215);
         getFillRect(slot, 11).setFillColor(15466635);
         return;
      case 16:
         getFillRect(slot, 1).setFillColor(16777215);
         (scrollBack = getFillRect(slot, 4)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 2)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 3)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         Config2.setScrollBar(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y);
         return;
      case 17:
         bindScrollArrows(getLabel(slot, 1), slot);
         (scrollBack = getFillRect(slot, 1)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 0)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 2)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         getLabel(slot, 1).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());
         getFillRect(slot, 3).setFillColor(0);
         getFillRect(slot, 4).setFillColor(10066329);
         getFillRect(slot, 5).setFillColor(10066329);
         getFillRect(slot, 6).setFillColor(10066329);
         return;
      case 18:
         bindScrollArrows(getLabel(slot, 1), slot);
         (scrollBack = getFillRect(slot, 1)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 0)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 2)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         getLabel(slot, 1).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());

         // Fill rects 3 through 17 all get the same colour.
         for(int index = 3; index < 18; ++index) {
            getFillRect(slot, index).setFillColor(10066329);
         }

         return;
      case 19:
         getFillRect(slot, 3).setFillColor(0);
         bindScrollArrows(getLabel(slot, 1), slot);
         (scrollBack = getFillRect(slot, 1)).setFillColor(0);
         (scrollTrack = getFillRect(slot, 0)).setFillColor(0);
         scrollTrack.setFillMode((byte)4);
         (scrollThumb = getFillRect(slot, 2)).setFillColor(15466635);
         scrollThumb.setFillMode((byte)4);
         getLabel(slot, 1).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());

         for(int index = 4; index < 8; ++index) {
            getFillRect(slot, index).setFillColor(10066329);
         }

         // In topic mode 4 label 0's scroll offset goes back to 0.
         if(Config.topicMode == 4) {
            getLabel(slot, 0).scrollOffset = 0;
         }

         return;
      case 20:
         getFillRect(slot, 0).setFillColor(15466635);
         getFillRect(slot, 2).setFillColor(15466635);
         getFillRect(slot, 3).setFillColor(10066329);
         getFillRect(slot, 4).setFillColor(10066329);
         getFillRect(slot, 1).setFillColor(0);
         // Every position gets the fill rect colours above. Only positions 4, 6 and 8 suspend the
         // item and set text, and other positions leave it animating.
         switch(position) {
         case 4:
            // Positions 4, 6 and 8 freeze the animation on this frame and choose text
            // Config.pageTextId plus 0, 1 or 2.
            setSuspended(slot, true);
            getLabel(slot, 0).setResourceId(Config.pageTextId);
            break;
         case 6:
            setSuspended(slot, true);
            // Positions 6 and 8 also bind scroll arrows and scroll bars, built from fill rects 5,
            // 6 and 7.
            bindScrollArrows(getLabel(slot, 0), slot);
            (scrollBack = getFillRect(slot, 7)).setFillColor(0);
            (scrollTrack = getFillRect(slot, 5)).setFillColor(0);
            scrollTrack.setFillMode((byte)4);
            (scrollThumb = getFillRect(slot, 6)).setFillColor(15466635);
            scrollThumb.setFillMode((byte)4);
            getLabel(slot, 0).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());
            getLabel(slot, 0).setResourceId(Config.pageTextId + 1);
            return;
         case 8:
            setSuspended(slot, true);
            bindScrollArrows(getLabel(slot, 0), slot);
            (scrollBack = getFillRect(slot, 7)).setFillColor(0);
            (scrollTrack = getFillRect(slot, 5)).setFillColor(0);
            scrollTrack.setFillMode((byte)4);
            (scrollThumb = getFillRect(slot, 6)).setFillColor(15466635);
            scrollThumb.setFillMode((byte)4);
            getLabel(slot, 0).setScrollBars(scrollThumb, scrollTrack, scrollBack, scrollTrack.bounds.y, scrollTrack.bounds.getBottom());
            getLabel(slot, 0).setResourceId(Config.pageTextId + 2);
            return;
         default:
            break;
         }

         return;
      case 21:
         return;
      case 50:
         return;
      case 78:
         getFillRect(slot, 3).setFillColor(0);
         getFillRect(slot, 2).setFillColor(15920616);
         return;
      case 79:
         getFillRect(slot, 1).setFillColor(0);
         getFillRect(slot, 0).setFillColor(15920616);
         return;
      case 80:
         getFillRect(slot, 27).setFillColor(0);
         getFillRect(slot, 25).setFillColor(15920616);
         getFillRect(slot, 26).setFillColor(15920616);

         // Fill rects 0 through 24 take colorCodes in order.
         for(int index = 0; index < 25; ++index) {
            getFillRect(slot, index).setFillColor(GameTables.colorCodes[index]);
         }
      }

   }

   /**
    * Returns the lowest slot below count holding type, or -10 (not -1) when there is none. Callers
    * test either >= 0 or != -10.
    */
   static int indexOfType(byte type) {
      for(int slot = 0; slot < count; ++slot) {
         if(types[slot] == type) {
            return slot;
         }
      }

      return -10;
   }

   /**
    * A negative slot yields 0, so a type that is not found has no offset.
    */
   static int getOffsetX(int slot) {
      return slot < 0?0:offsetsX[slot];
   }

   private static int getOffsetY(int slot) {
      return slot < 0?0:offsetsY[slot];
   }

   // 16-bit little-endian value from the frame header
   private static short getFrameDuration(int slot, int position) {
      // Reads the two header bytes of this frame, with byte 1 as the high part. Example: bytes
      // 0x2C and 0x01 give 300. Values from 32768 up turn negative under the short cast and are
      // treated like zero.
      byte type = types[slot];
      return (short)((ImageLoader.frameInfo[type][position][1] & 255) << 8 | ImageLoader.frameInfo[type][position][0] & 255);
   }

   /**
    * Returns the type's current frame. The type must be on screen, because -10 as an index throws
    * ArrayIndexOutOfBoundsException.
    */
   public static short getPosition(byte type) {
      int slot = indexOfType(type);
      return positions[slot];
   }

   /**
    * For each slot that is not suspended, once its timer's event 12 for the type is queued, the
    * timer is cancelled and the frame moves one step. Running past either end jumps to the loop
    * target, or, with -10, suspends the item, marks it finished, refreshes the lock and posts
    * event 16. Otherwise the slot is rescheduled, laid out again and event 13 is posted.
    */
   public static void updateItems() {
      for(int slot = 0; slot < count; ++slot) {
         if((suspendedMask & 1 << slot) == 0) {
            byte type = types[slot];
            if(timerIds[slot] >= 0 && EventQueue.isQueued(12, type)) {
               Ticker.cancelTask(timerIds[slot]);
               timerIds[slot] = -10;
               // Example: with 5 frames, going forward from frame 4 gives next 5, which is at or
               // past the count and so counts as the end. Going backward from frame 0 gives -1,
               // which also counts as the end.
               short next = (reversedMask & 1 << slot) == 0?(short)(positions[slot] + 1):(short)(positions[slot] - 1);
               boolean finished = false;
               if(next >= frameCounts[slot] || next < 0) {
                  if(loopPositions[slot] == -10) {
                     finished = true;
                     byte finishedType;
                     // The lookup finds the lowest slot holding this type. setSuspended posts
                     // event 14 for it before event 16 announces the finish.
                     int finishedSlot = indexOfType(finishedType = types[slot]);
                     setSuspended(finishedSlot, true);
                     finishedMask |= 1 << finishedSlot;
                     refreshInputLock();
                     EventQueue.postEventWithArg(16, finishedType);
                  } else {
                     next = loopPositions[slot];
                     positions[slot] = next;
                  }
               } else {
                  positions[slot] = next;
               }

               if(!finished) {
                  // A locking item changing frame locks the keys.
                  if((lockingMask & 1 << slot) != 0) {
                     ScreenManager.setModal(true);
                  }

                  short duration;
                  // The new frame's own duration decides the next step. Zero stops the animation
                  // on this frame and clears the ticking bit.
                  if((duration = getFrameDuration(slot, positions[slot])) > 0) {
                     timerIds[slot] = Ticker.scheduleEventWithArg(duration, 12, type, false);
                     Ticker.startTask(timerIds[slot]);
                     tickingMask |= 1 << slot;
                  } else {
                     timerIds[slot] = -10;
                     tickingMask &= -1 ^ 1 << slot;
                  }

                  layoutItem(slot, positions[slot]);
                  EventQueue.postEventWithArg(13, type);
                  int newSlot;
                  // When indexOfType finds the type at a lower slot, the loop index moves back to
                  // that slot and continues from the one after it.
                  if((newSlot = indexOfType(type)) < slot) {
                     slot = newSlot;
                  }
               }
            }
         }
      }

   }

   /**
    * Releases drawable sprites, empties every sprite row, frees all 15 types, cancels timers, and
    * zeroes count, most masks and the offsets. It does nothing when count is already 0, and it
    * leaves reversedMask, order and focusIndex as they are.
    */
   public static void clearAll() {
      if(count > 0) {
         for(int slot = 0; slot < count; ++slot) {
            for(int element = 0; element < ScreenManager.spriteCounts[slot]; ++element) {
               if(ScreenManager.sprites[slot][element] != null) {
                  if(ScreenManager.sprites[slot][element].drawable) {
                     ScreenManager.sprites[slot][element].release();
                  }

                  ScreenManager.sprites[slot][element] = null;
               }
            }

            ScreenManager.spriteCounts[slot] = 0;
         }

         for(int slot = 0; slot < count; ++slot) {
            ScreenManager.clearLayerUsage(slot);
         }

         // The timer loop below still depends on count, so count is zeroed only after the timers
         // are cancelled.
         for(int slot = 0; slot < 15; ++slot) {
            types[slot] = -10;
         }

         for(int slot = 0; slot < count; ++slot) {
            if(timerIds[slot] >= 0) {
               Ticker.cancelTask(timerIds[slot]);
               timerIds[slot] = -10;
            }
         }

         count = 0;
         hiddenMask = 0;
         lockingMask = 0;
         suspendedMask = 0;
         finishedMask = 0;
         activeMask = 0;
         tickingMask = 0;

         for(int slot = 0; slot < offsetsX.length; ++slot) {
            offsetsX[slot] = 0;
            offsetsY[slot] = 0;
         }

         ScreenManager.setLabelsVisible(true);
      }
   }

   /**
    * With one item or none this is clearAll. Otherwise it frees slot count-1: its type, order
    * entry, offset, timer and every mask bit except the reversed bit. It then empties its layers,
    * lowers count and recomputes the key lock.
    */
   public static void removeLast(int reserved) {
      if(1 >= count) {
         clearAll();
      } else {
         // The loop starts at count-1 and stops below count, so it runs only for the top slot.
         for(int slot = count - 1; slot < count; ++slot) {
            types[slot] = -10;
            removeOrder(slot);
            offsetsX[slot] = 0;
            offsetsY[slot] = 0;
            if(timerIds[slot] >= 0) {
               Ticker.cancelTask(timerIds[slot]);
               timerIds[slot] = -10;
            }

            activeMask &= -1 ^ 1 << slot;
            finishedMask &= -1 ^ 1 << slot;
            suspendedMask &= -1 ^ 1 << slot;
            hiddenMask &= -1 ^ 1 << slot;
            lockingMask &= -1 ^ 1 << slot;
            tickingMask &= -1 ^ 1 << slot;
            ScreenManager.clearLayerUsage(slot);
            ScreenManager.clearLayer(0, slot);
         }

         --count;
         refreshInputLock();
      }
   }

   /**
    * Removes the item of type and closes the gap, so every later slot moves down by one along with
    * its sprites, layers and mask bits.
    */
   public static void removeItem(byte type) {
      int slot;
      if((slot = indexOfType(type)) != 15 && slot != -10) {
         if(timerIds[slot] >= 0) {
            Ticker.cancelTask(timerIds[slot]);
            timerIds[slot] = -10;
            tickingMask &= -1 ^ 1 << slot;
         }

         // The focus moves back one when the removed item sat at or before the focus position.
         // Example: focus 2 with the item removed from position 1 gives focus 1.
         if(findOrder(slot) <= focusIndex) {
            --focusIndex;
         }

         removeOrder(slot);

         int index;
         // Slot numbers above the removed one drop by one to match the compaction below. Example:
         // [2,0,1] without slot 0 becomes [2,1,-1] and then [1,0,-1].
         for(index = 0; index < count - 1; ++index) {
            if(order[index] >= slot) {
               --order[index];
            }
         }

         ScreenManager.clearLayerUsage(slot);
         ScreenManager.clearLayer(0, slot);
         if(slot < count - 1) {
            // Each later row moves down one, including the ScreenManager sprite and layer rows.
            // Each moved sprite's layerId drops by one to match its new row.
            for(index = slot; index < count - 1; ++index) {
               types[index] = types[index + 1];
               timerIds[index] = timerIds[index + 1];
               ScreenManager.sprites[index] = ScreenManager.sprites[index + 1];
               ScreenManager.spriteCounts[index] = ScreenManager.spriteCounts[index + 1];

               for(int element = 0; element < ScreenManager.spriteCounts[index]; ++element) {
                  --ScreenManager.sprites[index][element].layerId;
               }

               frameCounts[index] = frameCounts[index + 1];
               positions[index] = positions[index + 1];
               loopPositions[index] = loopPositions[index + 1];
               offsetsX[index] = offsetsX[index + 1];
               offsetsY[index] = offsetsY[index + 1];
               ScreenManager.layerUsage[index] = ScreenManager.layerUsage[index + 1];

               for(int element = 0; element < ScreenManager.layerUsage[index]; ++element) {
                  ScreenManager.spriteLayers[index][element] = ScreenManager.spriteLayers[index + 1][element];
               }
            }
         } else {
            offsetsX[slot] = 0;
            offsetsY[slot] = 0;
         }

         // drop the removed slot's bit and shift the higher bits down
         activeMask = (short)((activeMask & ~((1 << slot + 1) - 1)) >> 1 | activeMask & (1 << slot) - 1);
         // Example for slot 1 and mask 0b1011: the bits above give 0b1000 >> 1 = 0b100, the bit
         // below is 0b1, and the result is 0b101. The short cast keeps 16 bits, enough for 15
         // slots.
         tickingMask = (short)((tickingMask & ~((1 << slot + 1) - 1)) >> 1 | tickingMask & (1 << slot) - 1);
         finishedMask = (short)((finishedMask & ~((1 << slot + 1) - 1)) >> 1 | finishedMask & (1 << slot) - 1);
         reversedMask = (short)((reversedMask & ~((1 << slot + 1) - 1)) >> 1 | reversedMask & (1 << slot) - 1);
         suspendedMask = (short)((suspendedMask & ~((1 << slot + 1) - 1)) >> 1 | suspendedMask & (1 << slot) - 1);
         lockingMask = (short)((lockingMask & ~((1 << slot + 1) - 1)) >> 1 | lockingMask & (1 << slot) - 1);
         hiddenMask = (short)((hiddenMask & ~((1 << slot + 1) - 1)) >> 1 | hiddenMask & (1 << slot) - 1);
         // After the shift the old top row is a duplicate. It is freed and given a new empty array
         // of 127 sprites.
         --count;
         types[count] = -10;
         timerIds[count] = -10;
         ScreenManager.spriteCounts[count] = 0;
         ScreenManager.sprites[count] = null;
         ScreenManager.sprites[count] = new Widget[127];
         refreshInputLock();
      }
   }

   /**
    * The keys are locked while any locking item is not suspended. The setter is called only when
    * that need changes.
    */
   public static void refreshInputLock() {
      boolean lock = false;

      for(int slot = 0; slot < count; ++slot) {
         if((lockingMask & 1 << slot) != 0 && (suspendedMask & 1 << slot) == 0) {
            lock = true;
            break;
         }
      }

      // The setter is called only when the need to lock differs from ScreenManager.modal.
      if(ScreenManager.modal != lock) {
         ScreenManager.setModal(lock);
      }

   }

   /**
    * Moves every sprite of the slot by the difference from the stored offset, so repeated calls do
    * not add up. Example: old (2,0) and new (5,-1) give moveBy(3,-1). Equal offsets do nothing.
    */
   public static void setOffset(byte type, int x, int y) {
      int slot;
      if((slot = indexOfType(type)) >= 0) {
         if(offsetsX[slot] != x || offsetsY[slot] != y) {
            for(int element = 0; element < ScreenManager.spriteCounts[slot]; ++element) {
               ScreenManager.sprites[slot][element].moveBy(x - offsetsX[slot], y - offsetsY[slot]);
            }

            offsetsX[slot] = (short)x;
            offsetsY[slot] = (short)y;
         }
      }
   }

   /**
    * Jumps to the frame and rebuilds the layout without touching the timer, so a running timer
    * keeps the duration of the frame it was started for.
    */
   public static void setItemPosition(byte type, int position) {
      int slot;
      if((slot = indexOfType(type)) >= 0) {
         positions[slot] = (short)position;
         layoutItem(slot, position);
      }
   }

   public static boolean containsType(int type) {
      for(int slot = 0; slot < count; ++slot) {
         if(types[slot] == type) {
            return true;
         }
      }

      return false;
   }

   /**
    * Searches only the effects recorded by the latest layoutItem, so slot must be the slot laid
    * out most recently. Returns null when no effect has frame id.
    */
   public static EffectItem findEffectByFrame(int slot, int id) {
      for(int number = 0; number < effectIndices[0]; ++number) {
         EffectItem effect;
         if((effect = getEffect(slot, number)).getFrame() == id) {
            return effect;
         }
      }

      return null;
   }

   /**
    * Attaches the two effects with these frame ids as the label's up and down arrows, either of
    * which is null when the layout lacks it, then lets the label update its scroll state.
    */
   private static void bindScrollArrows(TextItem label, int slot) {
      EffectItem prevArrow = findEffectByFrame(slot, 196628);
      EffectItem nextArrow = findEffectByFrame(slot, 262164);
      label.upArrowButton = prevArrow;
      label.downArrowButton = nextArrow;
      label.updateScrollState();
   }
}
