package app.backup

import android.database.Cursor
import app.arrays.wipe
import app.background.KeyStoreCipher
import app.compat.CompatUtils.Companion.serializeRecordHeader
import org.json.JSONObject
import java.io.InputStream

/**
 * Reads back the parts QuarantineWriter stored. Cursor column 0 is the part number and column 1
 * the encrypted part; each part is decrypted with the header naming the namespace, key, record
 * kind and part number. At the end the part count and byte total must equal the stream-v1
 * manifest.
 */
class QuarantineInputStream(
    private val cursor: Cursor,
    private val manifest: JSONObject,
    private val cipher: KeyStoreCipher,
    private val namespace: String,
    private val originalKey: String,
    private val recordKind: Int,
) : InputStream() {
    private var closed = false
    private var chunk = ByteArray(0)
    private var offset = 0
    private var part = 0L
    private var total = 0L

    override fun read(): Int {
        if (!fillBuffer()) return -1
        return chunk[offset++].toInt() and 0xff
    }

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

    private fun fillBuffer(): Boolean {
        check(!closed)
        if (offset < chunk.size) return true
        chunk.wipe()
        if (!cursor.moveToNext()) {
            // A missing or extra part, or a changed byte total, makes the record unreadable.
            require(part == manifest.getLong("parts") && total == manifest.getLong("bytes"))
            return false
        }
        // Parts must arrive in order from 0.
        require(cursor.getLong(0) == part)
        chunk = cipher.decryptBytes(cursor.getBlob(1), serializeRecordHeader(namespace, originalKey, recordKind, part))
        // The writer stores parts of 1 to 8192 bytes.
        require(chunk.size in 1..8192)
        part = Math.addExact(part, 1L)
        total = Math.addExact(total, chunk.size.toLong())
        offset = 0
        return true
    }
}
