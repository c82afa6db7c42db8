/*
 * Presents a resource, whole or split into numbered parts, as one seekable byte stream. readAt
 * turns an absolute offset into a chunk index and an offset inside it. It opens a chunk only when
 * the chunk changes or the target lies behind the current position, skips forward to the target,
 * and reads across chunk ends in a loop. position, chunkIndex, loadedChunk and the open stream are
 * shared by every read, and closeStream resets them.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file split into chunks of equal size.
 */
public final class ChunkedReader {

    private String resourceName;
    private int chunkCount;
    private long chunkSize;
    private long totalLength;
    /**
     * Absolute offset in the whole file of the next byte to read.
     */
    private long position;
    private long chunkOffset;

    private int chunkIndex = 0;
    /**
     * Index of the chunk whose stream is open; -1 when none is.
     */
    private int loadedChunk = -1;

    /**
     * Set for a backward seek, so openChunk reopens a chunk even though it is already loaded.
     */
    private boolean forceReload = false;
    private InputStream stream = null;

    /**
     * Returns false and keeps the stream when the wanted chunk is open and no reload is forced;
     * otherwise it closes the old stream and opens the chunk, throwing IOException for an index
     * outside 0 to chunkCount - 1.
     */
    private boolean openChunk() throws IOException {
        if (this.chunkIndex == this.loadedChunk && !this.forceReload) {
            return false;
        }

        this.loadedChunk = this.chunkIndex;

        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
            System.gc();
        }

        if (this.chunkIndex < 0 || this.chunkIndex >= this.chunkCount) {
            throw new IOException();
        }

        if (this.chunkCount == 1) {
            this.stream = this.getClass().getResourceAsStream(this.resourceName);
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(this.resourceName);
            sb.append(".");
            // Part names count from 1, so chunk index 0 opens name.1.
            sb.append(this.chunkIndex + 1);
            this.stream = this.getClass().getResourceAsStream(sb.toString());
        }

        return true;
    }

    public ChunkedReader(String resourceName, long chunkSize, long totalLength, int chunkCount) {
        this.chunkSize = chunkSize;
        this.totalLength = totalLength;
        this.resourceName = resourceName;
        this.chunkCount = chunkCount;

        try {
            this.openChunk();
        } catch (IOException e) {
            // ignored
        }

        this.position = 0L;
        this.chunkOffset = 0L;
    }

    public final int readByte() throws IOException {
        byte[] tmp = new byte[1];
        this.readAt(-1L, tmp);
        return tmp[0] & 0xFF;
    }

    // offsets: offset==-1 means "continue from current position"
    public final int readAt(long offset, byte[] out) throws IOException {
        // A backward seek reopens the stream, because skip only moves forward. After closeStream
        // the file is opened again at its start.
        if (this.chunkCount == 1) {
            if (this.stream == null) {
                this.openChunk();
            }
            if (offset != -1L) {
                long toSkip;

                // For example, at position 100 an offset of 40 reopens the resource and skips 40
                // bytes, while an offset of 150 skips only 50.
                if (offset < this.position) {
                    this.stream.close();
                    this.stream = null;
                    System.gc();
                    this.stream = this.getClass().getResourceAsStream(this.resourceName);
                    toSkip = offset;
                } else {
                    toSkip = offset - this.position;
                }

                this.position = offset;
                this.skipFully(toSkip);
            }

            this.readFully(out);
            this.position += out.length;
            return out.length;
        }

        // Taken before position moves: how far the open stream has already read into the current
        // chunk.
        long streamRel = this.position - this.chunkIndex * this.chunkSize;

        if (offset != -1L) {
            this.forceReload = offset < this.position;
            this.position = offset;
        } else {
            offset = this.position;
            this.forceReload = false;
        }

        // With chunkSize 1000, offset 2500 gives chunk 2 and chunkOffset 500.
        this.chunkIndex = (int) (offset / this.chunkSize);

        boolean sameChunk = this.loadedChunk == this.chunkIndex;
        // A reload is kept only for the chunk already open; a different chunk is opened fresh
        // anyway.
        this.forceReload = this.forceReload && sameChunk;
        this.chunkOffset = offset - this.chunkIndex * this.chunkSize;

        if (this.chunkIndex != this.loadedChunk || this.forceReload) {
            this.openChunk();
        }

        // A freshly opened stream sits at its chunk's start and skips the whole chunkOffset; a
        // stream left open skips only the gap from where it stands.
        if (!sameChunk) {
            this.skipFully(this.chunkOffset);
        } else if (this.forceReload) {
            this.skipFully(this.chunkOffset);
        } else if (this.chunkOffset != streamRel) {
            this.skipFully(this.chunkOffset - streamRel);
        }

        int remaining = out.length;
        int destPos = 0;

        // Repeats while the request runs past the current chunk's end: each pass reads that
        // chunk's remaining bytes, then moves position to the next chunk's start and opens it. For
        // example, chunkSize 1000, position 2900 and a 300-byte request read 100 bytes from chunk
        // 2 and 200 from chunk 3.
        while (this.position + remaining > this.chunkIndex * this.chunkSize + (this.chunkIndex == this.chunkCount ? this.totalLength : this.chunkSize)) {
            byte[] tmp = new byte[(int) (this.chunkIndex * this.chunkSize + (this.chunkIndex == this.chunkCount ? this.totalLength : this.chunkSize) - this.position)];

            this.readFully(tmp);

            System.arraycopy(
                    tmp, 0,
                    out, destPos,
                    (int) (this.chunkIndex * this.chunkSize + (this.chunkIndex == this.chunkCount ? this.totalLength : this.chunkSize) - this.position)
            );

            remaining = (int) (remaining - (this.chunkIndex * this.chunkSize + (this.chunkIndex == this.chunkCount ? this.totalLength : this.chunkSize) - this.position));
            destPos += (int) (this.chunkIndex * this.chunkSize + (this.chunkIndex == this.chunkCount ? this.totalLength : this.chunkSize) - this.position);

            // continue with the next chunk
            this.chunkIndex++;
            this.position = this.chunkIndex * this.chunkSize;

            if (this.chunkIndex != this.loadedChunk || this.forceReload) {
                this.openChunk();
            }
        }

        byte[] last = new byte[remaining];
        this.readFully(last);
        System.arraycopy(last, 0, out, destPos, remaining);

        this.position += remaining;
        // Equals out.length, since each pass moved what it read from remaining into destPos.
        return destPos + remaining;
    }

    /**
     * Fills out from the stream, which may return fewer bytes than asked for; stops at its end.
     */
    private void readFully(byte[] out) throws IOException {
        for (int n = 0, got = 0; n < out.length && got >= 0; n += got) {
            got = this.stream.read(out, n, out.length - n);
        }
    }

    /**
     * Skips n bytes, though the stream may skip fewer at a time; stops at its end.
     */
    private void skipFully(long n) throws IOException {
        for (long got = 0; n > 0 && got >= 0; n -= got) {
            got = this.stream.skip(n);
            if (got <= 0) {
                // When skip makes no progress, one byte is read instead, and the end of the stream
                // ends the loop.
                got = this.stream.read() < 0 ? -1 : 1;
            }
        }
    }

    /**
     * Returns false when nothing is open or closing fails; otherwise the reader is back at offset
     * zero with no chunk loaded.
     */
    public final boolean closeStream() {
        try {
            if (this.stream == null) {
                return false;
            }

            this.stream.close();
            this.stream = null;
            System.gc();

            this.loadedChunk = -1;
            this.position = 0L;
            this.chunkOffset = 0L;
            this.chunkIndex = 0;
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
