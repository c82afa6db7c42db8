/*
 * Runs the single game canvas, which owns 15 sprite layers, each a fixed widget array with a count
 * and an index list in spriteLayers. Widgets report changed areas through setClip, which merges
 * them into clipArea and sets needsRedraw. renderFrame then draws, for each shown slot, the dirty
 * sprites and those meeting clipArea. After that it empties clipArea and redraws the soft-key
 * label bar. Key presses and releases go to EventQueue, and handleSoftKeys turns queued presses
 * into the events set by setSoftKeyLabels, which pushState and popState can save and restore.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Singleton canvas holding 15 sprite layers, one per ItemSlots slot, of up to 127 widgets each. A
 * frame is drawn only when needsRedraw is set, and then only dirty sprites and sprites touching
 * clipArea are drawn.
 */
public final class ScreenManager extends GameCanvas
{
    /**
     * sprites[slot][i] is the widget whose index is i; clearLayer and removeSprite null the
     * entries at and above spriteCounts[slot].
     */
    static Widget[][] sprites;
    /**
     * Per-slot list of sprite indexes, of which layerUsage entries are in use; removeSprite
     * deletes the removed index from it and clearLayerUsage empties it.
     */
    static byte[][] spriteLayers;
    static int[] layerUsage;
    static int[] spriteCounts;
    /**
     * Set when a running canvas is hidden, and turned into the hidden duration in showNotify.
     */
    private static long hiddenAt;
    static boolean paused = true;
    /**
     * Set by setClip and the label setters; renderFrame draws nothing while it is false.
     */
    public static boolean needsRedraw = false;
    private static boolean firstShow = true;
    private static Rect clipArea = new Rect(0, 0, 0, 0);
    private static int leftLabelId;
    private static int rightLabelId;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int[][] stateStack;
    private static int stackDepth;
    private static boolean labelsVisible = true;
    public static boolean showLabels = true;
    public static int labelY = 149;
    static boolean modal = false;
    public static boolean canRender = true;
    private static ScreenManager instance;

    public static void setClip(Rect rect)
    {
        // An empty clipArea takes rect as it is, and otherwise rect is merged into it. Either way
        // it is then also expanded with the 128x160 screen Rect.
        if (clipArea.width == 0 || clipArea.height == 0)
        {
            clipArea.x = rect.x;
            clipArea.y = rect.y;
            clipArea.width = rect.width;
            clipArea.height = rect.height;
        }
        else
        {
            clipArea.expandToInclude(rect);
        }
        clipArea.expandToInclude(new Rect(0, 0, 128, 160));
        needsRedraw = true;
    }

    public static ScreenManager getInstance()
    {
        if (instance == null)
        {
            instance = new ScreenManager();
        }
        return instance;
    }

    private ScreenManager()
    {
        super(false);
        Ticker.resetTasks();
        RandomSource.seed = System.currentTimeMillis();
        RandomSource.mask = 281474976710655L;
        sprites = new Widget[15][];
        spriteCounts = new int[15];
        spriteLayers = new byte[15][];
        layerUsage = new int[15];
        for (int i = 0; i < 15; i++)
        {
            // The fixed 127 entries per layer fit the byte-typed Widget.index. insertSprite drops
            // sprites past this limit without notice.
            sprites[i] = new Widget[127];
            spriteLayers[i] = new byte[127];
            layerUsage[i] = 0;
        }
        for (int i = 0; i < 15; i++)
        {
            spriteCounts[i] = 0;
        }
        // Starts with no labels and no soft-key events; the needsRedraw set by that call is
        // cleared again on the next line.
        setSoftKeyLabels(-1, -1, -1, -1);
        needsRedraw = false;
        System.currentTimeMillis();
        System.getProperty("microedition.platform");
    }

