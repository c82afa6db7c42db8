/*
 * Holds a widget's bounds, visibility, dirty flag and place in ScreenManager's layers, and reports
 * changed areas to ScreenManager.setClip so the next frame draws them again. Moves and resizes
 * report the area both before and after the change, and setSlot reports it when the widget is
 * placed. Subclasses supply paint and release. ScreenManager calls render or renderClipped, which
 * set the Graphics clip from bounds and clipBounds before paint. addHandler and removeHandler keep
 * the widget in EventQueue's per-event handler arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base of everything ScreenManager draws. layerId is the ItemSlots slot whose sprite layer holds
 * the widget and index its place in that layer, layer gives its draw depth within that layer, and
 * type is the tag used by the ScreenManager lookups.
 */
public abstract class Widget
{
    public Rect bounds;
    boolean visible;
    boolean dirty;
    /**
     * Draw depth inside the slot; renderFrame draws higher values first.
     */
    byte layer = 0;
    byte index;
    byte layerId;
    byte type;
    /**
     * clipBounds takes effect only while hasClipBounds is true; setClipBounds keeps the two in
     * step.
     */
    boolean hasClipBounds;
    Rect clipBounds;
    public boolean drawable;

    public Widget(Rect rect)
    {
        if (rect != null)
        {
            bounds = new Rect(rect);
        }
        else
        {
            bounds = null;
        }
        visible = true;
        dirty = true;
        drawable = true;
    }

    public abstract void handleEvent(int event, int param);

    public final void moveBy(int dx, int dy)
    {
        // Reporting both before and after the shift adds the old and the new area to the clip, so
        // the old position is painted over.
        repaintArea();
        bounds.shift(dx, dy);
        dirty = true;
        repaintArea();
    }

    public final void setPosition(int x, int y)
    {
        repaintArea();
        bounds.setPosition(x, y);
        dirty = true;
        repaintArea();
    }

    public final void setSize(int width, int height)
    {
        repaintArea();
        bounds.setSize(width, height);
        dirty = true;
        repaintArea();
    }

    public void setVisible(boolean show)
    {
        // The area is reported while the widget still has its old visibility, and a call that
        // changes nothing reports nothing.
        if (show)
        {
            if (!visible)
            {
                repaintArea();
                visible = true;
            }
        }
        else if (visible)
        {
            repaintArea();
            visible = false;
        }
    }

    public final void setClipBounds(Rect clip)
    {
        clipBounds = clip;
        hasClipBounds = (clip != null);
        repaintArea();
    }

    public final void repaintArea()
    {
        Rect area = new Rect(bounds);

        // If clipBounds is set, intersect with it.
        if (hasClipBounds)
        {
            if (!area.intersectWith(clipBounds))
            {
                return;
            }
        }

        // Do nothing when off screen.
        if (!area.isVisibleOnScreen())
        {
            return;
        }

        // dirty is set only when some part is on screen, so a widget that is fully clipped or off
        // screen keeps its flag as it was.
        dirty = true;
        ScreenManager.setClip(area);
    }

    public final void repaintRegion(Rect src)
    {
        Rect area;
        // Unlike repaintArea, this method leaves dirty alone and adds only the part of src over
        // the widget, cut to clipBounds.
        if (!(area = new Rect(src)).intersectWith(bounds))
        {
            return;
        }

        // If clipBounds is set, intersect with it.
        if (hasClipBounds)
        {
            if (!area.intersectWith(clipBounds))
            {
                return;
            }
        }

        ScreenManager.setClip(area);
    }

    public final void setSlot(int place, int slot)
    {
        index = (byte) place;
        layerId = (byte) slot;
        repaintArea();
    }

    /**
     * Each handler slot holds at most 20 widgets, and adding a widget twice is ignored. The first
     * handler added to slot 28 schedules a paused event task whose id is kept in
     * GameLoop.deferTaskId.
     */
    public final void addHandler(int eventId)
    {
        // The full check comes first, and for an event with no array yet the count is expected to
        // be 0.
        if (EventQueue.handlerCounts[eventId] == 20)
        {
            return;
        }
        if (EventQueue.handlers[eventId] == null)
        {
            EventQueue.handlers[eventId] = new Widget[20];
            EventQueue.handlerCounts[eventId] = 0;
        }
        for (int i = 0; i < EventQueue.handlerCounts[eventId]; i++)
        {
            if (EventQueue.handlers[eventId][i] == this)
            {
                return;
            }
        }
        if (eventId == 28 && EventQueue.handlerCounts[28] == 0)
        {
            Ticker.startTask(GameLoop.deferTaskId = Ticker.scheduleEvent(80, 28, true));
        }
        EventQueue.handlers[eventId][EventQueue.handlerCounts[eventId]] = this;
        EventQueue.handlerCounts[eventId]++;
    }

    /**
     * Later handlers move down one place. Removing the last handler of event 28 cancels its task.
     */
    public final void removeHandler(int eventId)
    {
        if (eventId == -1)
        {
            return;
        }
        int found = -1;
        // Example: with handlers A, B and C and count 3, removing B copies C into place 1 and the
        // following entry into place 2, leaving A and C with count 2. For a widget not in the
        // list, nothing changes except the event-28 check.
        for (int i = 0; i < EventQueue.handlerCounts[eventId]; i++)
        {
            if (found == -1)
            {
                if (EventQueue.handlers[eventId][i] == this)
                {
                    found = i;
                    if (i < EventQueue.handlers[eventId].length - 1)
                    {
                        EventQueue.handlers[eventId][i] = EventQueue.handlers[eventId][i + 1];
                    }
                    else
                    {
                        EventQueue.handlers[eventId][i] = null;
                    }
                }
            }
            else if (i < EventQueue.handlers[eventId].length - 1)
            {
                EventQueue.handlers[eventId][i] = EventQueue.handlers[eventId][i + 1];
            }
            else
            {
                EventQueue.handlers[eventId][i] = null;
            }
        }
        if (found != -1)
        {
            EventQueue.handlerCounts[eventId]--;
        }
        // This runs whenever event 28 is left with no handlers, even if this widget was not one of
        // them.
        if (eventId == 28 && EventQueue.handlerCounts[28] == 0)
        {
            Ticker.cancelTask(GameLoop.deferTaskId);
            GameLoop.deferTaskId = -1;
        }
    }

    public abstract void paint(Graphics g);

    public final void render(Graphics g)
    {
        if (!visible)
        {
            return;
        }

        bounds.applyClip(g);
        if (hasClipBounds)
        {
            if (!clipBounds.intersectClip(g))
            {
                return;
            }
        }

        // The clip is widened by one pixel to the right and bottom before paint, which
        // renderClipped does not do.
        g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth() + 1, g.getClipHeight() + 1);

        paint(g);
    }

    public final void renderClipped(Graphics g, Rect src)
    {
        if (!visible)
        {
            return;
        }

        // With no src, the whole bounds become the clip; otherwise src is first cut to bounds, and
        // nothing is drawn if they do not meet.
        if (src == null)
        {
            bounds.applyClip(g);
        }
        else
        {
            if (!src.intersectWith(bounds))
            {
                return;
            }
            src.applyClip(g);
        }

        if (hasClipBounds)
        {
            if (!clipBounds.intersectClip(g))
            {
                return;
            }
        }

        paint(g);
    }

    public abstract void release();
}
