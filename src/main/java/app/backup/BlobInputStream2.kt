/*
 * Streams a record's stored blocks back as plain bytes. Each cursor row is decrypted only once the
 * previous block is used up, and both read methods serve bytes from that one buffer. Close wipes
 * the buffer and closes the cursor, and any later read fails the check in fillBuffer.
 */
package app.backup

import android.database.Cursor
import app.arrays.wipe
import java.io.InputStream

class BlobInputStream(
    private val cursor: Cursor,
    private val store: RestoreDatabase,
    private val recordId: Long
) : InputStream() {
    private var closed = false
    private var chunk = ByteArray(0)
    private var offset = 0
    private var position = 0L

    override fun read(): Int {
        if (!fillBuffer()) return -1
        return chunk[offset++].toInt() and 0xff
    }

    /**
     * Returns at most the rest of the current block, so a 10000-byte request against a fresh
     * 8192-byte block yields 8192, and callers must loop to get the rest.
     */
    override fun read(bytes: ByteArray, off: Int, len: Int): Int {
        require(off >= 0 && len >= 0 && off <= bytes.size - len)
        if (len == 0) return 0
        if (!fillBuffer()) return -1
        val count = minOf(len, chunk.size - offset)
        chunk.copyInto(bytes, off, offset, offset + count)
        offset += count
        return count
    }

    override fun close() {
        if (closed) return
        closed = true
        chunk.wipe()
        cursor.close()
    }

    // Decrypts the next stored block once the current one is used up
    private fun fillBuffer(): Boolean {
        check(!closed)
        if (offset < chunk.size) return true
        chunk.wipe()
        if (!cursor.moveToNext()) return false
        // Column 0 must match the expected part number, counting from 0, so a missing or
        // out-of-order row fails the read.
        require(cursor.getLong(0) == position)
        chunk = store.cipher.decryptBytes(
            cursor.getBlob(1),
            store.stageAad(recordId, position)
        )
        require(chunk.size in 1..8192)
        position = Math.addExact(position, 1L)
        offset = 0
        return true
    }
}
