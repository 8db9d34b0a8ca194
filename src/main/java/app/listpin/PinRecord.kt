package app.listpin

/**
 * The stored PIN state. It is stored colon separated and hex-encoded, version
 * field first: `"1:<salt>:<hash>:<attempts>:<locked_until>:<pin_required>"`.
 */
class PinRecord(
    val salt: ByteArray,
    val hash: ByteArray,
    val attempts: Int,
    val lockedUntil: Long,
    /** Stored `pin_required` flag. */
    val pinRequired: Boolean,
) {
    init {
        // A 16-byte salt and a 32-byte hash, the size deriveKey produces.
        require(salt.size == 16 && hash.size == 32)
        // Attempts stay below 5 because checkAttempt resets them to 0 when it locks.
        require(attempts in 0 until 5 && lockedUntil >= 0)
    }

    /** The PIN material never enters a log, a listing, or an error. */
    override fun toString(): String = "ListPinRecord(redacted)"
}
