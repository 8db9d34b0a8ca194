package app.io

import java.io.OutputStream

/**
 * Drops every byte written to it; used where only the act of streaming matters, such as checking
 * a stored chunk's length.
 */
class DiscardingOutputStream : OutputStream() {
    override fun write(b: Int) = Unit

    override fun write(b: ByteArray, off: Int, len: Int) {
        require(off >= 0 && len >= 0 && off <= b.size - len)
    }
}
