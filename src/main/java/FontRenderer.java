/*
 * Parses packed bitmap font data into per-table glyph records, then measures, wraps and draws byte
 * strings with them. loadFont fills charIndexes, which maps a char to a glyph index, and glyphs,
 * which holds a 4-byte header (part count, advance, left bearing, right bearing) followed by
 * 5-byte image parts. Both live in the table that fontTableIndex picks for a font id, and several
 * ids share one table. measureRange and drawTextRange apply the same advance, bearing and spacing
 * rules, so a measured width matches the drawn width, and wrapLines is built on measureRange. A
 * font's table must be loaded before any other call uses that font, since lookups dereference its
 * Hashtable.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

	/**
	 * Indexed by font id; gives the image that drawGlyph and drawTextRange fetch through
	 * ImageLoader.
	 */
	public final static int[] imageIds = { 3, 16777219, 33554435, 18, 16777234, 33554450, 50331666, 19 };
	/**
	 * Maps font ids to tables: ids 0 to 2 use table 0, ids 3 to 6 use table 1, and id 7 uses table
	 * 2.
	 */
	private static byte[] fontTableIndex = { 0, 0, 0, 1, 1, 1, 1, 2 };
	/**
	 * Extra pixels added after each glyph, indexed by font id.
	 */
	private static byte[] letterSpacing = { 0, 0, 0, 1, 1, 1, 1, 1, 1 };
	private static int[] fontHeights = new int[4];
	private static Hashtable[] charIndexes = new Hashtable[4];
	private static byte[][][] glyphs = new byte[4][][];

	/**
	 * Returns at once if the table is already filled, so a second font id sharing that table never
	 * parses its own data.
	 */
	static boolean loadFont(byte[] d, int fontId, int colorProfile) {
		if (charIndexes[fontTableIndex[fontId]] != null) {
			return true;
		}
		int fontOffset = 0;
		// The first byte is an unsigned glyph count, from 0 to 255.
		int numChars = d[fontOffset] < 0 ? d[fontOffset] + 256 : d[fontOffset];
		fontOffset++;
		charIndexes[fontTableIndex[fontId]] = new Hashtable(numChars);
		glyphs[fontTableIndex[fontId]] = new byte[numChars][];
		fontHeights[fontTableIndex[fontId]] = d[fontOffset];
		fontOffset++;
		for (int glyphIndex = 0; glyphIndex < numChars; glyphIndex++) {
			// Glyph metric regions
			int adv;
			int bearingL;
			int bearingR;
			int partCount;
			// The first bit selects the long header (with bearings) or the short one
			if (BitReader.readBits(1, d, fontOffset << 3, false) > 0) {
				adv = BitReader.readBits(7, d, (fontOffset << 3) + 1, false);
				bearingL = BitReader.readBits(5, d, (fontOffset << 3) + 8, false);
				// Five-bit two's complement: a raw 30 becomes -2.
				if (bearingL > 15) {
					bearingL -= 32;
				}
				bearingR = BitReader.readBits(5, d, (fontOffset << 3) + 13, false);
				if (bearingR > 15) {
					bearingR -= 32;
				}
				partCount = BitReader.readBits(6, d, (fontOffset << 3) + 18, false);
				fontOffset += 3;
			} else {
				adv = BitReader.readBits(9, d, (fontOffset << 3) + 1, false);
				bearingL = 0;
				bearingR = 0;
				partCount = BitReader.readBits(6, d, (fontOffset << 3) + 10, false);
				fontOffset += 2;
			}

			// Reads a two-byte big-endian code point that follows the header.
			int codePoint = (d[fontOffset] > 0 ? d[fontOffset] << 8 : d[fontOffset] + 256 << 8) + (d[fontOffset + 1] >= 0 ? d[fontOffset + 1] : d[fontOffset + 1] + 256);
			fontOffset += 2;
			charIndexes[fontTableIndex[fontId]].put(new Character((char) codePoint), new Integer(glyphIndex));
			// Each part is 5 bytes, copied verbatim after the 4-byte header.
			int dataLength = partCount * 5;
			glyphs[fontTableIndex[fontId]][glyphIndex] = new byte[dataLength + 4];
			glyphs[fontTableIndex[fontId]][glyphIndex][0] = (byte) partCount;
			glyphs[fontTableIndex[fontId]][glyphIndex][1] = (byte) adv;
			glyphs[fontTableIndex[fontId]][glyphIndex][2] = (byte) bearingL;
			glyphs[fontTableIndex[fontId]][glyphIndex][3] = (byte) bearingR;
			System.arraycopy(d, fontOffset, glyphs[fontTableIndex[fontId]][glyphIndex], 4, dataLength);
			fontOffset += partCount * 5;
		}

		return true;
	}

	private static int indexOfChar(char c, int fontId) {
		Integer index;
		if ((index = (Integer) charIndexes[fontTableIndex[fontId]].get(new Character(c))) == null) {
			return -1;
		}
		return index.intValue();
	}

	static int measureText(byte[] d, int fontId) {
		return measureRange(d, 0, d.length, fontId);
	}

	/**
	 * A char with no glyph adds 5 pixels, except a newline, which adds nothing. Example: two
	 * glyphs with advance 6, bearings -1 and -2, and spacing 1 give 6-2+1=5 for the first, whose
	 * left bearing is skipped, then 6-1-2+1=4, for a total of 9.
	 */
	static int measureRange(byte[] text, int start, int end, int fontId) {
		int width = 0;
		int i = start - 1;
		while (++i < end) {
			char ch;
			int glyphIndex;
			if ((glyphIndex = indexOfChar(ch = charAt(text, i), fontId)) == -1) {
				if (ch != '\n') {
					width += 5;
				}
				continue;
			}
			width += glyphs[fontTableIndex[fontId]][glyphIndex][1];
			// Only negative bearings narrow the width; positive bearings are ignored. As in
			// drawTextRange, the first character's left bearing is not applied.
			if (glyphs[fontTableIndex[fontId]][glyphIndex][2] < 0 && i != start) {
				width += glyphs[fontTableIndex[fontId]][glyphIndex][2];
			}
			if (glyphs[fontTableIndex[fontId]][glyphIndex][3] < 0) {
				width += glyphs[fontTableIndex[fontId]][glyphIndex][3];
			}
			width += letterSpacing[fontId];
		}

		return width;
	}

	static int fontHeight(int fontId) {
		return fontHeights[fontTableIndex[fontId]];
	}

	/**
	 * Returns line start offsets beginning with 0; when the last line fits, the final entry is
	 * d.length.
	 */
	public static int[] wrapLines(byte[] d, int maxWidth, int fontId) {
		// The first line start, at most one break per byte, and the end: up to four entries for
		// short text, otherwise two more than there are bytes.
		int[] breaks = new int[4];
		if (d.length >= 3) {
			breaks = new int[d.length + 2];
		}

		int lineCount = 0;
		int lastBreak = 0;
		breaks[lineCount++] = 0;
		int charPos = -1;

		char ch;
		while (++charPos < d.length) {
			if ((ch = charAt(d, charPos)) == '\n' || ch == ' ') {
				// On overflow, the code breaks at the last space after the line start and rescans
				// from it. With no such space, it grows the segment from one char past the start
				// until it reaches maxWidth, then breaks one char earlier.
				if (measureRange(d, breaks[lineCount - 1], charPos, fontId) > maxWidth) {
					if (lastBreak > breaks[lineCount - 1]) {
						breaks[lineCount++] = lastBreak;
						charPos = lastBreak - 1;
					} else {
						charPos = breaks[lineCount - 1] + 1;

						while (measureRange(d, breaks[lineCount - 1], charPos, fontId) < maxWidth) {
							charPos++;
						}

						charPos--;
						breaks[lineCount++] = charPos;
						charPos--;
					}
				} else if (ch == '\n') {
					// A newline within the width forces a break at its own offset.
					breaks[lineCount++] = charPos;
				}

				if (ch == ' ') {
					lastBreak = charPos;
				}
			}

			// The trailing segment gets the same overflow check; if it fits, d.length closes the
			// list.
			if (charPos == d.length - 1) {
				if (measureRange(d, breaks[lineCount - 1], d.length, fontId) > maxWidth) {
					if (lastBreak > breaks[lineCount - 1]) {
						breaks[lineCount++] = lastBreak;
						charPos = lastBreak - 1;
					} else {
						charPos = breaks[lineCount - 1] + 1;

						while (measureRange(d, breaks[lineCount - 1], charPos, fontId) < maxWidth) {
							charPos++;
						}

						charPos--;
						breaks[lineCount++] = charPos;
						charPos--;
					}
				} else {
					breaks[lineCount++] = d.length;
				}
			}
		}

		int[] result = new int[lineCount];
		System.arraycopy(breaks, 0, result, 0, lineCount);
		return result;
	}

	/**
	 * Treats bytes as unsigned, so -23 becomes char 233.
	 */
	private static char charAt(byte[] d, int index) {
		if (d[index] < 0) {
			return (char) (d[index] + 256);
		} else {
			return (char) d[index];
		}
	}

	private static void drawGlyph(char c, int x, int y, Graphics g, int fontId) {
		int glyphIndex;
		// A char with no glyph is shown as a red box, 4 pixels wide and one font height tall.
		if ((glyphIndex = indexOfChar(c, fontId)) < 0) {
			g.setColor(16711680);
			g.fillRect(x, y, 4, fontHeight(fontId));
			return;
		}
		Image img = ImageLoader.loadImage(imageIds[fontId]);

		int p = -1;

		// Each glyph part is 40 bits, following a 4-byte header
		while (++p < glyphs[fontTableIndex[fontId]][glyphIndex][0]) {
			// Parts start after the 32-bit header. Width and height fields store size minus one,
			// giving 1 to 32 pixels, and the destination offsets are 0 to 31. Anchor 20 is
			// TOP|LEFT.
			int bitOffset = p * 40 + 32;
			int srcX = BitReader.readBits(10, glyphs[fontTableIndex[fontId]][glyphIndex], bitOffset, false);
			int srcY = BitReader.readBits(10, glyphs[fontTableIndex[fontId]][glyphIndex], bitOffset + 10, false);
			int srcW = BitReader.readBits(5, glyphs[fontTableIndex[fontId]][glyphIndex], bitOffset + 20, false) + 1;
			int srcH = BitReader.readBits(5, glyphs[fontTableIndex[fontId]][glyphIndex], bitOffset + 25, false) + 1;
			int destX = x + BitReader.readBits(5, glyphs[fontTableIndex[fontId]][glyphIndex], bitOffset + 30, false);
			int destY = y + BitReader.readBits(5, glyphs[fontTableIndex[fontId]][glyphIndex], bitOffset + 35, false);

			g.drawRegion(img, srcX, srcY, srcW, srcH, 0, destX, destY, 20);
		}
	}

	static void drawText(byte[] d, int x, int y, Graphics g, int fontId) {
		drawTextRange(d, 0, d.length, x, y, g, fontId);
	}

	static void drawTextRange(byte[] bytes, int start, int end, int x, int y, Graphics g, int fontId) {
		// If the font image cannot be loaded, the literal string "null" is drawn instead.
		if (ImageLoader.loadImage(imageIds[fontId]) == null) {
			g.drawString("null", x, y, 20);
			return;
		}
		int offsetX = 0;
		int i = start - 1;

		while (++i < end) {
			char ch;
			// Newlines are skipped without moving the pen or starting a new line.
			if ((ch = charAt(bytes, i)) != '\n') {
				int glyphIndex;
				if ((glyphIndex = indexOfChar(ch, fontId)) == -1) {
					drawGlyph(ch, x + offsetX, y, g, fontId);
					offsetX += 5;
					continue;
				}

				// The left bearing shifts the glyph left before drawing, as measureRange does.
				if (glyphs[fontTableIndex[fontId]][glyphIndex][2] < 0 && i != start) {
					offsetX += glyphs[fontTableIndex[fontId]][glyphIndex][2];
				}

				drawGlyph(ch, x + offsetX, y, g, fontId);
				offsetX += glyphs[fontTableIndex[fontId]][glyphIndex][1];
				if (glyphs[fontTableIndex[fontId]][glyphIndex][3] < 0) {
					offsetX += glyphs[fontTableIndex[fontId]][glyphIndex][3];
				}

				offsetX += letterSpacing[fontId];
			}

		}
	}

}
