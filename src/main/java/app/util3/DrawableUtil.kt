/*
 * Static helpers that R8 gathered into one class: the device-identity error codes, the
 * AppCompat resource lookups of TaggedHolder (a TintTypedArray), and Guava-style argument,
 * state and index checks.
 */
package app.util3

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import java.security.GeneralSecurityException

object DrawableUtil {

    /**
     * The code shown when the device identity can't be read (DeviceStore.deviceIdentity and the
     * KeyStoreCipher under it):
     * - E1: the stored identity is damaged (only one of mac and key stored, or either in the
     *   wrong form). Reading again gives the same, so loadIdentity stops retrying.
     * - E2: the stored key can't be decrypted (the cipher rejects it, or it is not valid Base64
     *   or too short). This doesn't pass with time either, so it is terminal too.
     * - E4: the software key file is damaged. KeyVerifyCoroutine may clear the file and read
     *   again when no identity is stored yet.
     * - E3: anything else, such as a failed preference write; loadIdentity retries it.
     */
    @JvmStatic
    fun getErrorCode(e: Throwable): String = when {
        e is IllegalStateException &&
            (e.message == "Incomplete device identity" || e.message == "Device identity format") -> "E1"
        e is IllegalStateException && e.message == "Software key damaged" -> "E4"
        e is GeneralSecurityException || e is IllegalArgumentException -> "E2"
        else -> "E3"
    }

    /** The color state list of the resource, resolved as AppCompat does; null when there is none. */
    @JvmStatic
    fun getColorStateList(context: Context, resId: Int): ColorStateList? =
        AppCompatResources.getColorStateList(context, resId)

    /** The drawable of the resource, resolved as AppCompat does (vector drawables included). */
    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable? =
        AppCompatResources.getDrawable(context, resId)

    /** Throws IllegalArgumentException with the message when the expression is false. */
    @JvmStatic
    fun checkArgument(message: String, expression: Boolean) {
        if (!expression) throw IllegalArgumentException(message)
    }

    /**
     * Throws IllegalArgumentException when the expression is false, with the first "%s" of the
     * template replaced by the argument.
     */
    @JvmStatic
    fun checkArgument(expression: Boolean, template: String, arg: Any?) {
        if (!expression) throw IllegalArgumentException(template.replaceFirst("%s", arg.toString()))
    }

    /**
     * The same check as checkArgument(message, expression); RtspMessage.ofSeparator calls it
     * under this name.
     */
    @JvmStatic
    fun checkRadix(message: String, expression: Boolean) = checkArgument(message, expression)

    /** Throws IllegalStateException when the expression is false. */
    @JvmStatic
    fun checkState(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }

    /** An element index must lie in 0 until size; it is returned unchanged. */
    @JvmStatic
    fun checkElementIndex(index: Int, size: Int): Int {
        require(size >= 0) { "negative size: $size" }
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index ($index) must be in 0 until size ($size)")
        return index
    }

    /** A position index must lie in 0..size; it is returned unchanged. */
    @JvmStatic
    fun checkPositionIndex(index: Int, size: Int): Int {
        require(size >= 0) { "negative size: $size" }
        if (index < 0 || index > size) throw IndexOutOfBoundsException("index ($index) must be in 0..size ($size)")
        return index
    }

    /**
     * The identity of a channel (SourceChannel.uniqueKey): SHA-256, as 64 lowercase hex digits, of
     * a tag and the scope, kind, external id and url, each as a 4-byte big-endian length and its
     * UTF-8 bytes, so field boundaries cannot shift. Name, group and icon take no part.
     */
    @JvmStatic
    fun channelKey(scope: String, kind: String, externalId: String, url: String): String =
        hashFields("GRN-channel-v1", scope, kind, externalId, url)

    /**
     * The identity a channel had before kind and external id keyed it: scope, stream id, name
     * and url, hashed as in channelKey under its own tag. RestoreDatabase stores it with every
     * staged channel, and an unbound channel's favourite and progress are quarantined under it.
     */
    @JvmStatic
    fun buildOldIdentity(scope: String, streamId: String, name: String, url: String): String =
        hashFields("GRN-channel-legacy-v1", scope, streamId, name, url)

    private fun hashFields(vararg fields: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        for (field in fields) {
            val bytes = field.toByteArray(Charsets.UTF_8)
            digest.update(java.nio.ByteBuffer.allocate(4).putInt(bytes.size).array())
            digest.update(bytes)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** start and end must satisfy 0 <= start <= end <= size. */
    @JvmStatic
    fun checkPositionIndexes(start: Int, end: Int, size: Int) {
        if (start < 0 || end < start || end > size) {
            throw IndexOutOfBoundsException("start ($start) and end ($end) must satisfy 0 <= start <= end <= size ($size)")
        }
    }

    /**
     * "major.minor[.patch]" with an optional "-label" that may end in ".internal", e.g. "1.2.0-web"
     * or "1.3"; a missing patch reads 0. null for anything else.
     */
    @JvmStatic
    fun parseVersion(text: String): app.config.AppVersion? {
        val match = Regex("(\\d{1,9})\\.(\\d{1,9})(?:\\.(\\d{1,9}))?(?:-[0-9A-Za-z]+(?:\\.(\\d{1,9}))?)?")
            .matchEntire(text.trim()) ?: return null
        val (major, minor, patch, internal) = match.destructured
        return app.config.AppVersion(major.toInt(), minor.toInt(), patch.ifEmpty { "0" }.toInt(), internal.toIntOrNull())
    }
}
