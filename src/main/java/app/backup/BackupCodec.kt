package app.backup

import app.backup.snapshot.RestoreSourceInfo
import app.backup.snapshot.SnapshotExporter
import app.backup.snapshot.SnapshotStore
import app.codec.Codec
import app.manifest.ExpectedCounts
import app.util3.AppUtils
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref

/*
 * The backup file (GRN-backup.grnb) and the archive inside it, as BackupManager writes and reads
 * them.
 *
 * Archive: the records, each as SnapshotExporter's kind 0 writer and Codec write it, then a 0 byte
 * and the number of records of each type 1 to 9 as nine longs. The stream must end there.
 *
 * File: "GRNB", version 1, a random 16-byte salt; then frames, each a 4-byte length and an
 * AES-256-GCM ciphertext (12-byte nonce first, 16-byte tag last) under the key that
 * AppUtils.pbkdf2HmacSha256 derives from the password and the salt. The associated data is the
 * header and the frame's 8-byte index. A frame's plaintext is a marker 1 and up to 65536 archive
 * bytes, or, last, a marker 0 and the archive's 8-byte length; nothing may follow it, so a cut or
 * extended file is refused.
 */

private val BackupMagic = "GRNB".toByteArray(Charsets.US_ASCII)
private const val BackupVersion = 1
private const val FrameBytes = 65536

/**
 * Writes the archive: the producer gets the kind 0 record writer; the counts follow the records.
 */
fun Codec.archive(output: OutputStream, invoker: () -> Any?, producer: (Any?) -> Any?) {
    val data = DataOutputStream(output)
    val counts = LongArray(9)
    producer(SnapshotExporter(invoker, this, counts, data))
    invoker()
    data.writeByte(0)
    counts.forEach { data.writeLong(it) }
    data.flush()
}

/**
 * Reads an archive into the store, checks the records against the counts that close it, then
 * opens and verifies the store against them.
 */
fun Codec.restoreInto(input: InputStream, store: SnapshotStore, invoker: () -> Any?) {
    val data = DataInputStream(input)
    val counts = LongArray(9)
    while (true) {
        invoker()
        val type = data.read()
        if (type < 0) throw IOException("Backup archive truncated")
        if (type == 0) break
        val record = Codec.readRecord(data, type)
        Codec.checkRecord(record)
        store.writeRecord(record)
        counts[type - 1] = Math.addExact(counts[type - 1], 1L)
    }
    val expected = ExpectedCounts(LongArray(9) { data.readLong() })
    require(data.read() == -1 && expected.counts.contentEquals(counts))
    store.markOpened(expected)
    store.verifyDatabase(expected)
}

private fun backupKey(password: CharArray, salt: ByteArray, invoker: () -> Any?): SecretKeySpec {
    val encoded = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
    val bytes = ByteArray(encoded.remaining()).also { encoded.get(it) }
    if (encoded.hasArray()) encoded.array().fill(0)
    return try {
        val key = with(AppUtils.Companion) { bytes.pbkdf2HmacSha256(salt) { invoker() } }
        try { SecretKeySpec(key, "AES") } finally { key.fill(0) }
    } finally {
        bytes.fill(0)
    }
}

private fun frameAad(header: ByteArray, index: Long): ByteArray =
    ByteBuffer.allocate(header.size + 8).put(header).putLong(index).array()

/**
 * Encrypts the archive in [input] into [output] under the password. The output is flushed, not
 * closed.
 */
fun Codec.encryptStream(input: InputStream, output: OutputStream, password: CharArray, invoker: () -> Any?) {
    val salt = ByteArray(16).also(SecureRandom()::nextBytes)
    val header = BackupMagic + byteArrayOf(BackupVersion.toByte()) + salt
    val key = backupKey(password, salt, invoker)
    val data = DataOutputStream(output)
    data.write(header)
    val random = SecureRandom()
    var index = 0L
    fun writeFrame(plain: ByteArray) {
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(frameAad(header, index++))
        val sealed = nonce + cipher.doFinal(plain)
        data.writeInt(sealed.size)
        data.write(sealed)
    }
    val buffer = ByteArray(FrameBytes + 1)
    var total = 0L
    try {
        while (true) {
            invoker()
            var filled = 1
            while (filled < buffer.size) {
                val read = input.read(buffer, filled, buffer.size - filled)
                if (read < 0) break
                filled += read
            }
            if (filled == 1) break
            buffer[0] = 1
            val plain = buffer.copyOf(filled)
            try { writeFrame(plain) } finally { plain.fill(0) }
            total = Math.addExact(total, filled - 1L)
            if (filled < buffer.size) break
        }
        writeFrame(ByteBuffer.allocate(9).put(0.toByte()).putLong(total).array())
        data.flush()
    } finally {
        buffer.fill(0)
    }
}

/**
 * Decrypts a backup file with the password and hands the sink each run of archive bytes
 * (ByteArray, wiped when the sink returns), then, once the last frame is authenticated, the
 * RestoreSourceInfo. A wrong password, a damaged, cut or extended file throws.
 */
fun Codec.decryptStream(input: InputStream, sink: (Any?) -> Any?, password: CharArray, invoker: () -> Any?) {
    val data = DataInputStream(input)
    val header = ByteArray(BackupMagic.size + 1 + 16)
    data.readFully(header)
    if (!header.copyOfRange(0, BackupMagic.size).contentEquals(BackupMagic)) throw IOException("Not a backup file")
    val version = header[BackupMagic.size].toInt()
    if (version != BackupVersion) throw IOException("Unsupported backup version")
    val key = backupKey(password, header.copyOfRange(BackupMagic.size + 1, header.size), invoker)
    var index = 0L
    var total = 0L
    while (true) {
        invoker()
        val size = data.readInt()
        // A nonce, a tag and the marker at least; at most a full frame.
        if (size !in 29..(12 + 16 + FrameBytes + 1)) throw IOException("Invalid backup frame")
        val sealed = ByteArray(size).also(data::readFully)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        cipher.updateAAD(frameAad(header, index++))
        val plain = try {
            cipher.doFinal(sealed, 12, sealed.size - 12)
        } catch (failure: Exception) {
            throw IOException("Backup authentication failed (${failure.javaClass.simpleName})")
        }
        try {
            when (plain[0].toInt()) {
                1 -> {
                    if (plain.size < 2) throw IOException("Invalid backup frame")
                    val bytes = plain.copyOfRange(1, plain.size)
                    try { sink(bytes) } finally { bytes.fill(0) }
                    total = Math.addExact(total, bytes.size.toLong())
                }
                0 -> {
                    if (plain.size != 9 || ByteBuffer.wrap(plain, 1, 8).long != total || data.read() != -1) {
                        throw IOException("Invalid backup footer")
                    }
                    sink(RestoreSourceInfo(version, total))
                    return
                }
                else -> throw IOException("Invalid backup frame")
            }
        } finally {
            plain.fill(0)
        }
    }
}

/**
 * BackupManager.restoreFrom's sink for decryptStream: stages the archive bytes through [output];
 * on the RestoreSourceInfo it finishes the staged file and keeps its name and the info.
 */
class StagedArchiveSink(
    private val output: ChunkedOutputStream,
    private val name: Ref.ObjectRef<String?>,
    private val info: Ref.ObjectRef<RestoreSourceInfo?>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (value) {
            is ByteArray -> output.write(value)
            is RestoreSourceInfo -> {
                output.flush()
                output.closed = true
                name.element = output.sink.finish()
                info.element = value
            }
            else -> throw IllegalArgumentException()
        }
        return Unit
    }
}
