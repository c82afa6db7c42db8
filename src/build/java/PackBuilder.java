/*
 * PackBuilder: builds the game's resource pack /res.pak from the readable sources in src/main/pack.
 *
 *     java src/build/java/PackBuilder.java SOURCE_DIR OUTPUT_FILE
 *
 * Sources (Latin-1 text; blank lines and lines starting with '#' are comments):
 *   texts.txt    ID<TAB>text, ids 0..556; "\n" is a line break and "\\" a backslash.
 *   layouts.txt  item types 0..81: "type N", "pos [MS]", then elements "F x y w h RGB",
 *                "L x y w h TEXT FONT ALIGN" and "E x y TILE", each with an optional "@DEPTH".
 *   images.txt   the placeholder images (format at its top).
 * The pixel font (three glyph tables, their atlas images 3, 18 and 19) and the sound are defined
 * here. No system font is used, so every machine draws the same glyphs.
 *
 * Pack, all integers big-endian: 'R''P''A''K', u16 N, N x {u32 absolute offset, u32 length}, then
 * E0 texts, E1 layouts, E2..E4 font tables 0..2 (as FontRenderer.loadFont reads them), E5..E80
 * images 0..75 (the packed PNG that PngCodec.buildImage reads) and E81 sound 0 (a MIDI file).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.zip.Deflater;

public class PackBuilder {
    static final int TEXTS = 557, TYPES = 82, TILES = 76;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java PackBuilder.java SOURCE_DIR OUTPUT_FILE");
            System.exit(2);
        }
        Path dir = Paths.get(args[0]), out = Paths.get(args[1]);
        try {
            byte[][] texts = Texts.parse(dir.resolve("texts.txt"));
            Font font = new Font();
            Picture[] pictures = Images.parse(dir.resolve("images.txt"), font);
            List<byte[]> entries = new ArrayList<>();
            entries.add(Texts.encode(texts));
            entries.add(Layouts.parse(dir.resolve("layouts.txt"), pictures));
            for (int t = 0; t < 3; t++)
                entries.add(font.table(t));
            for (Picture p : pictures)
                entries.add(p.pack());
            entries.add(Midi.tune());

            Bytes pack = new Bytes();
            pack.write('R'); pack.write('P'); pack.write('A'); pack.write('K');
            pack.u16(entries.size());
            // The header is 4 magic bytes, a u16 count and 8 bytes per entry, so the first entry
            // starts right after it. With the 82 entries (texts, layouts, 3 font tables, 76
            // images, 1 sound) that is 6 + 8 * 82 = 662.
            int offset = 6 + 8 * entries.size();
            for (byte[] e : entries) {
                pack.u32(offset);
                pack.u32(e.length);
                offset += e.length;
            }
            for (byte[] e : entries)
                pack.write(e, 0, e.length);
            Path parent = out.toAbsolutePath().getParent();
            if (parent != null)
                Files.createDirectories(parent);
            Files.write(out, pack.toByteArray());
            System.out.println("PackBuilder: wrote " + out + " (" + entries.size() + " entries, " + pack.size() + " bytes)");
        } catch (BuildError e) {
            System.err.println("PackBuilder: " + e.getMessage());
            System.exit(1);
        }
    }
}

/** A mistake in the sources. */
class BuildError extends RuntimeException {
    BuildError(String message) { super(message); }
}

/** A byte buffer with big-endian writers. */
class Bytes extends ByteArrayOutputStream {
    void u16(int v) { write(v >> 8); write(v); }
    void u32(int v) { u16(v >>> 16); u16(v); }
    /**
     * Writes the low `bytes` bytes of v, most significant first. write(int) keeps only the low 8
     * bits, so no masking is needed. For example, bits(0xFF00FF, 3) gives FF 00 FF.
     */
    void bits(long v, int bytes) { for (int i = bytes - 1; i >= 0; i--) write((int) (v >>> 8 * i)); }
    void chunk(byte[] data) { u32(data.length); write(data, 0, data.length); }
}

/** Reading the line-based sources; errors name the file and line being read. */
class Source {
    static Path file;
    static int line; // 0-based