    public static void clearLayer(int startIdx, int slot)
    {
        // Sprites from startIdx up are repainted so their area is drawn again next frame, released
        // if drawable, and nulled; startIdx 0 empties the slot. Their spriteLayers entries are
        // left as they are.
        for (int i = startIdx; i < spriteCounts[slot]; i++)
        {
            if (sprites[slot][i] != null)
            {
                sprites[slot][i].repaintArea();
                if (sprites[slot][i].drawable)
                {
                    sprites[slot][i].release();
                }
                sprites[slot][i] = null;
            }
        }
        spriteCounts[slot] = startIdx;
    }

    public static Widget findListView(int slot)
    {
        return findSprite(slot, 7, 0);
    }

    /**
     * Returns the index-th sprite of the given type, counting from 0 in index order. For example,
     * index 2 gives the third match. A negative slot gives null. Every entry below spriteCounts
     * must be non-null.
     */
    public static Widget findSprite(int slot, int type, int index)
    {
        Widget found = null;
        if (slot < 0)
        {
            return null;
        }
        for (int i = 0; i < spriteCounts[slot]; i++)
        {
            if (sprites[slot][i].type == type && --index < 0)
            {
                found = sprites[slot][i];
                break;
            }
        }
        return found;
    }

    public static TextItem findTextItem(int slot, int index)
    {
        return (TextItem) findSprite(slot, TextItem.TYPE_TEXT, index);
    }

    public static FillRect findFillRect(int slot, int index)
    {
        return (FillRect) findSprite(slot, 4, index);
    }

    public static EffectItem findEffectItem(int slot, int index)
    {
        return (EffectItem) findSprite(slot, 3, index);
    }

    /**
     * Matches on the frame computed by getFrame, and the first match in index order wins.
     */
    public static EffectItem findEffectByFrame(int slot, int frame)
    {
        EffectItem found = null;
        if (slot < 0)
        {
            return null;
        }
        for (int i = 0; i < spriteCounts[slot]; i++)
        {
            EffectItem tile;
            if (sprites[slot][i].type == 3 && (tile = (EffectItem) sprites[slot][i]).getFrame() == frame)
            {
                found = tile;
                break;
            }
        }
        return found;
    }

    public static void addSprite(int slot, Widget sprite)
    {
        // Appends with adjustLayer false, so the depths of existing sprites stay as they are.
        insertSprite(slot, sprite, false);
    }

    /**
     * The sprite is appended after the last used entry and keeps its own draw depth. If the layer
     * is full, the call does nothing.
     */
    public static void insertSprite(int slot, Widget sprite, boolean adjustLayer)
    {
        if (sprite == null)
        {
            return;
        }
        if (spriteCounts[slot] >= sprites[slot].length)
        {
            return;
        }
        // setSlot gives the widget its index and slot and adds its area to the clip.
        sprites[slot][spriteCounts[slot]] = sprite;
        sprite.setSlot(spriteCounts[slot], slot);
        // Example: with existing depths 0, 1 and 2, a new sprite at depth 1 moves the old ones to
        // 0, 2 and 3, so the new sprite alone holds depth 1.
        if (adjustLayer)
        {
            for (int i = 0; i < spriteCounts[slot]; i++)
            {
                if (sprites[slot][i].layer >= sprite.layer)
                {
                    sprites[slot][i].layer++;
                }
            }
        }
        spriteCounts[slot]++;
    }

