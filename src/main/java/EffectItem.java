/*
 * Draws one ImageLoader tile at the widget's position, either as the whole image or, when a
 * variant is set, as a frame list through PngCodec.drawFrames. ImageLoader splits a tile id into
 * base index, variant and palette, and a palette above 0 swaps the base index through
 * paletteSlots. setTile and setIndex both keep the bounds size matched to the tile or frame size.
 * getFrame gives ScreenManager.findEffectByFrame a frame number to match on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget of type 3, the tag that ScreenManager.findEffectItem and findEffectByFrame look for. It shows a
 * whole tile image, or a set of frames from that image when the variant is not -1.
 */
public final class EffectItem extends Widget
{
    /**
     * -1 means no tile, and setTile then gives the bounds zero size.
     */
    private short tileIndex = -1;
    /**
     * -1 selects the whole tile image; any other value picks a frame list from
     * ImageLoader.frameTable.
     */
    private short tileVariant;
    private Image cachedImage;
    /**
     * Palette part of the last tile id; when above 0 it has already been applied to tileIndex.
     */
    private byte subIndex = 0;

    public EffectItem(int posX, int posY, int tileId)
    {
        super(new Rect(posX, posY, 0, 0));
        type = 3;
        // tileIndex starts at -1 and tileVariant at 0, so even tileId -1 differs in variant;
        // setTile then still takes its size branch and sets a 0x0 box.
        setTile(posX, posY, tileId);
    }

    public final boolean setTile(int posX, int posY, int tileId)
    {
        boolean changed = false;
        short newTileIndex;
        short newVariant;
        byte newSubIndex;

        if (tileId == -1)
        {
            newTileIndex = -1;
            newVariant = -1;
            newSubIndex = 0;
        }
        else
        {
            newTileIndex = (short) ImageLoader.getTileIndex(tileId);
            newVariant = (short) ImageLoader.getTileVariant(tileId);
            // Example: a palette of 2 replaces base index i with paletteSlots[i][2], while 0 or
            // less keeps i.
            if ((newSubIndex = (byte) ImageLoader.getPalette(tileId)) > 0)
            {
                newTileIndex = (short) ImageLoader.paletteSlots[newTileIndex][newSubIndex];
            }
        }

        if (bounds.x != posX || bounds.y != posY)
        {
            bounds.x = posX;
            bounds.y = posY;
            changed = true;
        }

        // A palette change alone reloads the image but keeps the current size, since the size
        // depends only on index and variant.
        if (newTileIndex != tileIndex || newVariant != tileVariant || newSubIndex != subIndex)
        {
            changed = true;
            cachedImage = null;
            if (newTileIndex != tileIndex || newVariant != tileVariant)
            {
                tileIndex = newTileIndex;
                tileVariant = newVariant;
                if (tileVariant == -1)
                {
                    bounds.width = (tileIndex != -1) ? ImageLoader.getTileWidth(tileIndex) : 0;
                    bounds.height = (tileIndex != -1) ? ImageLoader.getTileHeight(tileIndex) : 0;
                }
                else
                {
                    bounds.width = ImageLoader.getFrameWidth(tileIndex, tileVariant);
                    bounds.height = ImageLoader.getFrameHeight(tileIndex, tileVariant);
                }
            }
            cachedImage = ImageLoader.loadImage(tileIndex);
            subIndex = newSubIndex;
        }

        // Any move or tile change drops the clip bounds. Unlike setIndex, this method neither sets
        // dirty nor calls repaintArea.
        if (changed)
        {
            hasClipBounds = false;
            clipBounds = null;
        }
        return changed;
    }

    public final void handleEvent(int event, int param)
    {
        dirty = true;
    }

    public final void setIndex(int tileId, boolean noAnim)
    {
        int newTileIndex = ImageLoader.getTileIndex(tileId);
        int newVariant = ImageLoader.getTileVariant(tileId);
        int newSubIndex = ImageLoader.getPalette(tileId);

        // Unlike setTile, the sub-index lookup here applies only to base indexes below 76.
        if (newSubIndex > 0 && newTileIndex < 76)
        {
            newTileIndex = ImageLoader.paletteSlots[newTileIndex][newSubIndex];
        }
        // repaintArea runs after the new tile is stored but before the size changes, so the area
        // added to the clip has the old size at the current position.
        if (tileIndex != newTileIndex || tileVariant != newVariant || subIndex != newSubIndex)
        {
            cachedImage = null;
            tileIndex = (short) newTileIndex;
            tileVariant = (short) newVariant;
            subIndex = (byte) newSubIndex;
            dirty = true;
            repaintArea();
            if (tileVariant >= 0)
            {
                bounds.setSize(ImageLoader.getFrameWidth(tileIndex, tileVariant), ImageLoader.getFrameHeight(tileIndex, tileVariant));
                return;
            }
            bounds.setSize(ImageLoader.getTileWidth(tileIndex), ImageLoader.getTileHeight(tileIndex));
        }
    }

    public final int getFrame()
    {
        // A palette-mapped index is turned back into its base tile first, so the frame is computed
        // from the base tile together with this sprite's subIndex.
        if (subIndex > 0)
        {
            return ImageLoader.getFrameIndex(ImageLoader.getBaseTile(tileIndex, subIndex), tileVariant, subIndex);
        }
        return ImageLoader.getFrameIndex(tileIndex, tileVariant, subIndex);
    }

    public final void paint(Graphics g)
    {
        if (g.getClipWidth() == 0 || g.getClipHeight() == 0)
        {
            return;
        }

        // After release the cache is empty, so paint loads the image again through ImageLoader.
        Image img = (cachedImage != null) ? cachedImage : ImageLoader.loadImage(tileIndex);

        if (tileVariant == -1 || tileIndex < 0)
        {
            // 20 is Graphics.TOP | Graphics.LEFT, so bounds.x and bounds.y give the top-left
            // corner.
            g.drawImage(img, bounds.x, bounds.y, 20);
        }
        else
        {
            PngCodec.drawFrames(g, img, ImageLoader.frameTable[tileIndex][tileVariant], bounds.x, bounds.y);
        }
    }

    public final void release()
    {
        cachedImage = null;
    }
}
