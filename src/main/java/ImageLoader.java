import javax.microedition.lcdui.Image;

/**
 * Loads the resource pack /res.pak once, in init, and serves its parts: texts by id, the item
 * layouts that ItemSlots builds widgets from, the font tables, images by tile id and sound.
 *
 * Pack: "RPAK", u16 entry count, per entry u32 offset and u32 length, then the entries: 0 texts,
 * 1 layouts, 2-4 font tables 0-2, 5-80 images 0-75 (packed PNG, empty when absent), 81 on sounds.
 *
 * A tile id holds the base tile in bits 0-15, the frame plus one in bits 16-23 (0 = whole image)
 * and the palette in bits 24-31. Palette k > 0 of a base tile has an image slot of its own,
 * numbered from 76 on.
 */
public final class ImageLoader
{
    /** Entries read so far, and entries in the pack; the loading bar shows their ratio. */
    public static int loadedCount = 0;
    /**
     * Starts at 1 so the loading bar's ratio never divides by zero before init, and init keeps it
     * at least 1 for an empty pack.
     */
    public static int totalCount = 1;

    /** The token that templates hold where a value is filled in. */
    public static final byte[] formatToken = { '%', 'U' };

    /** [base tile][palette] to image slot. */
    public static int[][] paletteSlots = new int[76][1];
    /** [image slot][frame] to frame record, as PngCodec.drawFrames reads it. */
    public static byte[][][] frameTable = new byte[76][][];
    /** [item type][position] to the position's duration, little-endian milliseconds. */
    public static byte[][][] frameInfo = new byte[0][][];

    private static final int BASE_TILES = 76;
    private static final int FIRST_IMAGE = 5;
    private static final int FIRST_SOUND = 81;

    private static byte[][] entries = new byte[0][];
    private static byte[][] texts = new byte[0][];
    /** [item type][position][element] to the element's ints: kind code first, depth last. */
    private static int[][][][] elements = new int[0][][][];
    private static int[] slotBase = new int[0];
    private static int[] slotPalette = new int[0];
    private static Image[] images = new Image[0];
    private static boolean initialized;

    /**
     * Reads the whole pack. A pack that cannot be read leaves empty tables.
     */
    public static void init()
    {
        if (initialized)
        {
            return;
        }
        // Set before reading, so a pack that fails is not read again on a second call.
        initialized = true;
        // One file with an unbounded chunk size; seeking backwards reopens the stream.
        ChunkedReader reader = new ChunkedReader("/res.pak", Long.MAX_VALUE, 0L, 1);
        try
        {
            byte[] head = new byte[6];
            // Bytes 0-3 hold the magic and are not checked; the entry count is big-endian in bytes
            // 4-5.
            reader.readAt(0L, head);
            int count = (head[4] & 0xFF) << 8 | head[5] & 0xFF;
            byte[] table = new byte[count * 8];
            // Offset -1 continues where the header ended, so the table is read from byte 6.
            reader.readAt(-1L, table);
            totalCount = Math.max(count, 1);
            entries = new byte[count][];
            for (int i = 0; i < count; i++)
            {
                // Each 8-byte table row holds a big-endian offset, then a big-endian length.
                entries[i] = new byte[BitReader.readInt(table, i * 8 + 4, true)];
                reader.readAt(BitReader.readInt(table, i * 8, true), entries[i]);
                loadedCount++;
            }
            // A pack with fewer than five entries throws here, and the catch leaves the remaining
            // tables empty.
            readTexts(entries[0]);
            readLayouts(entries[1]);
            FontRenderer.loadFont(entries[2], 0, 0);
            FontRenderer.loadFont(entries[3], 3, 0);
            FontRenderer.loadFont(entries[4], 7, 0);
            // Last, because palette counts and frame splits come from the image entries read
            // above.
            readImages();
        }
        catch (Exception e)
        {
        }
        finally
        {
            reader.closeStream();
        }
    }

    private static void readTexts(byte[] d)
    {
        // Texts entry: a u16 count, then per text a u16 length and its bytes, all big-endian.
        int count = (d[0] & 0xFF) << 8 | d[1] & 0xFF;
        texts = new byte[count][];
        for (int i = 0, off = 2; i < count; i++)
        {
            texts[i] = new byte[(d[off] & 0xFF) << 8 | d[off + 1] & 0xFF];
            System.arraycopy(d, off + 2, texts[i], 0, texts[i].length);
            off += 2 + texts[i].length;
        }
    }

    private static void readLayouts(byte[] d)
    {
        int off = 0;
        // Layouts: u8 types; per type u8 positions; per position 2 duration bytes and a u8 element
        // count; per element a u8 int count, then big-endian ints.
        int types = d[off++] & 0xFF;
        elements = new int[types][][][];
        frameInfo = new byte[types][][];
        for (int t = 0; t < types; t++)
        {
            int positions = d[off++] & 0xFF;
            elements[t] = new int[positions][][];
            frameInfo[t] = new byte[positions][];
            for (int p = 0; p < positions; p++)
            {
                // The duration bytes are kept as stored, not decoded.
                frameInfo[t][p] = new byte[] { d[off], d[off + 1] };
                int count = d[off + 2] & 0xFF;
                off += 3;
                elements[t][p] = new int[count][];
                for (int e = 0; e < count; e++)
                {
                    int[] data = new int[d[off++] & 0xFF];
                    for (int v = 0; v < data.length; v++, off += 4)
                    {
                        data[v] = BitReader.readInt(d, off, true);
                    }
                    elements[t][p][e] = data;
                }
            }
        }
    }

