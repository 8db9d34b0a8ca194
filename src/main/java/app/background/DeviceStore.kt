/*
 * Keeps in store either a private files directory or the device identity SharedPreferences, chosen
 * by the constructor, and each method casts store to the type it needs, so calling a method of the
 * other kind throws ClassCastException. Identity values are created with SecureRandom on first
 * use, committed encrypted through cipher and checked against fixed patterns when read back;
 * deviceIdentity and portalOwner do this under the companion lock. The file methods map a name to
 * a final or .part file, open protected files after checking a leading marker, and delete both
 * copies of a name.
 */
package app.background

import android.content.Context
import android.content.SharedPreferences
import app.storage.PrefixedContext
import app.util.isValidName
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import java.util.regex.Pattern

/**
 * Either the app-private directory for protected files or the device identity
 * preferences, depending on the constructor. Secret preference values are stored
 * through [cipher].
 */
class DeviceStore {

    companion object {
        // Serializes access to the device identity preferences.
        val lock = Any()

        /**
         * Uses backup-staging when backup is true and paired-lists otherwise, under the app's
         * files directory, creating it if missing; throws IOException when the path is neither an
         * existing directory nor creatable.
         */
        private fun filesDirectory(context: Context, backup: Boolean): File =
            File(context.applicationContext.filesDir, if (backup) "backup-staging" else "paired-lists").also {
                if (!it.isDirectory && !it.mkdirs()) throw IOException("Private storage unavailable")
            }

        private fun identityPreferences(context: Context): SharedPreferences = synchronized(lock) {
            var appContext = context.applicationContext
            val wrapper = appContext as? PrefixedContext
            if (wrapper != null) {
                // A PrefixedContext is unwrapped to its base application context before the
                // preferences below are opened.
                appContext = wrapper.baseContext.applicationContext
            }
            val prefs = appContext.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
            // The copy runs only when the target has neither mac nor key, and copies only when the
            // wrapped preferences hold both; short_key comes along if present, and portal_owner
            // only if the target lacks one.
            if (!prefs.contains("mac") && !prefs.contains("key")) {
                // Carry over an identity kept in the wrapped context's preferences.
                val legacy = PrefixedContext(appContext).getSharedPreferences("device_identity", Context.MODE_PRIVATE)
                val mac = legacy.getString("mac", null)
                val key = legacy.getString("key", null)
                if (mac != null && key != null) {
                    val editor = prefs.edit().putString("mac", mac).putString("key", key)
                    legacy.getString("short_key", null)?.let { editor.putString("short_key", it) }
                    if (!prefs.contains("portal_owner")) {
                        legacy.getString("portal_owner", null)?.let { editor.putString("portal_owner", it) }
                    }
                    check(editor.commit())
                }
            }
            prefs
        }
    }

    val store: Any
    val cipher: KeyStoreCipher

    constructor(context: Context, backup: Boolean) {
        store = filesDirectory(context, backup)
        cipher = KeyStoreCipher()
    }

    // Kind 1 opens the paired-lists directory, any other kind the device identity preferences.
    constructor(context: Context, kind: Int) {
        store = when (kind) {
            1 -> filesDirectory(context.applicationContext, false)
            else -> identityPreferences(context)
        }
        cipher = KeyStoreCipher()
    }

    fun deviceIdentity(): DeviceIdentity = synchronized(lock) {
        val prefs = store as SharedPreferences
        val mac = prefs.getString("mac", null)
        val key = prefs.getString("key", null)
        if (mac == null && key == null) {
            // Neither value stored means first use and a fresh identity is made; a store holding
            // only one of the two throws below.
            val r = SecureRandom()
            // Locally administered unicast address.
            val b = ByteArray(6).also { r.nextBytes(it); it[0] = ((it[0].toInt() and 0xfc) or 2).toByte() }
            val newMac = b.joinToString(":") { "%02X".format(Locale.ROOT, it) }
            val newKey = "%06d".format(Locale.ROOT, r.nextInt(1_000_000))
            if (!prefs.edit().putString("mac", newMac).putString("key", cipher.encrypt(newKey)).commit()) throw IllegalStateException("Device identity storage")
            DeviceIdentity(newMac, newKey)
        } else {
            if (mac == null || key == null) throw IllegalStateException("Incomplete device identity")
            val keyText = cipher.decrypt(key)
            // The address must be six uppercase hex pairs joined by colons, and the decrypted key
            // either 32 uppercase hex characters or exactly six digits; anything else throws
            // IllegalStateException.
            if (!Pattern.compile("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}").matcher(mac).matches() ||
                !Pattern.compile("[0-9A-F]{32}|[0-9]{6}").matcher(keyText).matches()
            ) throw IllegalStateException("Device identity format")
            // shortKey returns a six-digit key unchanged and replaces a 32-character key with the
            // stored or a newly made short_key, so both branches return six digits.
            DeviceIdentity(mac, keyText.shortKey())
        }
    }

    fun portalOwner(): String = synchronized(lock) {
        val prefs = store as SharedPreferences
        val owner = prefs.getString("portal_owner", null)
        if (owner == null) {
            val value = SecureRandom().let { random -> ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) } }
            check(prefs.edit().putString("portal_owner", cipher.encrypt(value)).commit())
            value
        } else cipher.decrypt(owner).also { check(Pattern.compile("[a-f0-9]{64}").matcher(it).matches()) }
    }

    /**
     * Not synchronized itself; deviceIdentity calls it while holding lock. A missing short_key is
     * made once and saved encrypted, so later calls return the same value.
     */
    fun String.shortKey(): String {
        val prefs = store as SharedPreferences
        if (matches(Regex("[0-9]{6}"))) return this
        prefs.getString("short_key", null)?.let {
            val k = cipher.decrypt(it)
            check(k.matches(Regex("[0-9]{6}")))
            return k
        }
        val k = "%06d".format(Locale.ROOT, SecureRandom().nextInt(1_000_000))
        check(prefs.edit().putString("short_key", cipher.encrypt(k)).commit())
        return k
    }

    /**
     * require throws IllegalArgumentException for a name isValidName rejects; temporary appends
     * .part, so list becomes list.part next to list.
     */
    fun file(name: String, temporary: Boolean): File {
        require(name.isValidName())
        return File(store as File, name + (if (temporary) ".part" else ""))
    }

    internal fun openProtectedFile(name: String): ProtectedInputStream {
        val input = DataInputStream(BufferedInputStream(FileInputStream(file(name, false))))
        try {
            // readInt takes the first four bytes big-endian, and a file shorter than that throws
            // EOFException; any failure closes the stream before it is rethrown.
            if (input.readInt() != 0x47524e31) throw IOException("Invalid protected file")
        } catch (e: Exception) {
            input.close()
            throw e
        }
        return ProtectedInputStream(input, this, name)
    }

    fun deleteFiles(name: String) {
        var error: IOException? = null
        listOf(file(name, false), file(name, true)).forEach {
            if (it.exists() && !it.delete()) {
                val ex = IOException("Private file cleanup failed")
                // The first failed delete becomes the thrown exception, and a later one is
                // attached to it as suppressed.
                error?.addSuppressed(ex) ?: run { error = ex }
            }
        }
        error?.let { throw it }
    }

    fun fileHeader(name: String, length: Long): ByteArray = "GRN-file-v1|$name|$length".toByteArray()
}