    public static void removeSprite(Widget sprite)
    {
        if (sprite == null)
        {
            return;
        }
        // The sprite must sit at its recorded slot and index, because removal uses these fields
        // instead of searching.
        byte layer = sprite.layer;
        byte slot = sprite.layerId;
        byte idx = sprite.index;
        int count = spriteCounts[slot];
        Widget[] spriteArray = sprites[slot];
        // Later sprites move down one place with their index decremented, and depths above the
        // removed one drop by one. This keeps indices and depths contiguous.
        for (int i = 0; i < count; i++)
        {
            if (spriteArray[i].layer > layer)
            {
                spriteArray[i].layer--;
            }
            if (i > idx)
            {
                spriteArray[i - 1] = spriteArray[i];
                spriteArray[i - 1].index--;
            }
        }
        // Example: with count 4, removing index 1 moves entries 2 and 3 to places 1 and 2, nulls
        // entry 3 and leaves count 3.
        spriteArray[count - 1] = null;
        boolean removedFromLayerList = false;
        int j = 0;
        // Only the first spriteLayers entry equal to the removed index is deleted, by shifting the
        // rest left, and layerUsage drops only if such an entry was found.
        while (j < layerUsage[slot])
        {
            if (spriteLayers[slot][j] != idx)
            {
                j++;
                continue;
            }
            for (int k = j; k < layerUsage[slot] - 1; k++)
            {
                spriteLayers[slot][k] = spriteLayers[slot][k + 1];
            }
            removedFromLayerList = true;
            break;
        }
        if (removedFromLayerList)
        {
            layerUsage[slot]--;
        }
        spriteCounts[slot]--;
    }

    /**
     * The new sprite takes the old one's index, so the count is unchanged. The old sprite is
     * repainted and released if drawable. With copyLayer false, the new sprite keeps its own
     * depth.
     */
    public static void replaceSprite(Widget oldSprite, Widget newSprite, boolean copyLayer)
    {
        byte oldSlot = oldSprite.layerId;
        byte oldIdx = oldSprite.index;
        if (sprites[oldSlot][oldIdx] != null)
        {
            sprites[oldSlot][oldIdx].repaintArea();
            if (sprites[oldSlot][oldIdx].drawable)
            {
                sprites[oldSlot][oldIdx].release();
            }
        }
        // The depths of other sprites are not touched.
        sprites[oldSlot][oldIdx] = newSprite;
        if (copyLayer)
        {
            newSprite.layer = oldSprite.layer;
        }
        newSprite.setSlot(oldIdx, oldSlot);
    }

    public static void clearLayerUsage(int slot)
    {
        layerUsage[slot] = 0;
    }

    public static void resetState()
    {
        ItemSlots.clearAll();
        EventQueue.clearHandlers();
        needsRedraw = true;
        modal = false;
    }

    public static void setSoftKeyLabels(int leftLabel, int leftKey, int rightLabel, int rightKey)
    {
        leftLabelId = leftLabel;
        leftSoftKey = leftKey;
        rightLabelId = rightLabel;
        rightSoftKey = rightKey;
        needsRedraw = true;
    }

    public static void setSoftKeyIds(int leftId, int rightId)
    {
        // A negative id hides that label and gives key event -1, which handleSoftKeys treats as
        // none; otherwise the left key posts 17 and the right key 18.
        setSoftKeyLabels(leftId, (leftId >= 0) ? 17 : -1, rightId, (rightId >= 0) ? 18 : -1);
    }

    public static void setModal(boolean isModal)
    {
        // Only a real change of mode shows or hides the labels, so repeated calls force no redraw.
        if (modal == isModal)
        {
            return;
        }
        modal = isModal;
        setLabelsVisible(!modal);
    }

    public static void setLabelsVisible(boolean visible)
    {
        labelsVisible = visible;
        needsRedraw = true;
    }

    public static void handleSoftKeys()
    {
        // Kind 0 entries are the presses added by keyPressed. Codes -6 and -5 both trigger the
        // left event and -7 triggers the right one.
        if ((EventQueue.isQueued(0, -6) || EventQueue.isQueued(0, -5)) && leftSoftKey != -1)
        {
            EventQueue.postEvent(leftSoftKey);
        }
        if (EventQueue.isQueued(0, -7) && rightSoftKey != -1)
        {
            EventQueue.postEvent(rightSoftKey);
        }
    }

