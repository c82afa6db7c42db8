import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * ChunkedReader over test resources: chunked.txt (30 bytes "A".."Z","a".."d") and the same bytes
 * split into chunked.txt.1 .. .3 of 10 bytes each.
 */
public class ChunkedReaderUnitTest {

    private static String read(ChunkedReader r, long offset, int length) throws IOException {
        byte[] out = new byte[length];
        assertEquals(length, r.readAt(offset, out));
        return new String(out);
    }

    @Test
    public void seeksAcrossChunksForwardAndBackward() throws IOException {
        // 10-byte chunks, 30 bytes, 3 files; offsets count across the whole stream.
        ChunkedReader r = new ChunkedReader("/chunked.txt", 10, 30, 3);
        assertEquals("Zab", read(r, 25, 3)); // straight into chunk 3
        // Bytes 5-14 span chunks 1 and 2.
        assertEquals("FGHIJKLMNO", read(r, 5, 10)); // back to chunk 1, across into chunk 2
        assertEquals("PQ", read(r, -1, 2)); // continues
        // Offset 11 lies in chunk 2, which is already open.
        assertEquals("LMN", read(r, 11, 3)); // back inside the open chunk
        assertEquals("STUV", read(r, 18, 4)); // forward inside it, then across
        assertEquals('W', r.readByte());
        assertEquals("cd", read(r, 28, 2)); // up to the very end
    }

    @Test
    public void singleFileSeeksBackByReopening() throws IOException {
        // Single-file mode, as ImageLoader uses it.
        ChunkedReader r = new ChunkedReader("/chunked.txt", Long.MAX_VALUE, 0L, 1);
        assertEquals("UVWXY", read(r, 20, 5));
        assertEquals("CDE", read(r, 2, 3));
        assertEquals("FG", read(r, -1, 2));
        assertEquals("J", read(r, 9, 1));
        assertTrue(r.closeStream());
        // After closeStream, offset -1 continues from byte 0.
        assertEquals("AB", read(r, -1, 2)); // closing rewinds: the next read opens it again
    }

    /** A stream that hands out at most 3 bytes per read, as JAR entry streams do. */
    private static void trickle(ChunkedReader r) throws Exception {
        // Swaps the private field by reflection, so the field name must match.
        Field f = ChunkedReader.class.getDeclaredField("stream");
        f.setAccessible(true);
        f.set(r, new FilterInputStream((InputStream) f.get(r)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // At most 3 bytes per read, so readAt must loop until the buffer is full.
                return super.read(b, off, Math.min(len, 3));
            }

            public int read(byte[] b) throws IOException {
                return read(b, 0, b.length);
            }
        });
    }

    @Test
    public void shortReadsStillFillTheBuffer() throws Exception {
        ChunkedReader single = new ChunkedReader("/chunked.txt", Long.MAX_VALUE, 0L, 1);
        trickle(single);
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcd", read(single, 0, 30));

        ChunkedReader chunks = new ChunkedReader("/chunked.txt", 10, 30, 3);
        trickle(chunks);
        assertEquals("ABCDEFGH", read(chunks, 0, 8));
        trickle(chunks);
        assertEquals("IJKLMNO", read(chunks, -1, 7)); // the rest of chunk 1 comes short
    }
}
