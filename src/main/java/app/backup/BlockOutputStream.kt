/*
 * Splits a record's bytes into encrypted rows of the blocks table. Writes collect in an 8192-byte
 * buffer, and each full buffer, flush or close becomes one row numbered by part from 0. Each part
 * is encrypted with store.stageAad for the record and that part number, which is the same pairing
 * BlobInputStream checks when reading.
 */
package app.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.arrays.wipe
import java.io.OutputStream

class BlockOutputStream(
    private val store: RestoreDatabase,
    private val recordId: Long,
    private val database: SQLiteDatabase
) : OutputStream() {
    private val buffer = ByteArray(8192)
    private var count = 0
    private var part = 0L

    override fun write(b: Int) {
        buffer[count++] = b.toByte()
        if (count == buffer.size) flushBlock()
    }

    /**
     * Writing 10000 bytes into an empty buffer stores one 8192-byte block and leaves 1808 bytes
     * buffered.
     */
    override fun write(bytes: ByteArray, off: Int, len: Int) {
        require(off >= 0 && len >= 0 && off <= bytes.size - len)
        var offset = off
        var remaining = len
        while (remaining > 0) {
            val allowed = minOf(remaining, buffer.size - count)
            bytes.copyInto(buffer, count, offset, offset + allowed)
            count += allowed
            offset += allowed
            remaining -= allowed
            if (count == buffer.size) flushBlock()
        }
    }

    override fun flush() = flushBlock()

    override fun close() {
        try {
            flushBlock()
        } finally {
            buffer.wipe()
        }
    }

    // Encrypts the buffered bytes and stores them as the next block of the record
    private fun flushBlock() {
        // Skipping an empty buffer means no zero-length block is ever stored, as the reader's
        // 1..8192 size check requires.
        if (count == 0) return
        val bound = recordId
        val chunk = buffer.copyOf(count)
        val encrypted = try {
            store.cipher.encryptBytes(chunk, store.stageAad(bound, part))
        } finally {
            chunk.wipe()
        }
        try {
            database.insertOrThrow("blocks", null, ContentValues().apply {
                put("record", bound)
                put("part", part)
                put("secret", encrypted)
            })
            // Part and count advance only after the insert succeeds, so a failed insert keeps the
            // bytes buffered and reuses the same part number on the next flush.
            part = Math.addExact(part, 1L)
            count = 0
            buffer.wipe()
        } finally {
            encrypted.wipe()
        }
    }
}