    static List<String> lines(Path path) throws IOException {
        file = path;
        // While line is -1, fail names only the file.
        line = -1;
        if (!Files.isRegularFile(path))
            throw new BuildError("missing source " + path);
        List<String> lines = new ArrayList<>();
        // The limit -1 keeps trailing empty lines, and the stripped '\r' lets CRLF files read the
        // same as LF files.
        for (String s : new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1).split("\n", -1))
            lines.add(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
        return lines;
    }

    static BuildError fail(String message) {
        return new BuildError(file.getFileName() + (line >= 0 ? ":" + (line + 1) : "") + ": " + message);
    }

    /** The tokens of a line without its '#' comment; none for a comment or blank line. */
    static String[] tokens(String s) {
        int hash = s.indexOf('#');
        s = (hash >= 0 ? s.substring(0, hash) : s).trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    /** A decimal number, or hexadecimal after 0x, with an optional minus sign, in min..max. */
    static int number(String s, long min, long max, String what) {
        long v;
        try {
            String body = s.startsWith("-") ? s.substring(1) : s;
            // The range is checked on the long before the cast, so a value too large for an int is
            // rejected rather than wrapped.
            v = body.startsWith("0x") || body.startsWith("0X") ? Long.parseLong(body.substring(2), 16) : Long.parseLong(body);
            v = s.startsWith("-") ? -v : v;
        } catch (NumberFormatException e) {
            throw fail("not a number: " + s);
        }
        if (v < min || v > max)
            throw fail(what + " " + s + " is outside " + min + ".." + max);
        return (int) v;
    }

    static int number(String s) {
        return number(s, Integer.MIN_VALUE, Integer.MAX_VALUE, "value");
    }

    /** RRGGBB, six hex digits (0x allowed). */
    static int colour(String s) {
        String hex = s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s;
        if (!hex.matches("[0-9A-Fa-f]{6}"))
            throw fail("not an RRGGBB colour: " + s);
        // Six hex digits fit in 24 bits, so parseInt cannot overflow.
        return Integer.parseInt(hex, 16);
    }
}

/** texts.txt to E0: u16 count (557), then per text u16 length and its Latin-1 bytes. */
class Texts {
    static byte[][] parse(Path path) throws IOException {
        byte[][] texts = new byte[PackBuilder.TEXTS][];
        List<String> lines = Source.lines(path);
        for (Source.line = 0; Source.line < lines.size(); Source.line++) {
            String s = lines.get(Source.line);
            // Unlike Source.tokens, only a '#' in the first column makes a comment here. A '#'
            // later in the line is part of the text.
            if (s.trim().isEmpty() || s.startsWith("#"))
                continue;
            int tab = s.indexOf('\t');
            int id = Source.number((tab < 0 ? s : s.substring(0, tab)).trim(), 0, PackBuilder.TEXTS - 1, "text id");
            if (texts[id] != null)
                throw Source.fail("text " + id + " given twice");
            // A line without a tab gives an empty text.
            String raw = tab < 0 ? "" : s.substring(tab + 1);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                // Only \n and \\ are escapes. A backslash before any other character, or at the
                // end of the line, is kept as it is.
                if (c == '\\' && i + 1 < raw.length() && (raw.charAt(i + 1) == 'n' || raw.charAt(i + 1) == '\\'))
                    c = raw.charAt(++i) == 'n' ? '\n' : '\\';
                text.append(c);
            }
            texts[id] = text.toString().getBytes(StandardCharsets.ISO_8859_1);
            if (texts[id].length > 0xFFFF)
                throw Source.fail("text " + id + " is too long");
            for (byte b : texts[id])
                if (b != '\n' && Font.glyph(b & 0xFF) == null)
                    throw Source.fail(String.format("text %d uses U+%04X, which the pack font does not have", id, b & 0xFF));
        }
        // Ids that are not listed become empty texts, so E0 always holds 557 entries.
        for (int i = 0; i < texts.length; i++)
            if (texts[i] == null)
                texts[i] = new byte[0];
        return texts;
    }

    static byte[] encode(byte[][] texts) {
        Bytes b = new Bytes();
        b.u16(texts.length);
        for (byte[] t : texts) {
            b.u16(t.length);
            b.write(t, 0, t.length);
        }
        return b.toByteArray();
    }
}

