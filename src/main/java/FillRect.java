/*
 * Paints a rectangular widget area in one of several styles chosen by fillMode, using a fill
 * colour and a secondary colour, where 0xff00ff stands for an unset colour. The constructors and
 * setters store geometry, colours or mode and then call repaintArea, and paint reads that state to
 * draw. Rounded mode also reads the global game loop state to size its corners.
 */
import javax.microedition.lcdui.Graphics;

// Fill-rect widget, rectangle filled with color; 0xff00ff marks an unset color
public final class FillRect extends Widget {
    /**
     * arcSize of -1 means the corner arc size is derived from the height. It is also used as the
     * stripe height in mode 6, where a negative value gives no stripes drawn.
     */
    private int fillColor, secondaryColor, borderWidth = 3, arcSize = -1;
    /**
     * Only modes 0, 2, 4, 5, 6 and 11 draw anything; any other value leaves paint having at most
     * set the colour.
     */
    private byte fillMode = 0;

    public FillRect(int x, int y, int w, int h, int color) {
        super(new Rect(x, y, w, h));
        type=4;
        setRectColor(x, y, w, h, color);
    }

    public FillRect(int x, int y, int w, int h, int color, int secondary) {
        super(new Rect(x, y, w, h));
        type=4;
        setRectColor(x, y, w, h, color, secondary);
    }

    public final boolean setRectColor(int x, int y, int w, int h, int fill) {
        return setRectColor(x, y, w, h, fill, 0xff00ff);
    }

    private boolean setRectColor(int x, int y, int w, int h, int fill, int secondary) {
        // The result reports only whether the bounds moved or resized; layer is reset and a
        // repaint is requested even when nothing changed.
        final boolean changed = ((((((bounds.x!=x)||(bounds.y!=y))||(bounds.width!=w))||(bounds.height!=h))));
        layer=0;
        if(changed) {bounds.setBounds(x, y, w, h); }
        fillColor=fill; secondaryColor=secondary; repaintArea(); return changed;
    }
    public final void setFillColor(int color) { fillColor=color; secondaryColor=0xff00ff; repaintArea(); }
    public final void setFillMode(byte m) { fillMode=m; repaintArea(); }
    public final void handleEvent(int event, int param) {  }
    public final void paint(Graphics g) {
        // With both colours unset, nothing is painted at all.
        if((fillColor==0xff00ff) && (secondaryColor==0xff00ff)) return;
        if(fillColor!=0xff00ff) { g.setColor(fillColor); }
        
        if(fillMode==0)g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        else if (fillMode == 2) {
            // With arcSize negative and a height of 32, the arc is 192>>4 = 12 pixels normally and
            // 192>>7 = 1 pixel in states 24 and 25.
            int arc;
            // Screen modes 24 and 25 use a smaller corner radius
            if (CMIDlet.gameLoop.state != 24 &&
                    CMIDlet.gameLoop.state != 25)
                arc = (arcSize >= 0 ? arcSize : (bounds.height * 6) >> 4);
            else
                arc = (arcSize >= 0 ? arcSize : (bounds.height * 6) >> 7);
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, arc, arc);
        } else if(fillMode==4) {
            final int R=bounds.getRight(), B=bounds.getBottom();
            // Lines start one height left of bounds.x and step 2 pixels, each running one height
            // to the right as it descends, so the left edge is hatched as fully as the middle.
            for(int i=bounds.x-bounds.height;i<R;i+=2) {
                g.drawLine(i, bounds.y, i+bounds.height, B);
            }
        } else if (fillMode == 6) {
            // Fills the whole clip, not just the bounds, then draws stripes of height arcSize
            // with period borderWidth+arcSize aligned to bounds.y.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(secondaryColor);
            // start is the first stripe that can still reach the clip. Example: bounds.y 0,
            // borderWidth 3 and arcSize 5 give a period of 8; clipY 20 gives 23/8 = 2 and start
            // 16, a stripe covering rows 16 to 20, while clipY 21 gives start 24.
            int start = bounds.y + ((g.getClipY() - bounds.y + borderWidth) / (borderWidth + arcSize)) * (borderWidth + arcSize), end = g.getClipY() + g.getClipHeight();
            for (int i = start; i < end; i += borderWidth + arcSize) {
                g.fillRect(bounds.x, i, bounds.width, arcSize);
            }
        } else if (fillMode == 5) {
            if (secondaryColor != 0xff00ff) {
                g.setColor(secondaryColor);
                if (fillColor != 0xff00ff) {
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                } else {
                    // With no fill colour, only a border borderWidth pixels wide is drawn in the
                    // secondary colour.
                    g.fillRect(bounds.x, bounds.y, bounds.width, borderWidth);
                    // Side strips are shortened by twice borderWidth so they fit between the top
                    // and bottom strips; height 10 and borderWidth 3 give sides 4 rows tall
                    // starting at y+3.
                    g.fillRect(bounds.x, bounds.y + borderWidth, borderWidth, bounds.height - (borderWidth << 1));
                    g.fillRect(bounds.x + bounds.width - borderWidth, bounds.y + borderWidth, borderWidth, bounds.height - (borderWidth << 1));
                    g.fillRect(bounds.x, bounds.y + bounds.height - borderWidth, bounds.width, borderWidth);
                }
            }
            if (fillColor != 0xff00ff) {
                g.setColor(fillColor);
                // When both colours are set, this overwrites the full secondary fill drawn above,
                // leaving only a border borderWidth pixels wide.
                g.fillRect(bounds.x + borderWidth, bounds.y + borderWidth, bounds.width - (borderWidth << 1), bounds.height - (borderWidth << 1));
            }
        } else if (fillMode == 11) {
            // Draws three nested one-pixel outlines, black, white, black; drawRect spans one pixel
            // more than its width argument, so each inset of 1 subtracts 2 from the size.
            g.setColor(0);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            g.setColor(0xffffff);
            g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
            g.setColor(0);
            g.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
        }
    }
    public final void release() { }
}
