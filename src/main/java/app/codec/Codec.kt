package app.codec

import app.backup.snapshot.BlobRecord
import app.backup.snapshot.ChannelRecord
import app.backup.snapshot.FavoriteRecord
import app.backup.snapshot.PlaybackPosition
import app.backup.snapshot.PlaybackRecord
import app.backup.snapshot.QuarantineRecord
import app.backup.snapshot.RefRecord
import app.backup.snapshot.RevisionRecord
import app.backup.snapshot.SourceRecord
import app.backup.snapshot.StoredRecord
import app.backup.snapshot.TimeRecord
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Writes and reads StoredRecords. A record is its type code as one byte, then its fields, big-endian
 * as DataOutputStream writes them; a string is a 4-byte length followed by that many UTF-8 bytes.
 * The fields follow in the order SnapshotExporter's kind 0 writer writes them, so a backup and a
 * staged record read alike. A stream holds any number of records and ends at a record boundary;
 * a stream cut inside a record throws.
 */
class Codec {
    /**
     * Writes every record the producer hands to its sink. The guard runs before each record, so a
     * cancellation leaves the output at a record boundary.
     */
    fun encode(output: OutputStream, guard: () -> Any?, producer: ((StoredRecord) -> Any?) -> Any?) {
        val data = DataOutputStream(output)
        producer { record ->
            guard()
            writeRecord(data, record)
        }
    }

    /**
     * The quarantine's name for [encode]: the output is a QuarantineWriter.
     */
    fun writeParts(output: OutputStream, guard: () -> Any?, producer: ((StoredRecord) -> Any?) -> Any?) =
        encode(output, guard, producer)