/**
 * layouts.txt to E1: u8 type count (82); per type u8 positions; per position u8 duration low,
 * u8 duration high (ms), u8 element count, then per element u8 V and V x s32:
 * F {1, x, y, w, h, rgb, depth}, L {2, x, y, w, h, text, font, align, depth}, E {0, x, y, tile, depth}.
 */
class Layouts {
    static class Position {
        final int duration;
        final List<int[]> elements = new ArrayList<>();
        final List<Integer> lines = new ArrayList<>();
        Position(int duration) { this.duration = duration; }
    }

    static byte[] parse(Path path, Picture[] pictures) throws IOException {
        List<List<Position>> types = new ArrayList<>(); // null until the type's line
        for (int t = 0; t < PackBuilder.TYPES; t++)
            types.add(null);
        List<Position> positions = null;
        List<String> lines = Source.lines(path);
        for (Source.line = 0; Source.line < lines.size(); Source.line++) {
            String[] tok = Source.tokens(lines.get(Source.line));
            if (tok.length == 0)
                continue;
            // A trailing @DEPTH token is taken off before the count check. A depth of -1 means
            // none was given, and setDepths fills it in later.
            int depth = tok[tok.length - 1].startsWith("@") ? Source.number(tok[tok.length - 1].substring(1), 0, 254, "depth") : -1;
            int count = tok.length - (depth >= 0 ? 1 : 0);
            int expected = switch (tok[0]) {
                case "type" -> 2;
                // "pos" takes one or two tokens. Math.min makes both counts match, and three or
                // more do not.
                case "pos" -> Math.min(count, 2);
                case "F" -> 6;
                case "L" -> 8;
                case "E" -> 4;
                default -> -1;
            };
            if (count != expected)
                throw Source.fail("not a layout line (type, pos, F, L or E with the right number of values)");
            // Checked after the count, so "type 5 @1" passes the count check and is rejected here.
            if (depth >= 0 && (tok[0].equals("type") || tok[0].equals("pos")))
                throw Source.fail("only elements have a depth");
            if (tok[0].equals("type")) {
                int type = Source.number(tok[1], 0, PackBuilder.TYPES - 1, "type");
                if (types.get(type) != null)
                    throw Source.fail("type " + type + " given twice");
                // From here on, pos and element lines attach to this type until the next type
                // line.
                types.set(type, positions = new ArrayList<>());
                continue;
            }
            if (positions == null)
                throw Source.fail("\"" + tok[0] + "\" before the first type line");
            if (tok[0].equals("pos")) {
                positions.add(new Position(count > 1 ? Source.number(tok[1], 0, 0xFFFF, "duration") : 0));
                continue;
            }
            if (positions.isEmpty()) // elements before any pos line start a position of 0 ms
                positions.add(new Position(0));
            // Each element starts with its kind code (1 F, 2 L, 0 E) and ends with the depth slot.
            // Text id -1 is allowed for L.
            int[] e;
            if (tok[0].equals("F"))
                e = new int[] { 1, Source.number(tok[1]), Source.number(tok[2]), Source.number(tok[3]), Source.number(tok[4]),
                        Source.colour(tok[5]), depth };
            else if (tok[0].equals("L"))
                e = new int[] { 2, Source.number(tok[1]), Source.number(tok[2]), Source.number(tok[3]), Source.number(tok[4]),
                        Source.number(tok[5], -1, PackBuilder.TEXTS - 1, "text id"), Source.number(tok[6], 0, 7, "font"),
                        Source.number(tok[7], 0, 2, "align"), depth };
            else
                e = new int[] { 0, Source.number(tok[1]), Source.number(tok[2]), checkTile(Source.number(tok[3]), pictures), depth };
            positions.get(positions.size() - 1).elements.add(e);
            // The source line of each element is kept in step with elements so that setDepths can
            // report the line at fault.
            positions.get(positions.size() - 1).lines.add(Source.line);
        }

        Bytes b = new Bytes();
        b.write(PackBuilder.TYPES);
        for (int t = 0; t < PackBuilder.TYPES; t++) {
            // Errors from here on are not tied to one line.
            Source.line = -1;
            List<Position> list = types.get(t);
            if (list == null)
                throw Source.fail("type " + t + " is missing");
            if (list.isEmpty()) // a type with no pos line: one empty position
                list.add(new Position(0));
            if (list.size() > 255)
                throw Source.fail("type " + t + " has more than 255 positions");
            b.write(list.size());
            for (Position p : list) {
                setDepths(p);
                // The duration is the one little-endian value in the pack. Its range 0..0xFFFF was
                // checked when parsed.
                b.write(p.duration & 0xFF);
                b.write(p.duration >> 8);
                b.write(p.elements.size());
                for (int[] e : p.elements) {
                    // V is 7 for F, 9 for L and 5 for E. The depth is always the last value.
                    b.write(e.length);
                    for (int v : e)
                        b.u32(v);
                }
            }
        }
        return b.toByteArray();
    }

