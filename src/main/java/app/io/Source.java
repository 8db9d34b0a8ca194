package app.io;

import java.io.Closeable;

/**
 * Supplies a stream of bytes.
 */
public interface Source extends Closeable {
    /**
     * Reads up to {@code byteCount} bytes into {@code sink}.
     *
     * @param sink the buffer to write data into.
     * @param byteCount the maximum number of bytes to read from the source.
     */
    long read(BufferedSource sink, long byteCount);

    /** Returns the timeout of this source. */
    Timeout timeout();
}
