package app.io;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

/**
 * A {@link Sink} with convenience write methods.
 */
public interface BufferedSink extends Sink, WritableByteChannel {

    /**
     * Write methods return BufferedSink so that calls can be chained.
     */
    BufferedSink writeUtf8(String string);
    BufferedSink writeByteString(ByteString byteString);

    /** Writes a byte to this sink. */
    BufferedSink writeByte(int b);

    /** Writes a short to this sink. */
    BufferedSink writeShort(int s);

    /** Writes an int to this sink. */
    BufferedSink writeInt(int i);

    /** Writes a long to this sink. */
    BufferedSink writeDecimalLong(long v);

    /** Writes the contents of {@code source} to this sink. */
    BufferedSink write(byte[] source);

    /**
     * Keeps Sink's signature, so flushing may still throw IOException.
     */
    @Override
    void flush() throws IOException;
}