    public static void pushState()
    {
        if (stateStack == null)
        {
            stateStack = new int[3][];
            stackDepth = 0;
        }
        // At most three label sets are saved, and further pushes are dropped.
        if (stackDepth >= 3)
        {
            return;
        }
        stateStack[stackDepth] = new int[4];
        stateStack[stackDepth][0] = leftLabelId;
        stateStack[stackDepth][1] = leftSoftKey;
        stateStack[stackDepth][2] = rightLabelId;
        stateStack[stackDepth][3] = rightSoftKey;
        stackDepth++;
    }

    public static void popState()
    {
        // Popping with nothing saved leaves the labels unchanged.
        if (stateStack == null || stackDepth - 1 < 0)
        {
            return;
        }
        stackDepth--;
        leftLabelId = stateStack[stackDepth][0];
        leftSoftKey = stateStack[stackDepth][1];
        rightLabelId = stateStack[stackDepth][2];
        rightSoftKey = stateStack[stackDepth][3];
        stateStack[stackDepth] = null;
        needsRedraw = true;
    }

    protected final void renderFrame(Graphics g)
    {
        Graphics gc = getGraphics();
        if (!needsRedraw)
        {
            canRender = true;
            return;
        }
        needsRedraw = false;
        // canRender stays false while drawing is under way, and is true again at the end or when
        // nothing was pending.
        canRender = false;
        int[] slots = ItemSlots.order;
        // Slots are visited from the end of ItemSlots.order back to the start, so the first slot
        // in the order is drawn last and lies on top.
        for (int i = ItemSlots.count - 1; i >= 0; i--)
        {
            int slot;
            if (!ItemSlots.isShown(slot = slots[i]))
            {
                continue;
            }
            // Depths run from spriteCounts-1 down to 0, so deeper sprites are drawn first. For
            // each depth only the first sprite found with that depth is drawn, because of the
            // break below.
            for (int depth = spriteCounts[slot] - 1; depth >= 0; depth--)
            {
                for (int j = 0; j < spriteCounts[slot]; j++)
                {
                    if (sprites[slot][j] == null || sprites[slot][j].layer != depth)
                    {
                        continue;
                    }
                    // Dirty sprites are drawn in full; type-4 sprites go through renderClipped
                    // with no source Rect and have dirty cleared here.
                    if (sprites[slot][j].dirty)
                    {
                        if (sprites[slot][j].type != 4)
                        {
                            sprites[slot][j].render(gc);
                        }
                        else
                        {
                            sprites[slot][j].renderClipped(gc, null);
                            sprites[slot][j].dirty = false;
                        }
                    }
                    else if (clipArea.intersects(sprites[slot][j].bounds))
                    {
                        // Clean sprites are drawn only when they meet clipArea, and a type-4
                        // sprite is drawn only where clipArea covers its bounds.
                        if (sprites[slot][j].type != 4)
                        {
                            sprites[slot][j].render(gc);
                        }
                        else
                        {
                            sprites[slot][j].renderClipped(gc, clipArea.copy());
                        }
                    }
                    break;
                }
            }
        }
        // clipArea is emptied, so the next setClip starts a fresh area.
        clipArea.setBounds(0, 0, 0, 0);
        // The label bar is an 11-pixel strip at labelY across the 128-pixel width. During a
        // transition it shows string 40 centred, and otherwise it shows the two soft-key labels.
        gc.setClip(0, labelY, 128, 11);
        gc.setColor(0);
        if (Config.transitionRunning)
        {
            gc.fillRect(0, labelY, 128, 11);
            byte[] text = ByteCodec.toUpperAscii(GameLogic.loadStringResource(40));
            // The shift applies after the subtraction: a text 40 pixels wide starts at (128 - 40)
            // >> 1 = 44.
            FontRenderer.drawText(text, 128 - FontRenderer.measureText(text, 5) >> 1, labelY, gc, 5);
        }
        else if (showLabels)
        {
            gc.fillRect(0, labelY, 128, 11);
            if (labelsVisible && !Config.timedMessage)
            {
                if (leftLabelId >= 0)
                {
                    byte[] text = ByteCodec.toUpperAscii(GameLogic.loadStringResource(leftLabelId));
                    FontRenderer.drawText(text, 4, labelY, gc, 5);
                }
                if (rightLabelId >= 0)
                {
                    byte[] text = ByteCodec.toUpperAscii(GameLogic.loadStringResource(rightLabelId));
                    // The right label ends at x 124, matching the 4-pixel margin of the left
                    // label; a 30-pixel text starts at 94.
                    FontRenderer.drawText(text, 124 - FontRenderer.measureText(text, 5), labelY, gc, 5);
                }
            }
        }
        needsRedraw = false;
        // In game loop state 23, unless ItemSlots.containsType(8) is true, a line from
        // GameTables.introLines for the current level is drawn with the full screen as clip.
        if (CMIDlet.gameLoop.state == 23 && !ItemSlots.containsType(8))
        {
            gc.setColor(15466635);
            gc.setClip(0, 0, 128, 160);
            gc.drawLine(GameTables.introLines[Config.level][0], GameTables.introLines[Config.level][1],
                    GameTables.introLines[Config.level][2], GameTables.introLines[Config.level][3]);
        }
        canRender = true;
    }

