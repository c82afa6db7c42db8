/**
 * Byte-array helpers for ASCII text: decimal formatting of ints, range copying, search and replace
 * of byte sequences, and upper-casing. Each returns a new array, or the input itself where nothing
 * changes.
 */
public final class ByteCodec {

    /**
     * Writes digits right to left into a 33-byte scratch buffer and copies out the used tail; e.g.
     * -42 yields the bytes "-42".
     */
    public static byte[] intToDecimalBytes(int value) {
        byte[] scratch = new byte[33];
        int pos = 33;
        boolean negative = value < 0;
        // Widening to long before negating keeps Integer.MIN_VALUE positive.
        long num = negative ? -(long) value : value;

        // The pos == 33 test forces one pass, so zero produces "0" rather than an empty array.
        while (num > 0 || pos == 33) {
            int digit = (int) (num % 10);
            num /= 10;
            scratch[--pos] = (byte) ('0' + digit);
        }

        while (33 - pos < 0) {
            scratch[--pos] = '0';
        }

        if (negative) {
            scratch[--pos] = '-';
        }

        byte[] out = new byte[33 - pos];
        System.arraycopy(scratch, pos, out, 0, out.length);
        return out;
    }

    /**
     * Returns null when length exceeds the source or offset is past its end; other out-of-range
     * pairs make System.arraycopy throw.
     */
    public static byte[] copyRange(byte[] source, int offset, int length) {
        if (length > source.length || offset >= source.length) {
            return null;
        }
        byte[] out = new byte[length];
        System.arraycopy(source, offset, out, 0, length);
        return out;
    }

    public static byte[] replaceSequence(byte[] data, byte[] pattern, byte[] replacement) {
        return replaceSequences(data, pattern, new byte[][]{replacement});
    }

    /**
     * Replaces the first replacements.length matches of pattern, using the i-th replacement for
     * the i-th match; later matches stay, and a null replacement deletes its match. Returns data
     * itself when there is nothing to do or no match. A first pass sizes the output, a second
     * copies.
     */
    public static byte[] replaceSequences(byte[] data, byte[] pattern, byte[][] replacements) {
        if (data == null || pattern == null || pattern.length == 0 || replacements.length == 0) {
            return data;
        }

        int matched = 0;
        int matchCount = 0;
        int readPos = 0;
        // Non-overlapping matches can number at most data.length / pattern.length.
        int[] matchIndices = new int[data.length / pattern.length + 1];
        int resultLength = 0;

        while (readPos < data.length) {
            if (data[readPos] == pattern[matched]) {
                matched++;
            } else {
                // A failed partial match is tried again from the byte after its start, so this
                // byte is checked as a new start too; e.g. "%%U" still matches "%U".
                readPos -= matched;
                resultLength -= matched;
                matched = 0;
            }

            if (matched == pattern.length) {
                resultLength -= matched;
                // Records where the replacement starts in the output: for "ab%Ucd" with "%U" and
                // "X" this is 2, and the result is "abXcd", length 5.
                matchIndices[matchCount] = resultLength + 1;
                if (replacements[matchCount] != null) {
                    resultLength += replacements[matchCount].length;
                }
                matched = 0;
                matchCount++;
                if (matchCount == replacements.length) {
                    // Once every replacement is used, the unread rest is counted and scanning
                    // stops.
                    resultLength += data.length - readPos;
                    break;
                }
            }

            readPos++;
            resultLength++;
        }

        if (matchCount <= 0) {
            return data;
        }

        byte[] out = new byte[resultLength];
        readPos = 0;
        int sourceOffset = 0;

        // readPos now counts output bytes and sourceOffset input bytes; each match skips
        // pattern.length input bytes.
        for (int i = 0; i < matchCount; i++) {
            if (readPos < matchIndices[i]) {
                int chunk = matchIndices[i] - readPos;
                System.arraycopy(data, sourceOffset, out, readPos, chunk);
                sourceOffset += chunk;
                readPos = matchIndices[i];
            }

            if (replacements[i] != null) {
                System.arraycopy(replacements[i], 0, out, readPos, replacements[i].length);
                readPos += replacements[i].length;
            }

            sourceOffset += pattern.length;
        }

        if (readPos < out.length) {
            System.arraycopy(data, sourceOffset, out, readPos, out.length - readPos);
        }

        return out;
    }

    /**
     * Only ASCII a to z change; every other byte, including values above 127, is copied as is.
     */
    public static byte[] toUpperAscii(byte[] source) {
        if (source == null) {
            return null;
        }

        byte[] out = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            byte value = source[i];
            char ch = (char) (value & 0xFF);
            if (ch >= 'a' && ch <= 'z') {
                out[i] = (byte) (ch - 32);
            } else {
                out[i] = value;
            }
        }
        return out;
    }
}