    /** Depths: K-1 for the first element down to 0 for the last, unless all give @D, a permutation of 0..K-1. */
    static void setDepths(Position p) {
        int k = p.elements.size(), given = 0;
        Source.line = k > 0 ? p.lines.get(0) : -1;
        if (k > 255)
            throw Source.fail("a position with more than 255 elements");
        boolean[] seen = new boolean[k];
        for (int i = 0; i < k; i++) {
            int[] e = p.elements.get(i);
            int depth = e[e.length - 1];
            Source.line = p.lines.get(i);
            if (depth < 0)
                continue;
            // Parsing allowed depths up to 254, but here they must also be below the element
            // count.
            if (depth >= k || seen[depth])
                throw Source.fail("the depths of a position must be 0.." + (k - 1) + ", each once");
            seen[depth] = true;
            given++;
        }
        if (given != 0 && given != k)
            throw Source.fail("either all elements of a position give a depth or none");
        if (given == 0)
            for (int i = 0; i < k; i++)
                p.elements.get(i)[p.elements.get(i).length - 1] = k - 1 - i;
    }

    /** A tile id must name an image of the pack, and an existing frame and palette of it. */
    static int checkTile(int id, Picture[] pictures) {
        // The id packs palette<<24 | (frame+1)<<16 | tile. For example, 0x01020005 is tile 5,
        // frame 1, palette 1. A frame byte of 0 gives frame -1, which every image passes, and an
        // image with no frame table allows only that.
        int tile = id & 0xFFFF, frame = (id >> 16 & 0xFF) - 1, palette = id >>> 24;
        // Requiring id >= 0 limits palettes to 0..127.
        Picture p = id >= 0 && tile < pictures.length ? pictures[tile] : null;
        if (p == null || frame >= (p.frames() == null ? 0 : p.frames().length) || palette >= p.palettes().length)
            throw Source.fail(String.format("tile id 0x%X names no image, frame or palette of the pack", id));
        return id;
    }
}

/**
 * The pixel font: glyphs of 5x8 pixels (rows 0..6 above the baseline, row 7 for descenders) in
 * the atlas images 3, 18 and 19, 16 glyph cells a row in code point order. Each glyph is one part,
 * its whole 5x8 cell; blank glyphs (space) have no part. Table 0 (fonts 0-2): line height 8,
 * advance 6, drawn at (0, 0). Table 1 (fonts 3-6): line height 10, advance 6, drawn at (0, 1).
 * Table 2 (font 7): line height 10, advance 7, drawn at (1, 1). The game adds its letter spacing
 * (1 px for fonts 3-7) to the advance.
 */