    private static void readImages()
    {
        // One slot per base tile plus one per extra palette. If only base 3 has 4 palettes, there
        // are 79 slots, and its palettes 1-3 get 76, 77 and 78.
        int slots = BASE_TILES;
        for (int b = 0; b < BASE_TILES; b++)
        {
            slots += paletteCount(b) - 1;
        }
        slotBase = new int[slots];
        slotPalette = new int[slots];
        images = new Image[slots];
        frameTable = new byte[slots][][];
        paletteSlots = new int[BASE_TILES][];
        int next = BASE_TILES;
        for (int b = 0; b < BASE_TILES; b++)
        {
            byte[] data = imageData(b);
            paletteSlots[b] = new int[paletteCount(b)];
            for (int k = 0; k < paletteSlots[b].length; k++)
            {
                // Palette 0 keeps the base tile's number, so a plain tile id is its own slot.
                int slot = (k == 0) ? b : next++;
                paletteSlots[b][k] = slot;
                slotBase[slot] = b;
                slotPalette[slot] = k;
                // All palettes of a base share one frame split of the same data; null when the
                // image is absent.
                frameTable[slot] = (data.length > 0) ? PngCodec.splitFrames(data, 0, data.length) : null;
            }
        }
    }

    private static byte[] imageData(int base)
    {
        int entry = FIRST_IMAGE + base;
        // The FIRST_SOUND bound keeps base numbers past 75 from reaching sound entries.
        return (base >= 0 && entry < entries.length && entry < FIRST_SOUND) ? entries[entry] : new byte[0];
    }

    /** Palettes of a base image: the count after the flags when flag bit 3 is set, else one. */
    private static int paletteCount(int base)
    {
        byte[] data = imageData(base);
        // A stored count of 0 is taken as one palette.
        return (data.length > 1 && (data[0] & 8) != 0) ? Math.max(data[1] & 0xFF, 1) : 1;
    }

    /** The image slot of a tile id or slot number, or -1. */
    private static int resolve(int id)
    {
        if (id < 0)
        {
            return -1;
        }
        int tile = getTileIndex(id);
        int sub = getPalette(id);
        // A palette-0 id, or one whose tile is 76 or more, is used as a slot number directly; a
        // palette the base lacks gives -1.
        if (sub > 0 && tile < BASE_TILES)
        {
            tile = (sub < paletteSlots[tile].length) ? paletteSlots[tile][sub] : -1;
        }
        return (tile < images.length) ? tile : -1;
    }

    /** Text id's Latin-1 bytes; empty for an unknown id. */
    public static byte[] loadBytes(int id)
    {
        return (id >= 0 && id < texts.length) ? texts[id] : new byte[0];
    }

    public static String getString(int id)
    {
        // Decoded with the platform's default charset.
        return new String(loadBytes(id));
    }

    /** A standard MIDI file, or null when the pack has no such sound. */
    public static byte[] loadSound(int type, int id)
    {
        int entry = FIRST_SOUND + id;
        // type is not used; an empty entry counts as no sound.
        return (id >= 0 && entry < entries.length && entries[entry].length > 0) ? entries[entry] : null;
    }

    /** The image of a tile id, decoded once and cached; null when there is none. */
    public static Image loadImage(int id)
    {
        int slot = resolve(id);
        if (slot < 0)
        {
            return null;
        }
        // Decoded on first request. An absent image stays null and is looked up again on each
        // call.
        if (images[slot] == null)
        {
            byte[] data = imageData(slotBase[slot]);
            if (data.length > 0)
            {
                // Each palette slot decodes its own Image from the shared base data, with its
                // palette number.
                images[slot] = PngCodec.toImage(data, data.length, slotPalette[slot]);
            }
        }
        return images[slot];
    }

    public static boolean isLoaded(int id)
    {
        int slot = resolve(id);
        // Only checks the cache and never decodes.
        return slot >= 0 && images[slot] != null;
    }

    public static void unloadImage(int id)
    {
        int slot = resolve(id);
        if (slot >= 0)
        {
            // Drops only the cached Image; the next loadImage decodes it again.
            images[slot] = null;
        }
    }

    public static void release()
    {
        for (int i = 0; i < images.length; i++)
        {
            images[i] = null;
        }
    }

    public static int getTileIndex(int id)
    {
        return id & 0xFFFF;
    }

    /** The frame of a tile id, -1 for the whole image. */
    public static int getTileVariant(int id)
    {
        // Frame byte 0 gives -1. Example: id 0x00030005 is tile 5, frame 2.
        return ((id >> 16) & 0xFF) - 1;
    }

    /** The palette of a tile id. */
    public static int getPalette(int id)
    {
        // >>> and the mask keep palettes 128-255 from sign-extending.
        return (id >>> 24) & 0xFF;
    }

