import javax.microedition.lcdui.Graphics;

// Fill-rect widget, rectangle filled with color; 0xff00ff marks an unset color
public final class FillRect extends Widget {
    /**
     * pH2 of -1 means the corner radius is derived from the height. It is also used as the stripe
     * height in mode 6, where a negative value gives no stripes drawn.
     */
    private int fillColor, secondaryColor, yY = 3, pH2 = -1;
    private byte tP = 0;

    public FillRect(int x_, int y_, int w_, int h_, int color_) {
        super(new Rect(x_, y_, w_, h_));
        type=4;
        setRectColor(x_, y_, w_, h_, color_);
    }

    public FillRect(int x_, int y_, int w_, int h_, int color_, int bgColor_) {
        super(new Rect(x_, y_, w_, h_));
        type=4;
        setRectColor(x_, y_, w_, h_, color_, bgColor_);
    }

    public final boolean setRectColor(int x_, int y_, int w_, int h_, int fill_) {
        return setRectColor(x_, y_, w_, h_, fill_, 0xff00ff);
    }

    private boolean setRectColor(int x_, int y_, int w_, int h_, int fill_, int secondary_) {
        // Returns whether the bounds moved. Colours are always replaced and the widget
        // invalidated.
        final boolean changed = ((((((bounds.x!=x_)||(bounds.y!=y_))||(bounds.width!=w_))||(bounds.height!=h_))));
        layer=0;
        if(changed) {bounds.setBounds(x_, y_, w_, h_); }
        fillColor=fill_; secondaryColor=secondary_; repaintArea(); return changed;
    }
    public final void setFillColor(int color) { fillColor=color; secondaryColor=0xff00ff; repaintArea(); }
    public final void setFillMode(byte m) { tP=m; repaintArea(); }
    public final void handleEvent(int event, int param) {  }
    public final void paint(Graphics g) {
        // 0xff00ff in both colours means nothing to draw. If only fillColor is unset, the previous
        // Graphics colour is used.
        if((fillColor==0xff00ff) && (secondaryColor==0xff00ff)) return;
        if(fillColor!=0xff00ff) { g.setColor(fillColor); }
        
        if(tP==0)g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        else if (tP == 2) {
            int t;
            // Screen modes 24 and 25 use a smaller corner radius
            if (CMIDlet.gameLoop.state != 24 &&
                    CMIDlet.gameLoop.state != 25)
                t = (pH2 >= 0 ? pH2 : (bounds.height * 6) >> 4);
            else
                t = (pH2 >= 0 ? pH2 : (bounds.height * 6) >> 7);
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, t, t);
        } else if(tP==4) {
            final int R=bounds.getRight(), B=bounds.getBottom();
            // Starting one height to the left lets the 45-degree diagonals cover the left edge. A
            // step of 2 leaves alternate columns empty.
            for(int i=bounds.x-bounds.height;i<R;i+=2) {
                g.drawLine(i, bounds.y, i+bounds.height, B);
            }
        } else if (tP == 6) {
            // Fills the whole clip, not just the bounds, then draws stripes of height pH2 with
            // period yY+pH2 aligned to bounds.y.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(secondaryColor);
            int start = bounds.y + ((g.getClipY() - bounds.y + yY) / (yY + pH2)) * (yY + pH2), end = g.getClipY() + g.getClipHeight();
            for (int i = start; i < end; i += yY + pH2) {
                g.fillRect(bounds.x, i, bounds.width, pH2);
            }
        } else if (tP == 5) {
            if (secondaryColor != 0xff00ff) {
                g.setColor(secondaryColor);
                if (fillColor != 0xff00ff) {
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                } else {
                    // With no fill colour, only a border yY pixels wide is drawn in the secondary
                    // colour.
                    g.fillRect(bounds.x, bounds.y, bounds.width, yY);
                    g.fillRect(bounds.x, bounds.y + yY, yY, bounds.height - (yY << 1));
                    g.fillRect(bounds.x + bounds.width - yY, bounds.y + yY, yY, bounds.height - (yY << 1));
                    g.fillRect(bounds.x, bounds.y + bounds.height - yY, bounds.width, yY);
                }
            }
            if (fillColor != 0xff00ff) {
                g.setColor(fillColor);
                g.fillRect(bounds.x + yY, bounds.y + yY, bounds.width - (yY << 1), bounds.height - (yY << 1));
            }
        } else if (tP == 11) {
            g.setColor(0);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            g.setColor(0xffffff);
            // Three nested 1-pixel outlines: black, white, black.
            g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
            g.setColor(0);
            g.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
        }
    }
    public final void release() { }
}
