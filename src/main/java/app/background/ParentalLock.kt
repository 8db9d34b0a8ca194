/*
 * Keeps a parental PIN as a salted PBKDF2 hash in private preferences and decides whether a
 * category may be shown. The unlocked flag and LOCK live in the companion, so all instances share
 * one unlock state and one monitor. A successful setPin leaves the lock open.
 */
package app.background

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.listpin.ContentFilters
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class ParentalLock(context: Context) {

    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "parental",
            Context.MODE_PRIVATE
        )

    /**
     * True both when no PIN is stored and when a stored PIN is not unlocked.
     */
    val isLocked: Boolean get() = !hasPin || !unlocked

    val hasPin: Boolean
        get() =
            prefs.contains("hash")

    fun isAllowed(category: String, adult: Boolean): Boolean {
        // While locked, an item passes only if it is not flagged adult and its category does not
        // match the adult pattern. For example, adult false with a non-matching category returns
        // true, while adult true returns false.
        if (!isLocked || !adult && !ContentFilters.adultPattern.containsMatchIn(category)) return true
        return false
    }

    fun clearPin() {
        synchronized(LOCK) {
            // Throws IllegalStateException when a PIN exists but is locked, or when the
            // synchronous commit fails.
            check(unlocked || !hasPin)
            check(prefs.edit().clear().commit())
            unlocked = false
        }
    }

    fun setPin(result: String, canWrite: () -> Boolean): Boolean {
        require(result.matches(Regex("[0-9]{4,8}")))
        val str: String?
        synchronized(LOCK) {
            if (!canWrite()) return false
            if (hasPin && !unlocked) return false
            str = prefs.getString("hash", null)
        }
        // The costly derivation runs outside LOCK. The second block re-reads the hash and refuses
        // the write if it has changed, so a concurrent setPin is not silently overwritten.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val hash = deriveKey(result, salt)
        val committed:  Boolean
        synchronized(LOCK) {
            if (!canWrite()) return false
            if (prefs.getString("hash", null) != str) return false
            if (hasPin && !unlocked) return false
            committed = prefs.edit()
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", Base64.encodeToString(hash, Base64.NO_WRAP))
                .putInt("attempts", 0)
                .putLong("blocked", 0)
                .commit()

            if (committed) unlocked = true
            return committed
        }
    }

    companion object {
        @JvmField val LOCK = Any()

        const val PBKDF2_ITERATIONS = 120_000

        @Volatile
        @JvmField var unlocked = false

        fun deriveKey(str: String, salt: ByteArray): ByteArray {
            val chars = str.toCharArray()
            // A 256-bit key length yields a 32-byte hash, and the finally block clears the spec's
            // password even if the factory throws.
            val spec = PBEKeySpec(chars, salt, PBKDF2_ITERATIONS, 256)
            try {
                val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                return factory.generateSecret(spec).encoded
            } finally {
                spec.clearPassword()
            }
        }
    }
}