class Font {
    /** Glyphs 32..126: 8 rows, two hex digits each, top row first; bit 4 is the left column. */
    static final String[] ASCII = {
        "0000000000000000", "0404040404000400", "0A0A000000000000", "0A0A1F0A1F0A0A00", "040F140E051E0400", "1819020408130300", //   ! " # $ %
        "0C12140815120D00", "0404080000000000", "0204080808040200", "0804020202040800", "0004150E15040000", "0004041F04040000", // & ' ( ) * +
        "00000000000C0408", "0000001F00000000", "00000000000C0C00", "0001020408100000", "0E11131519110E00", "040C040404040E00", // , - . / 0 1
        "0E11010204081F00", "1F02040201110E00", "02060A121F020200", "1F101E0101110E00", "0608101E11110E00", "1F01020408080800", // 2 3 4 5 6 7
        "0E11110E11110E00", "0E11110F01020C00", "000C0C000C0C0000", "000C0C000C040800", "0204081008040200", "00001F001F000000", // 8 9 : ; < =
        "0804020102040800", "0E11010204000400", "0E11010D15150E00", "0E11111F11111100", "1E11111E11111E00", "0E11101010110E00", // > ? @ A B C
        "1E11111111111E00", "1F10101E10101F00", "1F10101E10101000", "0E11101711110F00", "1111111F11111100", "0E04040404040E00", // D E F G H I
        "0702020202120C00", "1112141814121100", "1010101010101F00", "111B151511111100", "1111191513111100", "0E11111111110E00", // J K L M N O
        "1E11111E10101000", "0E11111115120D00", "1E11111E14121100", "0F10100E01011E00", "1F04040404040400", "1111111111110E00", // P Q R S T U
        "11111111110A0400", "1111111515150A00", "11110A040A111100", "11110A0404040400", "1F01020408101F00", "0E08080808080E00", // V W X Y Z [
        "0010080402010000", "0E02020202020E00", "040A110000000000", "000000000000001F", "0804000000000000", "00000E010F110F00", // \ ] ^ _ ` a
        "1010161911111E00", "00000E1010110E00", "01010D1311110F00", "00000E111F100E00", "0609081C08080800", "00000F11110F010E", // b c d e f g
        "1010161911111100", "04000C0404040E00", "020006020202120C", "1010121418141200", "0C04040404040E00", "00001A1515151500", // h i j k l m
        "0000161911111100", "00000E1111110E00", "00001E11111E1010", "00000F11110F0101", "0000161910101000", "00000F100E011E00", // n o p q r s
        "08081C0808090600", "0000111111130D00", "00001111110A0400", "0000111115150A00", "0000110A040A1100", "00001111110F010E", // t u v w x y
        "00001F0204081F00", "0204040804040200", "0404040404040400", "0804040204040800", "0000081502000000",                     // z { | } ~
    };
    static final int COLUMNS = 16, CELL_WIDTH = 5, CELL_HEIGHT = 8;
    static final int[] LINE_HEIGHT = { 8, 10, 10 }, ADVANCE = { 6, 6, 7 }, LEFT = { 0, 0, 1 }, TOP = { 0, 1, 1 };

    /** The 8 rows of a character, or null when the font does not have it. */
    static int[] glyph(int c) {
        // Returns a new array on each call.
        return (c >= 32 && c <= 126) ? rows(ASCII[c - 32]) : null;
    }

