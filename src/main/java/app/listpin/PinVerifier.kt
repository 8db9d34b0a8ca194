package app.listpin

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Whether this text is a PIN of 4 to 8 digits ([PinVerifier.isPinFormat]). */
fun String.isPinFormat(): Boolean = PinVerifier.isPinFormat(this)

/**
 * PIN hashing and attempt checking, with a lockout after repeated failures.
 *
 * The lockout window is applied FIRST; only then is the digest compared.
 */
object PinVerifier {

    /** Pattern for a PIN of 4 to 8 digits. */
    val PIN_PATTERN = Regex("[0-9]{4,8}")

    /**
     * Derives the PIN hash with PBKDF2-HMAC-SHA1, 120000 iterations and a
     * 256-bit output.
     */
    @JvmStatic
    fun deriveKey(pin: String, salt: ByteArray): ByteArray {
        // A 256-bit key length gives 32 bytes, the hash size PinRecord requires.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the PIN even when derivation throws.
            spec.clearPassword()
        }
    }

    /** Whether [pin] passes [PIN_PATTERN]. */
    @JvmStatic
    fun isPinFormat(pin: String): Boolean = PIN_PATTERN.matches(pin)

    /**
     * Checks [pin] against [record] at time [now] and returns the outcome
     * together with the updated record.
     */
    fun checkAttempt(record: PinRecord, pin: String, now: Long): PinRecordCommand {
        // A locked record returns its lock end and no new record, so attempts made during a
        // lockout are not counted.
        if (record.lockedUntil > now) {
            return TimedCommand(record.lockedUntil, null)
        }
        // Only now is the expensive comparison started; a submission during a
        // lockout cannot take the 120000-iteration path.
        val derived = PinVerifier.deriveKey(pin, record.salt)
        // isEqual does not stop at the first differing byte. A hash match alone is not enough if
        // the PIN is malformed.
        val correct = MessageDigest.isEqual(record.hash, derived) && PinVerifier.isPinFormat(pin)
        if (correct) {
            // Success resets the attempt count and the lock.
            return UnpinCommand(PinRecord(record.salt, record.hash, 0, 0L, record.pinRequired))
        }
        val attempts = record.attempts + 1
        // With 4 stored failures, the next one locks until now + 60000 (one minute). Attempts
        // reset to 0 so the record stays valid.
        if (attempts >= 5) {
            val nextLock = now + 60000L
            return TimedCommand(
                nextLock,
                PinRecord(record.salt, record.hash, 0, nextLock, record.pinRequired),
            )
        }
        // The first failure leaves 5 - 1 = 4 attempts.
        return IndexedCommand(
            5 - attempts,
            PinRecord(record.salt, record.hash, attempts, 0L, record.pinRequired),
        )
    }
}
