package app.io;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

/**
 * A {@link Source} with convenience read methods.
 */
public interface BufferedSource2 extends Source, ReadableByteChannel {

    /** Requires {@code byteCount} bytes to be available. */
    void require(long byteCount) throws EOFException;

    /** Reads and discards the next {@code byteCount} bytes from this source. */
    void skip(long byteCount) throws EOFException;

    /** Reads a byte. */
    byte readByte() throws EOFException;

    /** Reads a short. */
    short readShort() throws EOFException;

    /** Reads an int. */
    int readInt() throws EOFException;

    /** Reads {@code byteCount} bytes as a UTF-8 string. */
    String readUtf8(long byteCount) throws EOFException;

    /** Reads a line as a string. */
    String readUtf8Line() throws EOFException;

    /** Reads {@code byteCount} bytes and returns them in a ByteString. */
    ByteString readByteString(long byteCount) throws EOFException;

    /** Reads a long from the source. */
    long readDecimalLong() throws EOFException;

    /** Returns an InputStream reading from this source. */
    InputStream inputStream();
}
