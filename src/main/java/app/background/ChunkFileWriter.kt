/*
 * Streams bytes into the store's partial file as encrypted chunks, each written as an int length
 * followed by its ciphertext, after a fixed int written at construction. write splits input into
 * pieces, flags each with a leading 1 byte and passes it to writeChunk. writeChunk numbers every
 * chunk and encrypts it with a header built from the name and that number. finish adds a closing
 * chunk, syncs and renames the partial file to its final name, while close without a successful
 * finish deletes the partial file.
 */
package app.background

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.min

/**
 * Writes a file as length-prefixed encrypted chunks into a partial file and renames it on [finish].
 */
class ChunkFileWriter(val store: DeviceStore, val name: String) : Closeable {
    /**
     * Sum of caller bytes accepted by write, without the flag bytes; the closing chunk records it.
     */
    var totalBytes = 0L
    var finalized = false
    var closed = false

    val fileStream = FileOutputStream(store.file(name, true))
    val dataStream = DataOutputStream(BufferedOutputStream(fileStream))

    init {
        dataStream.writeInt(1196576305)
    }

    fun write(bytes: ByteArray) {
        check(!finalized && !closed)
        // Each call takes at most 262144 bytes; an empty array writes no chunk at all.
        require(bytes.size <= 262144)
        if (bytes.isEmpty()) return

        var offset = 0
        while (offset < bytes.size) {
            // For 20000 bytes the pieces are 0..8191, 8191..16382 and 16382..20000, each then one
            // byte longer with the flag.
            val end = min(offset + 8191, bytes.size)
            // Data chunks carry a leading 1, the closing chunk a leading 0
            val plain = byteArrayOf(1) + bytes.copyOfRange(offset, end)
            try {
                writeChunk(plain)
            } finally {
                // The plaintext copy is zeroed even when encryption or writing throws.
                plain.fill(0)
            }
            offset = end
        }
        totalBytes = Math.addExact(totalBytes, bytes.size.toLong())
    }

    fun writeChunk(plain: ByteArray) {
        // Post-increment, so chunks are numbered 0, 1, 2… and the closing chunk takes the number
        // after the last data chunk.
        val chunkIndex = this.chunkIndex++
        val encrypted = store.cipher.encryptBytes(
            plain,
            store.fileHeader(name, chunkIndex),
        )
        dataStream.writeInt(encrypted.size)
        dataStream.write(encrypted)
    }

    override fun close() {
        // Every step runs even if an earlier one fails; the first error is thrown at the end and
        // later distinct ones are attached as suppressed.
        var failure: Throwable? = null
        if (!closed) {
            closed = true
            try {
                dataStream.close()
            } catch (t: Throwable) {
                failure = t
            }
            try {
                fileStream.close()
            } catch (t: Throwable) {
                if (failure == null) failure = t else if (failure !== t) failure.addSuppressed(t)
            }
        }
        // After a successful finish the partial was renamed, so only an unfinished writer deletes
        // it.
        if (!finalized) {
            try {
                val f = store.file(name, true)
                if (f.exists() && !f.delete()) throw IOException("Private partial cleanup failed")
            } catch (t: Throwable) {
                if (failure == null) failure = t else if (failure !== t) failure.addSuppressed(t)
            }
        }
        failure?.let { throw it }
    }

    fun finish(): String {
        check(!finalized && !closed)
        // Nine bytes: a 0 flag, then the 8-byte total, which marks where the data chunks end.
        val end = ByteBuffer.allocate(9)
            .put(0.toByte())
            .putLong(totalBytes)
            .array()
        writeChunk(end)
        dataStream.flush()
        // Forces the bytes to storage before the rename exposes the file under its final name.
        fileStream.fd.sync()
        dataStream.close()
        closed = true
        val partial = store.file(name, true)
        val finalFile = store.file(name, false)
        if (!partial.renameTo(finalFile)) throw IOException("Private file finalization failed")
        finalized = true
        return name
    }

    var chunkIndex = 0L
}
