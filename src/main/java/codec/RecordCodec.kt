package codec

import app.compat.toHex
import app.listpin.PinRecord

/**
 * A list PIN record as stored: `"1:<salt>:<hash>:<attempts>:<locked_until>:<pin_required>"`, with
 * salt and hash in lowercase hex and pin_required as "1" or "0".
 */
object RecordCodec {

    /** The record, or null when the text is not a valid version 1 record. */
    fun decode(value: String): PinRecord? = runCatching {
        val parts = value.split(':')
        if (parts.size != 6 || parts[0] != "1") return null
        val required = when (parts[5]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        // PinRecord itself refuses a wrong salt or hash size and out-of-range counters.
        PinRecord(fromHex(parts[1]) ?: return null, fromHex(parts[2]) ?: return null,
            parts[3].toInt(), parts[4].toLong(), required)
    }.getOrNull()

    fun encode(record: PinRecord): String = listOf(
        "1", record.salt.toHex(), record.hash.toHex(), record.attempts.toString(),
        record.lockedUntil.toString(), if (record.pinRequired) "1" else "0",
    ).joinToString(":")

    private fun fromHex(text: String): ByteArray? {
        if (text.length % 2 != 0 || text.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