    static int[] rows(String hex) {
        int[] r = new int[8];
        for (int i = 0; i < 8; i++)
            r[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    /** The characters of the tables: ASCII 32..126, all the texts may use. */
    final int[] chars = IntStream.rangeClosed(32, 126).toArray();

    /** Glyph table t as FontRenderer.loadFont reads it: u8 count, s8 line height, then the glyphs. */
    byte[] table(int t) {
        Bytes b = new Bytes();
        b.write(chars.length);
        b.write(LINE_HEIGHT[t]);
        for (int i = 0; i < chars.length; i++) {
            boolean blank = Arrays.stream(glyph(chars[i])).allMatch(row -> row == 0);
            // For example, advance 6 with one part gives 0x0181. Space is the only all-blank glyph
            // and has no part.
            b.u16(ADVANCE[t] << 6 | (blank ? 0 : 1)); // short header: 0, 9-bit advance, 6-bit part count
            b.u16(chars[i]);
            // The 40-bit part fills 5 bytes. For example, 'A' is glyph 33: column 1 and row 2 give
            // srcX 5 and srcY 16.
            if (!blank) // the part: srcX(10) srcY(10) srcW-1(5) srcH-1(5) dstX(5) dstY(5)
                b.bits((long) (i % COLUMNS * CELL_WIDTH) << 30 | (long) (i / COLUMNS * CELL_HEIGHT) << 20
                        | (CELL_WIDTH - 1) << 15 | (CELL_HEIGHT - 1) << 10 | LEFT[t] << 5 | TOP[t], 5);
        }
        return b.toByteArray();
    }

    /** The atlas (the same for every table): entry 0 transparent, entry 1 the ink of each palette. */
    Picture atlas(int... inks) {
        // 95 glyphs at 16 per row make 6 rows, so the atlas is 80 x 48.
        int w = COLUMNS * CELL_WIDTH, h = (chars.length + COLUMNS - 1) / COLUMNS * CELL_HEIGHT;
        byte[] pixels = new byte[w * h];
        for (int i = 0; i < chars.length; i++) {
            int[] g = glyph(chars[i]);
            for (int y = 0; y < CELL_HEIGHT; y++)
                for (int x = 0; x < CELL_WIDTH; x++)
                    if ((g[y] >> CELL_WIDTH - 1 - x & 1) != 0)
                        pixels[(i / COLUMNS * CELL_HEIGHT + y) * w + i % COLUMNS * CELL_WIDTH + x] = 1;
        }
        int[][] palettes = new int[inks.length][];
        for (int k = 0; k < inks.length; k++)
            palettes[k] = new int[] { 0xFF00FF, inks[k] };
        return new Picture(w, h, palettes, true, pixels, null);
    }
}

/**
 * An 8-bit indexed image: palettes[palette][entry] = 0xRRGGBB (all of one length), entry 0
 * transparent if so marked, one entry per pixel row by row, and frames {x, y, w, h} (null for
 * no frame table).
 */
record Picture(int width, int height, int[][] palettes, boolean transparent, byte[] pixels, int[][] frames) {
    /**
     * The packed PNG of PngCodec.buildImage: u8 flags (bit i: chunk i present), u8 palette count
     * if bit 3 is set, u16 width, u16 height, then the chunks in index order as {u32 length, data}:
     * 1 frame table, 2 the PLTE (one palette) or 3 the PLTEs (several), 4 tRNS, 5 IDAT.
     */
    byte[] pack() {
        boolean several = palettes.length > 1;
        Bytes b = new Bytes();
        // Bit 1 is the frame table, 4 or 8 is one PLTE or several, 16 is tRNS and 32 is IDAT,
        // which is always present. Bit 0 is never set.
        b.write((frames != null ? 2 : 0) | (several ? 8 : 4) | (transparent ? 16 : 0) | 32);
        if (several)
            b.write(palettes.length);
        b.u16(width);
        b.u16(height);
        if (frames != null)
            b.chunk(frameTable());
        // Each palette is its own chunk of 3-byte RGB entries.
        for (int[] palette : palettes) {
            Bytes p = new Bytes();
            for (int rgb : palette)
                p.bits(rgb, 3);
            b.chunk(p.toByteArray());
        }
        if (transparent)
            b.chunk(new byte[] { 0 }); // the first 0 in tRNS: entry 0 (which PngCodec also makes magenta)
        // For example, the 80 x 48 atlas gives 48 * 81 = 3888 bytes before compression.
        byte[] raw = new byte[height * (width + 1)]; // per row: filter 0, then the row's entries
        for (int y = 0; y < height; y++)
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        b.chunk(Zlib.compress(raw));
        return b.toByteArray();
    }

    /**
     * u8 frame count, then per frame: u8 part count (1), 12-bit width and height, and the part
     * in 64 bits: ax ay bx by dx dy (10 bits each, b the inclusive corner) and transform 0 (4 bits).
     */
    byte[] frameTable() {
        Bytes b = new Bytes();
        b.write(frames.length);
        for (int[] f : frames) {
            b.write(1);
            // Width and height take 12 bits each in 3 bytes. Images are at most 511 wide, so they
            // fit.
            b.bits(f[2] << 12 | f[3], 3);
            // The low 24 bits hold dx, dy and the transform, all 0. For example, frame {16, 0, 16,
            // 16} gives a = (16, 0) and b = (31, 15).
            b.bits((long) f[0] << 54 | (long) f[1] << 44 | (long) (f[0] + f[2] - 1) << 34 | (long) (f[1] + f[3] - 1) << 24, 8);
        }
        return b.toByteArray();
    }
}

/** images.txt to the 76 base images; the font atlases 3, 18 and 19 come from the Font. */
class Images {
    static Picture[] parse(Path path, Font font) throws IOException {
        Picture[] pictures = new Picture[PackBuilder.TILES];
        // The atlases are drawn before images.txt is read, so a line that also lists one of these
        // tiles is rejected below.
        pictures[3] = font.atlas(0xFFFFFF, 0x000000, 0xC0C0C0);            // fonts 0-2: white, (unused) black, light grey
        pictures[18] = font.atlas(0x000000, 0x000080, 0xFFFFFF, 0x808080); // fonts 3-6: black, dark blue, white, mid grey
        pictures[19] = font.atlas(0x800000);                               // font 7: dark red
        List<String> lines = Source.lines(path);
        Picture fallback = null;
        for (Source.line = 0; Source.line < lines.size(); Source.line++) {
            String[] tok = Source.tokens(lines.get(Source.line));
            if (tok.length == 0)
                continue;
            if (tok[0].equals("default")) {
                if (fallback != null)
                    throw Source.fail("a second default line");
                fallback = placeholder(tok);
                continue;
            }
            int tile = Source.number(tok[0], 0, PackBuilder.TILES - 1, "tile");
            if (tile == 3 || tile == 18 || tile == 19)
                throw Source.fail("tile " + tile + " is a font atlas, which the builder draws");
            if (pictures[tile] != null)
                throw Source.fail("tile " + tile + " given twice");
            pictures[tile] = placeholder(tok);
        }
        Source.line = -1;
        for (int t = 0; t < pictures.length; t++)
            if (pictures[t] == null && (pictures[t] = fallback) == null)
                throw Source.fail("tile " + t + " is not listed and there is no default line");
        return pictures;
    }

    /** TILE W H FRAMES COLOUR... [outline]: plain-colour frames, or 1-px borders of them. */
    static Picture placeholder(String[] tok) {
        boolean outline = tok[tok.length - 1].equals("outline");
        // The five required tokens are TILE, W, H, FRAMES and one COLOUR, plus "outline" when it
        // is given.
        if (tok.length < (outline ? 6 : 5))
            throw Source.fail("expected TILE W H FRAMES COLOUR... [outline]");
        int w = Source.number(tok[1], 1, 511, "width"), h = Source.number(tok[2], 1, 511, "height");
        int[][] frames = null;
        if (!tok[3].equals("-")) {
            String[] size = tok[3].split("x");
            if (size.length != 2)
                throw Source.fail("frames must be - or FWxFH: " + tok[3]);
            int fw = Source.number(size[0], 1, w, "frame width"), fh = Source.number(size[1], 1, h, "frame height");
            // The frames must divide the image exactly, with at most 127 of them. The count is
            // written as a u8.
            if (w % fw != 0 || h % fh != 0 || w / fw * (h / fh) > 127)
                throw Source.fail("frames of " + tok[3] + " do not tile " + w + "x" + h + " (or more than 127)");
            frames = new int[w / fw * (h / fh)][];
            for (int i = 0; i < frames.length; i++)
                frames[i] = new int[] { i % (w / fw) * fw, i / (w / fw) * fh, fw, fh };
        }
        int[] colours = new int[tok.length - 4 - (outline ? 1 : 0)];
        for (int i = 0; i < colours.length; i++)
            colours[i] = Source.colour(tok[4 + i]);
        if (frames == null && colours.length > 1)
            throw Source.fail("an image without frames has one colour");
        List<Integer> palette = new ArrayList<>();
        if (outline)
            palette.add(0xFF00FF); // transparent
        for (int c : colours)
            if (palette.lastIndexOf(c) < (outline ? 1 : 0))
                palette.add(c);
        byte[] pixels = new byte[w * h];
        int[][] regions = frames != null ? frames : new int[][] { { 0, 0, w, h } };
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            // Colours repeat over the frames. For example, two colours over four frames give A B A
            // B.
            byte entry = (byte) palette.lastIndexOf(colours[i % colours.length]);
            for (int y = r[1]; y < r[1] + r[3]; y++)
                for (int x = r[0]; x < r[0] + r[2]; x++)
                    if (!outline || x == r[0] || y == r[1] || x == r[0] + r[2] - 1 || y == r[1] + r[3] - 1)
                        pixels[y * w + x] = entry;
        }
        return new Picture(w, h, new int[][] { palette.stream().mapToInt(Integer::intValue).toArray() }, outline, pixels, frames);
    }
}

/** zlib data, as the PNG IDAT chunk holds it. */
class Zlib {
    static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        Bytes out = new Bytes();
        byte[] buffer = new byte[4096];
        // deflate returns the number of bytes it filled, and the loop runs until all compressed
        // output is taken.
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        // Frees the Deflater's native memory at once.
        deflater.end();
        return out.toByteArray();
    }
}

