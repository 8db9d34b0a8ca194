package app.io2

import java.io.EOFException
import app.io.g_2

/**
 * Helpers for reading text lines out of a buffered byte source.
 */
object LineUtils {
    /**
     * Read a single line from the source.
     *
     * @param source a data source to read from
     * @param newlineSize offset of the terminating '\n' in the source
     * @return the portion of the line before "\n" or "\r\n"
     */
    @Throws(EOFException::class)
    fun readUtf8Line(source: g_2, newlineSize: Long): String {
       // newlineSize is the index of '\n'. When the byte before it is '\r', that byte is left out
       // of the result and both terminator bytes are skipped.
       return if (newlineSize > 0 && source.g(newlineSize - 1) == '\r'.code.toByte()) {
         // Read everything until '\r\n', then skip the '\r\n'.
         val result = source.o(newlineSize - 1, Charsets.UTF_8)
         source.skip(2)  // '\r\n'.
         result
       } else {
         // Read everything until '\n', then skip the '\n'.
         val result = source.o(newlineSize, Charsets.UTF_8)
         source.skip(1)  // '\n'.
         result
       }
    }
    val HEX_DIGITS =
            "0123456789abcdef".toByteArray()
}
