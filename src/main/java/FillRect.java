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
        kind=4;
        setRectColor(x_, y_, w_, h_, color_);
    }

    public FillRect(int x_, int y_, int w_, int h_, int color_, int bgColor_) {
        super(new Rect(x_, y_, w_, h_));
        kind=4;
        setRectColor(x_, y_, w_, h_, color_, bgColor_);
    }

    public final boolean setRectColor(int x_, int y_, int w_, int h_, int fill_) {
        return setRectColor(x_, y_, w_, h_, fill_, 0xff00ff);
    }

    private boolean setRectColor(int x_, int y_, int w_, int h_, int fill_, int secondary_) {
        // Returns whether the bounds moved. Colours are always replaced and the widget
        // invalidated.
        final boolean changed = ((((((layout.x!=x_)||(layout.y!=y_))||(layout.width!=w_))||(layout.height!=h_))));
        state=0;
        if(changed) {layout.setBounds(x_, y_, w_, h_); }
        fillColor=fill_; secondaryColor=secondary_; invalidate(); return changed;
    }
    public final void setFillColor(int color) { fillColor=color; secondaryColor=0xff00ff; invalidate(); }
    public final void setFillMode(byte m) { tP=m; invalidate(); }
    public final void setSize(int width, int height) {  }
    public final void drawShape(Graphics g) {
        // 0xff00ff in both colours means nothing to draw. If only fillColor is unset, the previous
        // Graphics colour is used.
        if((fillColor==0xff00ff) && (secondaryColor==0xff00ff)) return;
        if(fillColor!=0xff00ff) { g.setColor(fillColor); }
        
        if(tP==0)g.fillRect(layout.x, layout.y, layout.width, layout.height);
        else if (tP == 2) {
            int t;
            // Screen modes 24 and 25 use a smaller corner radius
            if (((TouchGui) CMIDlet.appMode).id != 24 &&
                    ((TouchGui) CMIDlet.appMode).id != 25)
                t = (pH2 >= 0 ? pH2 : (layout.height * 6) >> 4);
            else
                t = (pH2 >= 0 ? pH2 : (layout.height * 6) >> 7);
            g.fillRoundRect(layout.x, layout.y, layout.width, layout.height, t, t);
        } else if(tP==4) {
            final int R=layout.getRight(), B=layout.getBottom();
            // Starting one height to the left lets the 45-degree diagonals cover the left edge. A
            // step of 2 leaves alternate columns empty.
            for(int i=layout.x-layout.height;i<R;i+=2) {
                g.drawLine(i, layout.y, i+layout.height, B);
            }
        } else if (tP == 6) {
            // Fills the whole clip, not just the bounds, then draws stripes of height pH2 with
            // period yY+pH2 aligned to layout.y.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(secondaryColor);
            int start = layout.y + ((g.getClipY() - layout.y + yY) / (yY + pH2)) * (yY + pH2), end = g.getClipY() + g.getClipHeight();
            for (int i = start; i < end; i += yY + pH2) {
                g.fillRect(layout.x, i, layout.width, pH2);
            }
        } else if (tP == 5) {
            if (secondaryColor != 0xff00ff) {
                g.setColor(secondaryColor);
                if (fillColor != 0xff00ff) {
                    g.fillRect(layout.x, layout.y, layout.width, layout.height);
                } else {
                    // With no fill colour, only a border yY pixels wide is drawn in the secondary
                    // colour.
                    g.fillRect(layout.x, layout.y, layout.width, yY);
                    g.fillRect(layout.x, layout.y + yY, yY, layout.height - (yY << 1));
                    g.fillRect(layout.x + layout.width - yY, layout.y + yY, yY, layout.height - (yY << 1));
                    g.fillRect(layout.x, layout.y + layout.height - yY, layout.width, yY);
                }
            }
            if (fillColor != 0xff00ff) {
                g.setColor(fillColor);
                g.fillRect(layout.x + yY, layout.y + yY, layout.width - (yY << 1), layout.height - (yY << 1));
            }
        } else if (tP == 11) {
            g.setColor(0);
            g.drawRect(layout.x, layout.y, layout.width - 1, layout.height - 1);
            g.setColor(0xffffff);
            // Three nested 1-pixel outlines: black, white, black.
            g.drawRect(layout.x + 1, layout.y + 1, layout.width - 3, layout.height - 3);
            g.setColor(0);
            g.drawRect(layout.x + 2, layout.y + 2, layout.width - 5, layout.height - 5);
        }
    }
    public final void clearState() { }
}