/**
 * Sound 0: a standard MIDI file, format 0, one track, 96 ticks a beat at 120 beats a minute:
 * four bars of a simple tune (piano, channel 0) over a bass line (channel 1), made to loop.
 */
class Midi {
    /** {note, beats} per note. */
    static final int[][] MELODY = { { 64, 1 }, { 67, 1 }, { 72, 1 }, { 67, 1 }, { 69, 1 }, { 72, 1 }, { 76, 1 }, { 72, 1 },
                                    { 65, 1 }, { 69, 1 }, { 72, 1 }, { 74, 1 }, { 71, 1 }, { 74, 1 }, { 72, 2 } };
    /**
     * Melody and bass each add up to 16 beats, four bars of four.
     */
    static final int[][] BASS = { { 48, 4 }, { 45, 4 }, { 41, 4 }, { 43, 2 }, { 48, 2 } };
    static final int BEAT = 96;

    static byte[] tune() {
        List<int[]> events = new ArrayList<>(); // {tick, status, note, velocity}
        notes(events, MELODY, 0, 100);
        notes(events, BASS, 1, 80);
        // 0x8n sorts below 0x9n on any channel, so a note ending on a tick is released before one
        // starting there.
        events.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]); // at one tick, note-offs (8n) before note-ons (9n)

        Bytes track = new Bytes();
        // 0x07A120 is 500000, which is 120 beats a minute.
        track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 }, 0, 7); // tempo: 500000 us a beat
        track.write(new byte[] { 0, (byte) 0xC0, 0, 0, (byte) 0xC1, 32 }, 0, 6);           // programs: piano, acoustic bass
        int tick = 0;
        for (int[] e : events) {
            delta(track, e[0] - tick);
            tick = e[0];
            for (int i = 1; i < e.length; i++)
                track.write(e[i]);
        }
        // For example, the last note ends at tick 1512, and the track ends at 16 * 96 = 1536, so a
        // loop lasts exactly four bars.
        delta(track, 16 * BEAT - tick);
        track.write(new byte[] { (byte) 0xFF, 0x2F, 0 }, 0, 3); // end of track, after the fourth bar

        Bytes b = new Bytes();
        b.write(new byte[] { 'M', 'T', 'h', 'd' }, 0, 4);
        // The header chunk length, always 6.
        b.u32(6);
        b.u16(0); // format 0
        b.u16(1); // one track
        b.u16(BEAT);
        b.write(new byte[] { 'M', 'T', 'r', 'k' }, 0, 4);
        b.chunk(track.toByteArray());
        return b.toByteArray();
    }

    static void notes(List<int[]> events, int[][] notes, int channel, int velocity) {
        int tick = 0;
        for (int[] n : notes) {
            events.add(new int[] { tick, 0x90 | channel, n[0], velocity });
            // Notes sound for 7/8 of their length, so a one-beat note ends after 84 ticks and
            // leaves a gap before the next.
            events.add(new int[] { tick + n[1] * BEAT * 7 / 8, 0x80 | channel, n[0], 0 });
            tick += n[1] * BEAT;
        }
    }

    /** A variable-length delta time. */
    static void delta(Bytes b, int v) {
        // Writes a 7-bit group, with the continuation bit set, from the highest non-zero group
        // down. Values up to 28 bits are covered. For example, 1536 gives 0x8C 0x00.
        for (int shift = 21; shift > 0; shift -= 7)
            if (v >> shift != 0)
                b.write(0x80 | v >> shift & 0x7F);
        b.write(v & 0x7F);
    }
}