    /** The tile id of a tile, frame and palette: the inverse of the three above. */
    public static int getFrameIndex(int tile, int variant, int sub)
    {
        // Example: (5, 2, 1) gives 0x01030005, and variant -1 gives frame byte 0. A tile of
        // 0x10000 or more spills into the frame bits.
        return tile | ((variant + 1) & 0xFF) << 16 | (sub & 0xFF) << 24;
    }

    /** The base tile of an image slot. */
    public static int getBaseTile(int slot, int sub)
    {
        // sub is not used. An out-of-range slot comes back unchanged, and imageData treats it as
        // absent.
        return (slot >= 0 && slot < slotBase.length) ? slotBase[slot] : slot;
    }

    public static int getTileWidth(int slot)
    {
        // Size of the whole base image, the same for every palette of it.
        byte[] data = imageData(getBaseTile(slot, 0));
        return (data.length > 0) ? PngCodec.getImageWidth(data, 0) : 0;
    }

    public static int getTileHeight(int slot)
    {
        byte[] data = imageData(getBaseTile(slot, 0));
        return (data.length > 0) ? PngCodec.getImageHeight(data, 0) : 0;
    }

    public static int getFrameWidth(int slot, int variant)
    {
        byte[] frame = frameRecord(slot, variant);
        return (frame != null) ? PngCodec.getWidth(frame) : 0;
    }

    public static int getFrameHeight(int slot, int variant)
    {
        byte[] frame = frameRecord(slot, variant);
        return (frame != null) ? PngCodec.getHeight(frame) : 0;
    }

    private static byte[] frameRecord(int slot, int variant)
    {
        // Variant -1, the whole image, has no frame record, so its frame size is 0.
        if (slot < 0 || slot >= frameTable.length || frameTable[slot] == null || variant < 0 || variant >= frameTable[slot].length)
        {
            return null;
        }
        return frameTable[slot][variant];
    }

    /** Positions of an item type; one for a type the pack does not have. */
    public static int getFrameCount(int type)
    {
        // An unknown type has one position so callers loop once; getElementCount reports 0
        // elements for it.
        return (type >= 0 && type < elements.length) ? elements[type].length : 1;
    }

    public static int getElementCount(int type, int position)
    {
        if (type < 0 || type >= elements.length || position < 0 || position >= elements[type].length)
        {
            return 0;
        }
        return elements[type][position].length;
    }

    public static int[] getElementData(int type, int position, int element)
    {
        // No bounds check; callers keep indices below getElementCount.
        return elements[type][position][element];
    }

    /** The Widget type that an element code makes: 3 effect, 4 fill rect, 5 label. */
    public static int getElementKind(int code)
    {
        switch (code)
        {
            case 0:
            case 7:
                return 3;
            case 1:
                return 4;
            case 2:
                return TextItem.TYPE_TEXT;
        }
        return -1;
    }

    public static Widget createElement(int[] d)
    {
        Widget w;
        switch (getElementKind(d[0]))
        {
            case 3:
                w = new EffectItem(d[1], d[2], d[3]);
                break;
            case 4:
                w = new FillRect(d[1], d[2], d[3], d[4], d[5]);
                break;
            // Every code other than 0, 1 and 7 builds a TextItem and reads d[1] to d[7].
            default:
                w = new TextItem(d[1], d[2], d[3], d[4], d[5], (byte) d[6], (byte) d[7]);
                break;
        }
        w.layer = depth(d);
        return w;
    }

    /** Moves a widget to an element's data; returns true when that changed it. */
    public static boolean updateElement(Widget w, int[] d)
    {
        boolean changed;
        switch (getElementKind(d[0]))
        {
            case 3:
                // The casts expect w to have been built from the same kind; another kind throws
                // ClassCastException.
                changed = ((EffectItem) w).setTile(d[1], d[2], d[3]);
                break;
            case 4:
                changed = ((FillRect) w).setRectColor(d[1], d[2], d[3], d[4], d[5]);
                break;
            default:
                changed = ((TextItem) w).setLayout(d[1], d[2], d[3], d[4], d[5], (byte) d[6], (byte) d[7]);
                break;
        }
        w.layer = depth(d);
        return changed;
    }

    /** The draw depth, the int after the element's fields; 0 is drawn on top. */
    private static byte depth(int[] d)
    {
        // Ints before the depth: 6 for a fill rect, 8 for a label, 4 otherwise. A 7-int fill rect
        // takes its depth from d[6]; data without one gets 0.
        int fields = (d[0] == 1) ? 6 : (d[0] == 2) ? 8 : 4;
        return (byte) ((d.length > fields) ? d[fields] : 0);
    }

    /** Everything is read in init, so no state needs loading when it is switched to. */
    public static boolean prepareState(int target, int route)
    {
        return false;
    }

    public static void loadStateData(int target)
    {
    }

    public static void beginGroup(int group)
    {
    }

    public static void endGroup(int group)
    {
    }

    public static void closeLoader()
    {
    }

    public static boolean isLoading()
    {
        return false;
    }
}
