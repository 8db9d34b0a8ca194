package app.listpin

import java.security.MessageDigest

object PinGuard {

    /** Operations that are guarded by the list's PIN. */
    val guardedOps = setOf("edit", "inspect")

    /**
     * Rejection code for a guarded [op] while [enabled] when the revisions are
     * missing or differ; `null` otherwise.
     */
    fun guardError(
        op: String,
        enabled: Boolean,
        storedRevision: Long?,
        givenRevision: Long?,
        pinRequired: Boolean,
    ): String? {
        // A revision missing on either side counts as a mismatch. A guarded op passes only when
        // both revisions are present and equal.
        if (op in guardedOps && enabled &&
            (storedRevision == null || givenRevision == null || storedRevision != givenRevision)
        ) {
            return if (pinRequired) "pin_required" else "invalid"
        }
        return null
    }

    /** Lowercase hex SHA-256 of salt followed by hash, cut to its first 32 characters. */
    fun digestHex(salt: ByteArray, hash: ByteArray): String {
        val buffer = MessageDigest.getInstance("SHA-256")
        buffer.update(salt)
        buffer.update(hash)
        val digest = buffer.digest()
        val hex = CharArray(digest.size * 2)
        digest.forEachIndexed { index, byte ->
            val value = byte.toInt() and 0xFF
            // High nibble first, so each byte becomes two characters.
            hex[index * 2] = "0123456789abcdef"[value ushr 4]
            hex[index * 2 + 1] = "0123456789abcdef"[value and 0x0F]
        }
        // 32 characters cover the first 16 of the digest's 32 bytes.
        return String(hex).substring(0, 32)
    }
}
