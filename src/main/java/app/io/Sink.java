package app.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Receives a stream of bytes.
 *
 * <p>{@link Source} is the reading counterpart of this interface.
 */
public interface Sink extends Closeable, Flushable {

    /** Writes {@code byteCount} bytes from {@code source} to this sink. */
    void write(BufferedSource source, long byteCount);

    @Override
    void flush() throws IOException;

    /** Returns the timeout for this sink. */
    Timeout timeout();

    /**
     * Redeclared without IOException, so callers of close need not catch it.
     */
    @Override
    void close();
}
