/*
 * Round-trips records through Codec. encode hands a sink to the block, which writes each record in
 * turn. decodeAll calls back once for each record it reads. The tests check that field values come
 * back unchanged and that damaged or invalid input throws.
 */
package app.codec

import app.backup.snapshot.BlobRecord
import app.backup.snapshot.ChannelRecord
import app.backup.snapshot.SourceRecord
import app.backup.snapshot.StoredRecord
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The record stream a backup carries its lists and channels in. */
class CodecTest {
    private fun encode(vararg records: StoredRecord): ByteArray =
        ByteArrayOutputStream().also { out -> Codec().encode(out, {}) { sink -> records.forEach { sink(it) } } }.toByteArray()

    private fun decode(bytes: ByteArray): List<StoredRecord> =
        mutableListOf<StoredRecord>().also { Codec.decodeAll(ByteArrayInputStream(bytes), { r -> it.add(r) }, {}) }

    @Test
    fun listsAndChannelsComeBackAsWritten() {
        // The non-ASCII username checks that text survives encoding.
        val bytes = encode(
            SourceRecord(1, "xtream", "http://h", "ü-user", "pw", "ns", "Home TV"),
            ChannelRecord(1, 7, "One", "News", "http://h/1.ts", "live", "1", "", "", 0, 0, "ns", "", "c1", 3, "", true),
        )
        val (source, channel) = decode(bytes)
        source as SourceRecord
        channel as ChannelRecord
        assertEquals(listOf("xtream", "http://h", "ü-user", "pw", "ns", "Home TV"),
            listOf(source.kind, source.address, source.username, source.password, source.namespace, source.title))
        // ref comes back as 7L, so it is decoded as a Long; an Int 7 would not equal it in this
        // list.
        assertEquals(listOf("One", "News", "http://h/1.ts", "c1", 3, true, 7L),
            listOf(channel.name, channel.category, channel.url, channel.epgId, channel.catchupDays, channel.adult, channel.ref))
    }

    @Test
    fun cutStreamsUnknownTypesAndInvalidRecordsAreRefused() {
        val bytes = encode(SourceRecord(1, "m3u", "http://h/l.m3u", "", "", "ns", "L"))
        // Dropping the last byte cuts the final record short.
        assertThrows(Exception::class.java) { decode(bytes.copyOf(bytes.size - 1)) }
        // A lone byte of 42 is refused as a stream.
        assertThrows(Exception::class.java) { decode(byteArrayOf(42)) }
        // Both invalid records throw IllegalArgumentException, from either encode or decode, since
        // both run inside the lambda.
        assertThrows(IllegalArgumentException::class.java) { decode(encode(BlobRecord(1, 0, ByteArray(0)))) }
        assertThrows(IllegalArgumentException::class.java) { decode(encode(SourceRecord(0, "m3u", "a", "", "", "ns", "L"))) }
    }
}