    companion object {
        /**
         * The largest chunk a type 6 record holds, as RestoreDatabase.writeRecord requires.
         */
        const val MAX_BLOB_BYTES = 65536

        /**
         * The longest string, in UTF-8 bytes, a record may hold; a longer length read from a
         * stream is refused before anything is allocated.
         */
        const val MAX_STRING_BYTES = 16777216

        /**
         * Reads records until the stream ends and hands each to the sink once it has passed
         * checkRecord. The guard runs before each record.
         */
        fun decodeAll(input: InputStream, sink: (StoredRecord) -> Unit, guard: () -> Any?) {
            val data = DataInputStream(input)
            while (true) {
                guard()
                val type = data.read()
                if (type < 0) return
                val record = readRecord(data, type)
                checkRecord(record)
                sink(record)
            }
        }

        /**
         * The quarantine's name for [decodeAll]: the input is a QuarantineInputStream.
         */
        fun readParts(input: InputStream, sink: (StoredRecord) -> Unit, guard: () -> Any?) =
            decodeAll(input, sink, guard)

        /**
         * Refuses a record that is not to be written or kept: source refs start at 1 (0 for the
         * detached types 8 and 9), channel refs at 1, chunk sequences at 0, and a chunk holds 1 to
         * 65536 bytes.
         */
        fun checkRecord(record: StoredRecord) {
            when (record) {
                is SourceRecord -> require(record.source > 0L)
                is ChannelRecord -> require(record.source > 0L && record.ref > 0L)
                is RefRecord -> require(record.source > 0L && record.ref > 0L)
                is PlaybackRecord -> require(record.source > 0L && record.ref > 0L)
                is RevisionRecord -> require(record.source > 0L)
                is BlobRecord -> require(record.source > 0L && record.sequence >= 0L && record.data.size in 1..MAX_BLOB_BYTES)
                is TimeRecord -> require(record.source > 0L && record.chunkCount >= 0L && record.totalBytes >= 0L)
                is FavoriteRecord -> require(record.source >= 0L)
                is QuarantineRecord -> require(record.source >= 0L)
            }
        }

        /**
         * Writes each string as its UTF-8 length and bytes. All lengths are checked before the
         * first byte is written.
         */
        fun writeStrings(output: DataOutputStream, vararg values: String) {
            val encoded = values.map { it.toByteArray(Charsets.UTF_8) }
            try {
                encoded.forEach { require(it.size <= MAX_STRING_BYTES) }
                encoded.forEach { bytes ->
                    output.writeInt(bytes.size)
                    output.write(bytes)
                }
            } finally {
                // The copies may hold a password.
                encoded.forEach { it.fill(0) }
            }
        }

        fun readString(input: DataInputStream): String {
            val size = input.readInt()
            require(size in 0..MAX_STRING_BYTES)
            val bytes = ByteArray(size)
            try {
                input.readFully(bytes)
                return String(bytes, Charsets.UTF_8)
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * Writes one record: checkRecord first, so a refused record writes nothing, then the type
         * byte and the fields.
         */
        fun writeRecord(output: DataOutputStream, record: StoredRecord) {
            checkRecord(record)
            output.writeByte(record.type)
            when (record) {
                is SourceRecord -> {
                    output.writeLong(record.source)
                    writeStrings(output, record.kind, record.address, record.username, record.password, record.namespace, record.title)
                }

                is ChannelRecord -> {
                    output.writeLong(record.source)
                    output.writeLong(record.ref)
                    writeStrings(output, record.name, record.category, record.url, record.kind, record.externalId, record.icon, record.parent)
                    output.writeInt(record.season)
                    output.writeInt(record.episode)
                    writeStrings(output, record.scope)
                    output.writeInt(record.catchupDays)
                    writeStrings(output, record.parentName)
                    output.writeBoolean(record.adult)
                    writeStrings(output, record.epgId)
                    writeStrings(output, record.catchupTemplate)
                }

                is RefRecord -> {
                    output.writeLong(record.source)
                    output.writeLong(record.ref)
                }

                is PlaybackRecord -> {
                    output.writeLong(record.source)
                    output.writeLong(record.ref)
                    output.writeLong(record.position)
                    output.writeLong(record.duration)
                    output.writeBoolean(record.completed)
                    output.writeLong(record.updatedAt)
                }

                is RevisionRecord -> {
                    output.writeLong(record.source)
                    writeStrings(output, record.revision)
                }

                is BlobRecord -> {
                    output.writeLong(record.source)
                    output.writeLong(record.sequence)
                    output.writeInt(record.data.size)
                    output.write(record.data)
                }

                is TimeRecord -> {
                    output.writeLong(record.source)
                    output.writeLong(record.chunkCount)
                    output.writeLong(record.totalBytes)
                }

                is FavoriteRecord -> {
                    val position = record.position
                    output.writeLong(record.source)
                    writeStrings(output, record.namespace, record.key)
                    output.writeBoolean(record.favorite)
                    // The presence flag tells whether the four position fields follow.
                    output.writeBoolean(position != null)
                    if (position != null) {
                        output.writeLong(position.position)
                        output.writeLong(position.duration)
                        output.writeBoolean(position.completed)
                        output.writeLong(position.updated)
                    }
                }

                is QuarantineRecord -> {
                    output.writeLong(record.source)
                    writeStrings(output, record.namespace, record.key, record.value)
                }
            }
        }

        /**
         * Reads the fields of one record whose type byte has been read. An unknown type throws.
         */
        fun readRecord(input: DataInputStream, type: Int): StoredRecord = when (type) {
            1 -> SourceRecord(
                source = input.readLong(),
                kind = readString(input),
                address = readString(input),
                username = readString(input),
                password = readString(input),
                namespace = readString(input),
                title = readString(input),
            )

            2 -> {
                val source = input.readLong()
                val ref = input.readLong()
                val name = readString(input)
                val category = readString(input)
                val url = readString(input)
                val kind = readString(input)
                val externalId = readString(input)
                val icon = readString(input)
                val parent = readString(input)
                val season = input.readInt()
                val episode = input.readInt()
                val scope = readString(input)
                val catchupDays = input.readInt()
                val parentName = readString(input)
                val adult = input.readBoolean()
                val epgId = readString(input)
                val catchupTemplate = readString(input)
                ChannelRecord(
                    source, ref, name, category, url, kind, externalId, icon, parent, season, episode,
                    scope, parentName, epgId, catchupDays, catchupTemplate, adult,
                )
            }

            3 -> RefRecord(input.readLong(), input.readLong())

            4 -> {
                val source = input.readLong()
                val ref = input.readLong()
                val position = input.readLong()
                val duration = input.readLong()
                val completed = input.readBoolean()
                PlaybackRecord(source, ref, position, duration, input.readLong(), completed)
            }

            5 -> RevisionRecord(input.readLong(), readString(input))

            6 -> {
                val source = input.readLong()
                val sequence = input.readLong()
                val size = input.readInt()
                // The length is checked before anything is allocated.
                require(size in 1..MAX_BLOB_BYTES)
                val data = ByteArray(size)
                input.readFully(data)
                BlobRecord(source, sequence, data)
            }

            7 -> TimeRecord(input.readLong(), input.readLong(), input.readLong())

            8 -> {
                val source = input.readLong()
                val namespace = readString(input)
                val key = readString(input)
                val favorite = input.readBoolean()
                val position = if (input.readBoolean()) {
                    val position = input.readLong()
                    val duration = input.readLong()
                    val completed = input.readBoolean()
                    PlaybackPosition(position, duration, input.readLong(), completed)
                } else {
                    null
                }
                FavoriteRecord(source, namespace, key, favorite, position)
            }

            9 -> QuarantineRecord(input.readLong(), readString(input), readString(input), readString(input))

            else -> throw IllegalArgumentException("Unknown record type $type")
        }
    }
}
