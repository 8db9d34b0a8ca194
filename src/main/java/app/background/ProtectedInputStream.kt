package app.background

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Blocks must be read in order: each one's header is built from its running index.
 */
internal class ProtectedInputStream(
    private val source: DataInputStream,
    private val store: DeviceStore,
    private val associatedData: String,
) : InputStream() {
    private var buffer = ByteArray(0)
    private var offset = 0
    private var blockIndex = 0L
    private var payloadBytes = 0L
    private var complete = false

    override fun read(): Int {
        if (!fill()) return -1
        return buffer[offset++].toInt() and 0xff
    }

    override fun read(bytes: ByteArray, position: Int, length: Int): Int {
        // Written as a subtraction so position + length cannot overflow.
        require(position >= 0 && length >= 0 && position <= bytes.size - length)
        if (length == 0) return 0
        if (!fill()) return -1
        val count = minOf(length, buffer.size - offset)
        buffer.copyInto(bytes, position, offset, offset + count)
        offset += count
        return count
    }

    override fun close() {
        buffer.fill(0)
        source.close()
    }

    // Reads and decrypts the next block; a block marked 0 is the footer holding the total payload length.
    private fun fill(): Boolean {
        // Unread bytes from the current block are served before another block is read.
        if (offset < buffer.size) return true
        if (complete) return false
        buffer.fill(0)
        val length = source.readInt()
        // Accepts 29 to 8220 bytes: at least a 12-byte nonce, 16-byte tag and 1 marker byte, and
        // at most 8192 plaintext bytes, so 8191 payload bytes.
        if (length !in 29 until 8221) throw IOException("Invalid protected block")
        val block = ByteArray(length)
        source.readFully(block)
        val plain = try {
            store.cipher.decryptBytes(block, store.fileHeader(associatedData, blockIndex++))
        } catch (failure: Exception) {
            throw IOException(
                "Protected file authentication failed (${failure.javaClass.simpleName})",
            )
        }
        val marker = plain[0].toInt()
        if (marker == 0) {
            // The footer is the marker plus an 8-byte big-endian count that must equal the bytes
            // delivered, and the stream must end there, so truncated or extended files are
            // rejected.
            val valid = plain.size == 9 && ByteBuffer.wrap(plain, 1, 8).long == payloadBytes &&
                source.read() == -1
            plain.fill(0)
            if (!valid) throw IOException("Invalid protected footer")
            complete = true
            buffer = ByteArray(0)
            return false
        }
        if (marker != 1 || plain.size < 2) {
            plain.fill(0)
            throw IOException("Invalid protected data")
        }
        buffer = plain.copyOfRange(1, plain.size)
        plain.fill(0)
        offset = 0
        // Throws on overflow instead of wrapping to a wrong total.
        payloadBytes = Math.addExact(payloadBytes, buffer.size.toLong())
        return true
    }
}
