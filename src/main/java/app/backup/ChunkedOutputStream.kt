/*
 * Buffers written bytes in 8192-byte steps and hands each full buffer, or each flush, to a
 * ChunkFileWriter. It calls listener before every copy step and on every flush, so a throw from
 * the listener stops the write. Buffered bytes reach the sink only through flush, so flush must
 * come before close.
 */
package app.backup

import app.arrays.wipe
import app.background.ChunkFileWriter
import java.io.OutputStream

class ChunkedOutputStream(
    val sink: ChunkFileWriter,
    private val listener: () -> Any?
) : OutputStream() {
    private val buffer = ByteArray(8192)
    private var count = 0
    var closed = false

    override fun write(b: Int) {
        check(!closed)
        buffer[count++] = b.toByte()
        if (count == buffer.size) flush()
    }

    override fun write(bytes: ByteArray, off: Int, len: Int) {
        require(off >= 0 && len >= 0 && off <= bytes.size - len)
        check(!closed)
        var offset = off
        var remaining = len
        while (remaining > 0) {
            listener.invoke()
            val allowed = minOf(remaining, buffer.size - count)
            bytes.copyInto(buffer, count, offset, offset + allowed)
            count += allowed
            offset += allowed
            remaining -= allowed
            if (count == buffer.size) flush()
        }
    }

    override fun flush() {
        check(!closed)
        listener.invoke()
        if (count == 0) return
        val bytes = buffer.copyOf(count)
        // Buffer and count are reset even when sink.write throws, so the bytes from a failed write
        // are dropped rather than kept for another try.
        try {
            sink.write(bytes)
        } finally {
            bytes.wipe()
            buffer.wipe()
            count = 0
        }
    }

    override fun close() {
        closed = true
        buffer.wipe()
        count = 0
        sink.close()
    }
}