    public static void resetClip()
    {
        setClip(new Rect(0, 0, 128, 160));
    }

    protected final synchronized void hideNotify()
    {
        // Only a hide while running takes effect. The decrement after SoundPlayer.pause undoes the
        // count that pause added, so SoundPlayer.update is not blocked by this call.
        if (paused)
        {
            return;
        }
        paused = true;
        SoundPlayer.pause();
        SoundPlayer.pauseDepth--;
        hiddenAt = System.currentTimeMillis();
    }

    protected final synchronized void showNotify()
    {
        // The first show only marks the canvas as running, without using hiddenAt or posting an
        // event.
        if (firstShow)
        {
            firstShow = false;
            paused = false;
            return;
        }
        if (!paused)
        {
            return;
        }
        // hiddenAt becomes the time spent hidden in milliseconds; for example, hidden at 10000 and
        // shown at 13500 gives 3500 for Ticker.pendingDelta.
        if (hiddenAt != 0L)
        {
            hiddenAt = System.currentTimeMillis() - hiddenAt;
        }
        if (hiddenAt > 0L)
        {
            Ticker.pendingDelta = hiddenAt;
        }
        hiddenAt = 0L;
        EventQueue.postDefault();
        paused = false;
    }

    protected final void keyPressed(int keyCode)
    {
        // Presses are queued as kind 0 and releases as kind 2, and key repeats are ignored.
        EventQueue.addPending(0, keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
    }

    protected final void keyReleased(int keyCode)
    {
        EventQueue.addPending(2, keyCode);
    }

    /**
     * Codes -1 to -8, 35 and 42 pass through unchanged. Digit keys 2, 4, 5, 6 and 8 (codes 50, 52,
     * 53, 54, 56) map to -1, -3, -5, -4 and -2, the other codes from 48 to 57 stay as they are,
     * and anything else gives -128.
     */
    public static int mapKeyCode(int keyCode)
    {
        switch (keyCode)
        {
        case -8:
            return -8;
        case -7:
            return -7;
        case -6:
            return -6;
        case -5:
            return -5;
        case -4:
            return -4;
        case -3:
            return -3;
        case -2:
            return -2;
        case -1:
            return -1;
        default:
            switch (keyCode)
            {
            case 35:
                return 35;
            case 42:
                return 42;
            default:
                switch (keyCode)
                {
                case 50:
                    return -1;
                case 52:
                    return -3;
                case 53:
                    return -5;
                case 54:
                    return -4;
                case 56:
                    return -2;
                default:
                    if (keyCode >= 48 && keyCode <= 57)
                    {
                        return keyCode;
                    }
                    return -128;
                }
            }
        }
    }
}
