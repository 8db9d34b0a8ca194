/*
 * Writes a record's bytes as encrypted rows of backup_quarantine_parts, buffering 8192 bytes at a
 * time. The part counter and the byte total are LongRef values owned by the caller, so several
 * writers and the caller share one running part number and one total. Each part is encrypted with
 * a header from serializeRecordHeader, built from the namespace, originalKey, record type and part
 * number.
 */
package app.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.arrays.wipe
import app.background.KeyStoreCipher
import app.backup.snapshot.StoredRecord
import app.compat.CompatUtils.Companion.serializeRecordHeader
import java.io.OutputStream

class QuarantineWriter(
    private val cipher: KeyStoreCipher,
    private val namespace: String,
    private val originalKey: String,
    private val record: StoredRecord,
    private val partCounter: kotlin.jvm.internal.Ref.LongRef,
    private val database: SQLiteDatabase,
    private val totalBytes: kotlin.jvm.internal.Ref.LongRef
) : OutputStream() {
    private val buffer = ByteArray(8192)
    private var size = 0

    override fun write(b: Int) {
        buffer[size++] = b.toByte()
        if (size == buffer.size) flushBuffer()
    }

    /**
     * Writing 20000 bytes from an empty buffer and then closing stores parts n, n+1 and n+2 of
     * 8192, 8192 and 3616 bytes, and adds 20000 to totalBytes.
     */
    override fun write(value: ByteArray, offset: Int, length: Int) {
        require(offset >= 0 && length >= 0 && offset <= value.size - length)
        var position = offset
        var remaining = length
        while (remaining > 0) {
            val copied = minOf(remaining, buffer.size - size)
            value.copyInto(buffer, size, position, position + copied)
            size += copied
            position += copied
            remaining -= copied
            if (size == buffer.size) flushBuffer()
        }
    }

    override fun flush() = flushBuffer()

    override fun close() {
        try {
            flushBuffer()
        } finally {
            buffer.wipe()
        }
    }

    // Encrypts the buffered bytes and stores them as the next quarantine part
    private fun flushBuffer() {
        if (size == 0) return
        val chunk = buffer.copyOf(size)
        val encrypted = try {
            cipher.encryptBytes(
                chunk,
                serializeRecordHeader(namespace, originalKey, record.type, partCounter.element)
            )
        } finally {
            chunk.wipe()
        }
        try {
            database.insertOrThrow("backup_quarantine_parts", null, ContentValues().apply {
                put("namespace", namespace)
                put("original_key", originalKey)
                put("record_kind", record.type)
                put("part", partCounter.element)
                put("secret", encrypted)
            })
        } finally {
            encrypted.wipe()
        }
        // The counters move only after the insert succeeds, so a failed insert leaves size and the
        // buffer unchanged. Math.addExact throws on overflow rather than wrapping.
        partCounter.element = Math.addExact(partCounter.element, 1L)
        totalBytes.element = Math.addExact(totalBytes.element, size.toLong())
        size = 0
        buffer.wipe()
    }
}
