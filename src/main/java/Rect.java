/*
 * A mutable integer rectangle (x, y, width, height) used for screen geometry. Most methods change
 * this rectangle in place: they move it, resize it, clip it to another rectangle or grow it to
 * cover one, while copy gives an independent instance. The clip methods pass the same four values
 * to a MIDP Graphics object.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Rectangle utility class. */
public final class Rect {

    /** X coordinate */
    int x;

    /** Y coordinate */
    int y;

    /** Width */
    int width;

    /** Height */
    int height;

    public Rect(int x, int y, int width, int height) {
        this.y = y;
        this.x = x;
        this.width = width;
        this.height = height;
    }

    /**
     * other must not be null.
     */
    public Rect(Rect other) {
        this.y = other.y;
        this.x = other.x;
        this.width = other.width;
        this.height = other.height;
    }

    public final Rect copy() {
        return new Rect(this);
    }

    /**
     * A zero offset leaves that coordinate unchanged.
     */
    public final void shift(int dx, int dy) {
        if (dx != 0) {
            this.x += dx;
        }
        if (dy != 0) {
            this.y += dy;
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void growBy(int dw, int dh) {
        this.width += dw;
        this.height += dh;
    }

    /**
     * A negative argument leaves that dimension as it was; growBy has no such check and can make a
     * dimension negative.
     */
    public final void setSize(int width, int height) {
        if (width >= 0) {
            this.width = width;
        }
        if (height >= 0) {
            this.height = height;
        }
    }

    public final int getRight() {
        return this.x + this.width;
    }

    public final int getBottom() {
        return this.y + this.height;
    }

    /**
     * Shrinks this rectangle to its overlap with other and returns false when the overlap is
     * empty. For (0,0,10,10) clipped by (5,5,10,10), the result is (5,5,5,5) and the method
     * returns true. A null argument returns false and leaves the rectangle unchanged.
     */
    public final boolean intersectWith(Rect other) {
        if (other == null) {
            return false;
        }
        if (this.y < other.y) {
            this.height -= other.y - this.y;
            this.y = other.y;
        }
        if (this.x < other.x) {
            this.width -= other.x - this.x;
            this.x = other.x;
        }
        if (this.y + this.height > other.y + other.height) {
            this.height = (other.y + other.height) - this.y;
        }
        if (this.x + this.width > other.x + other.width) {
            this.width = (other.x + other.width) - this.x;
        }
        if (this.height < 0) {
            this.height = 0;
        }
        if (this.width < 0) {
            this.width = 0;
        }
        return !(this.width * this.height == 0);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge do not intersect.
     */
    public final boolean intersects(Rect other) {
        return (this.y + this.height > other.y) && (this.y < other.y + other.height) && (this.x + this.width > other.x) && (this.x < other.x + other.width);
    }

    /**
     * Tests against a fixed area 128 wide and 160 tall with its corner at 0,0.
     */
    public final boolean isVisibleOnScreen() {
        return this.y + this.height > 0 && this.y < 160 && this.x + this.width > 0 && this.x < 128;
    }

    /**
     * Grows this rectangle to the bounding box of both. For (10,10,5,5) with (0,0,4,4), the result
     * is (0,0,15,15).
     */
    public final void expandToInclude(Rect other) {
        if (this.y > other.y) {
            this.height += this.y - other.y;
            this.y = other.y;
        }
        if (this.x > other.x) {
            this.width += this.x - other.x;
            this.x = other.x;
        }
        if (this.getBottom() < other.getBottom()) {
            int bottom = other.getBottom();
            if (bottom >= this.y) {
                this.height = bottom - this.y;
            }
        }
        if (this.getRight() < other.getRight()) {
            int right = other.getRight();
            if (right >= this.x) {
                this.width = right - this.x;
            }
        }
    }

    public final void applyClip(Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height);
    }

    /**
     * Narrows the existing Graphics clip rather than replacing it, and returns false when the
     * resulting clip has no area.
     */
    public final boolean intersectClip(Graphics g) {
        g.clipRect(this.x, this.y, this.width, this.height);
        return !(g.getClipWidth() * g.getClipHeight() == 0);
    }
}
