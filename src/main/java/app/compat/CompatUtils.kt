/*
 * Builds Typefaces by copying a font stream or resource into a temporary file, loading it with
 * Typeface.createFromFile, and deleting the file in every case. It also picks the closest weight
 * and italic match from a font list and leaves two creation paths to subclasses. The companion
 * object holds standalone helpers: Bundle building, overflow-aware long arithmetic, rounding
 * division, gcd, progression end points and hex encoding. It also holds the quarantine record
 * store, where saveQuarantineRecord writes encrypted parts plus a "Q1:" manifest row and
 * decryptRecord and readRecord must rebuild the same serialized header to read them back.
 */
package app.compat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import android.util.Size
import android.util.SizeF
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.provider.FontsContractCompat
import app.iptv.AppUtils
import app.backup.QuarantineInputStream
import app.backup.QuarantineWriter
import app.backup.FlowEmitter
import app.background.KeyStoreCipher
import app.backup.snapshot.StoredRecord
import app.codec.Codec
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.Serializable
import java.math.RoundingMode
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

/**
 * Typeface loading through temporary font files, plus shared static helpers.
 */
abstract class CompatUtils {
  private val sTypefaceCache = ConcurrentHashMap<String, android.graphics.Typeface>()

  /**
   * Returns null if no temp file can be created, if the copy reports failure, or if createFromFile
   * throws a RuntimeException.
   */
  fun createFromStream(context: Context, inputStream: InputStream): android.graphics.Typeface? {
    val tempFile = AppUtils.createTempFontFile(context) ?: return null
    try {
      return if (AppUtils.copyStreamToFile(tempFile, inputStream)) {
        android.graphics.Typeface.createFromFile(tempFile.path)
      } else null
    } catch (e: RuntimeException) {
      return null
    } finally {
      // Runs on every exit path once the temp file exists, including after a successful load.
      tempFile.delete()
    }
  }

  fun createFromResource(
    context: Context, resources: android.content.res.Resources, resId: Int, path: String, cookie: Int
  ): android.graphics.Typeface? {
    // Same pattern as createFromStream, but the bytes come from the resource with id resId.
    val tempFile = AppUtils.createTempFontFile(context) ?: return null
    try {
      return if (AppUtils.copyResourceToFile(tempFile, resources, resId)) {
        android.graphics.Typeface.createFromFile(tempFile.path)
      } else null
    } catch (e: RuntimeException) {
      return null
    } finally {
      tempFile.delete()
    }
  }

  /**
   * Picks the font whose weight and italic flag best match the requested Typeface style
   * (BOLD and/or ITALIC).
   */
  fun findBestMatch(fonts: Array<FontsContractCompat.FontInfo>, style: Int): FontsContractCompat.FontInfo? {
    // BOLD maps to weight 700 and anything else to 400.
    val targetWeight = if ((style and Typeface.BOLD) != 0) 700 else 400
    val targetItalic = (style and Typeface.ITALIC) != 0
    var best: FontsContractCompat.FontInfo? = null
    var bestDiff = Int.MAX_VALUE
    for (font in fonts) {
      val weightDiff = Math.abs(font.weight - targetWeight)
      val italicDiff = if (font.isItalic == targetItalic) 0 else 1
      // Weight distance counts double, so even a 1-point weight gap (score 2) outweighs an italic
      // mismatch (score 1). For a bold, upright request, a 600 italic font scores 100*2+1=201 and
      // a 500 upright font scores 400. The strict comparison keeps the first font on ties, and an
      // empty array returns null.
      val diff = weightDiff * 2 + italicDiff
      if (best == null || bestDiff > diff) {
        best = font
        bestDiff = diff
      }
    }
    return best
  }

  abstract fun createFromFontInfo(context: Context, request: FontResourcesParserCompat.FontFamilyFilesResourceEntry,
      resources: android.content.res.Resources, style: Int): android.graphics.Typeface?

  abstract fun createFromFontFamilies(context: Context,
      families: Array<FontsContractCompat.FontInfo>?, style: Int): android.graphics.Typeface?

  companion object {
    // Branch order matters: Bundle is tested before Parcelable, String falls into CharSequence,
    // and object arrays are matched before the Serializable branch even though arrays are
    // Serializable. A null value is stored as a null String.
    fun toBundle(vararg pairs: Pair<String, Any?>): Bundle {
        val bundle = Bundle(pairs.size)
        for (pair in pairs) {
            val key = pair.first
            when (val value = pair.second) {
                null -> bundle.putString(key, null as String?)
                is Boolean -> bundle.putBoolean(key, value)
                is Byte -> bundle.putByte(key, value)
                is Char -> bundle.putChar(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Short -> bundle.putShort(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is CharSequence -> bundle.putCharSequence(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is BooleanArray -> bundle.putBooleanArray(key, value)
                is ByteArray -> bundle.putByteArray(key, value)
                is CharArray -> bundle.putCharArray(key, value)
                is DoubleArray -> bundle.putDoubleArray(key, value)
                is FloatArray -> bundle.putFloatArray(key, value)
                is IntArray -> bundle.putIntArray(key, value)
                is LongArray -> bundle.putLongArray(key, value)
                is ShortArray -> bundle.putShortArray(key, value)
                is Array<*> -> {
                    // A value matched as Array<*> always has a component type, so the assertion
                    // holds.
                    val componentType = value.javaClass.componentType!!
                    when {
                        Parcelable::class.java.isAssignableFrom(componentType) ->
                            @Suppress("UNCHECKED_CAST")
                            bundle.putParcelableArray(key, value as Array<Parcelable?>)
                        // String is tested before CharSequence so that String[] goes to
                        // putStringArray rather than putCharSequenceArray.
                        String::class.java.isAssignableFrom(componentType) ->
                            @Suppress("UNCHECKED_CAST")
                            bundle.putStringArray(key, value as Array<String?>)
                        CharSequence::class.java.isAssignableFrom(componentType) ->
                            @Suppress("UNCHECKED_CAST")
                            bundle.putCharSequenceArray(key, value as Array<CharSequence?>)
                        // Any other array whose element type is Serializable is stored whole as a
                        // single Serializable.
                        Serializable::class.java.isAssignableFrom(componentType) ->
                            bundle.putSerializable(key, value as Serializable?)
                        else -> {
                            val canonicalName = componentType.canonicalName
                            throw IllegalArgumentException("Illegal value array type $canonicalName for key \"$key\"")
                        }
                    }
                }
                is Serializable -> bundle.putSerializable(key, value)
                is IBinder -> bundle.putBinder(key, value)
                is Size -> bundle.putSize(key, value)
                is SizeF -> bundle.putSizeF(key, value)
                else -> {
                    val canonicalName2 = value.javaClass.canonicalName
                    throw IllegalArgumentException("Illegal value type $canonicalName2 for key \"$key\"")
                }
            }
        }
        return bundle
    }

    // Overflow is possible only when both operands have the same sign and the result's sign
    // differs. For example, Long.MAX_VALUE + 1 passes the first test and fails the second, so it
    // throws.
    fun checkedAdd2(a: Long, b: Long): Long {
        val result = a + b
        if (!((a xor b) < 0 || (a xor result) >= 0)) {
            throw ArithmeticException("overflow: checkedAdd($a, $b)")
        }
        return result
    }

    public fun divide(p: Long, q: Long, mode: RoundingMode): Long {
        // Division truncates toward zero, so rem takes the sign of p, and q = 0 throws
        // ArithmeticException here.
        val div = p / q
        val rem = p - q * div

        if (rem == 0L) return div
        // The arithmetic shift yields 0 or -1, so signum is 1 when p and q share a sign and -1
        // otherwise. For p=-7, q=2: div=-3, rem=-1, signum=-1, so FLOOR and UP give -4 while DOWN
        // and CEILING give -3.
        val signum = 1 or ((p xor q) shr (Long.SIZE_BITS - 1)).toInt()
        when (mode) {
            RoundingMode.UNNECESSARY -> {
                AppUtils.checkRounding(rem == 0L)
                return div
            }
            RoundingMode.DOWN -> return div
            RoundingMode.UP -> {
                return div + signum.toLong()
            }
            RoundingMode.CEILING -> {
                return if (signum > 0) div + signum.toLong() else div
            }
            RoundingMode.FLOOR -> {
                return if (signum < 0) div + signum.toLong() else div
            }
            RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                val absoluteRem = Math.abs(rem)
                // For p=7, q=2: rem=1 and 1-(2-1)=0, which is exactly half. HALF_UP gives 4,
                // HALF_DOWN gives 3, and HALF_EVEN gives 4 because div=3 is odd.
                val cmpRemToHalfDivisor = absoluteRem - (Math.abs(q) - absoluteRem)
                // subtracting two nonnegative longs can't overflow
                // cmpRemToHalfDivisor has the same sign as compare(abs(rem), abs(q) / 2).
                if (cmpRemToHalfDivisor == 0L) { // exactly on the half mark
                    return if (mode == RoundingMode.HALF_UP ||
                        (mode == RoundingMode.HALF_EVEN && (div and 1L) != 0L)
                    ) {
                        div + signum.toLong()
                    } else {
                        div
                    }
                } else if (cmpRemToHalfDivisor > 0) { // closer to the higher value
                    return div + signum.toLong()
                }

                return div
            }
            else -> throw AssertionError()
        }
    }

    fun toHexString(bytes: ByteArray): String {
        val chars = CharArray(bytes.size * 2)
        var index = 0
        for (b in bytes) {
            val offset = index * 2
            // Masking with 0xff keeps negative bytes from producing a negative index. The byte
            // 0xAB gives "a" from the high nibble and "b" from the low one.
            chars[offset] = "0123456789abcdef"[(b.toInt() and 0xff) ushr 4]
            chars[offset + 1] = "0123456789abcdef"[b.toInt() and 0xf]
            index++
        }
        return String(chars)
    }

    // Each of the three strings is written as a 4-byte big-endian length followed by its UTF-8
    // bytes, so ("ab","c") and ("a","bc") serialize differently. The record kind, a presence flag
    // and an optional revision follow. Save and decrypt both pass a null revision, so the bytes
    // match only when namespace, key and kind are identical.
    fun serializeRecordHeader(namespace: String, originalKey: String, recordKind: Int, revision: Long?): ByteArray = ByteArrayOutputStream().let { buffer ->
        DataOutputStream(buffer).use { output ->
            for (part in listOf("GRN-quarantine-v1", namespace, originalKey)) {
                val bytes = part.toByteArray(Charsets.UTF_8)
                // The temporary UTF-8 copy is zeroed even if the write throws.
                try { output.writeInt(bytes.size); output.write(bytes) } finally { bytes.fill(0) }
            }
            output.writeInt(recordKind); output.writeBoolean(revision != null)
            if (revision != null) output.writeLong(revision)
        }
        buffer.toByteArray()
    }

    // Binary GCD: strips common factors of two, then repeatedly subtracts the odd parts.
    fun gcd(p: Long, q: Long): Long {
        AppUtils.checkNonNegative(p, "a")
        AppUtils.checkNonNegative(q, "b")
        // gcd(0, q) is q and gcd(p, 0) is p, which keeps the trailing-zero loop away from zero.
        if (p == 0L) {
            return q
        }
        if (q == 0L) {
            return p
        }
        val pTwos = java.lang.Long.numberOfTrailingZeros(p)
        var a = p shr pTwos

        val qTwos = java.lang.Long.numberOfTrailingZeros(q)
        var b = q shr qTwos

        while (a != b) {
            val diff = a - b
            // diff shr 63 is all ones when diff is negative, so min is diff when a<b and 0
            // otherwise, and max is |a-b|. Thus b becomes min(a,b) and a becomes |a-b| with its
            // factors of two stripped. Example gcd(12,18): a=3, b=9; diff=-6 so b=3 and a=3;
            // result 3 shl min(2,1)=6.
            val min = diff shr 63 and diff
            val max = diff - min - min
            b += min
            a = max shr java.lang.Long.numberOfTrailingZeros(max)
        }
        return a shl minOf(pTwos, qTwos)
    }

    // Returns the last value reached when stepping from first toward last, never passing last. For
    // 0..10 step 3 the result is 9: lastRem=1, firstRem=0, diff=1. For 10 down to 0 step -3 the
    // result is 1. An empty direction, such as first>last with a positive step, returns last
    // unchanged.
    fun lastInStep(first: Int, last: Int, step: Int): Int {
        val diff: Int
        if (step <= 0) {
            if (step >= 0) {
                throw IllegalArgumentException("Step is zero.")
            } else if (first > last) {
                val negStep = -step
                val firstMod = first % negStep
                // Both remainders are normalised into [0, step) because % keeps the sign of the
                // dividend.
                val firstRem = if (firstMod < 0) firstMod + negStep else firstMod
                val lastMod = last % negStep
                diff = (firstRem - (if (lastMod < 0) lastMod + negStep else lastMod)) % negStep
                return (if (diff < 0) diff + negStep else diff) + last
            } else {
                return last
            }
        } else if (first < last) {
            val lastMod = last % step
            val lastRem = if (lastMod < 0) lastMod + step else lastMod
            val firstMod = first % step
            diff = (lastRem - (if (firstMod < 0) firstMod + step else firstMod)) % step
            return last - (if (diff < 0) diff + step else diff)
        } else {
            return last
        }
    }

    fun logWarning(messageWarning: String) {
        // The warning is emitted only when the fixed tag is enabled at WARN level.
        if (Log.isLoggable("InstallReferrerClient", Log.WARN)) {
            Log.w("InstallReferrerClient", messageWarning)
        }
    }

    fun toNonNegativeLong(value: Any?): Long? {
        fun Long.takeIfNonNegative(): Long? = takeIf { it >= 0 }
        fun Double.takeIfNonNegativeIntegralIn53BitRange(): Long? = takeIf {
            // 9_007_199_254_740_991 is 2^53-1, the largest bound below which every integer is
            // exactly representable as a double. So 3.0 gives 3, while 3.5, -1.0 and Float or
            // String values give null.
            it >= 0.0 && it == kotlin.math.floor(it) && it <= 9_007_199_254_740_991.0
        }?.toLong()
        return when (value) {
            is Int -> value.toLong().takeIfNonNegative()
            is Long -> value.takeIfNonNegative()
            is Double -> value.takeIfNonNegativeIntegralIn53BitRange()
            else -> null
        }
    }

    @Throws(JSONException::class)
    fun decryptRecord(cipher: KeyStoreCipher, namespace: String, originalKey: String, recordKind: Int, stored: String): JSONObject {
        // Values without the "Q1:" prefix go to the string-based decrypt. Prefixed values have the
        // 3-character prefix stripped, are Base64-decoded, and are decrypted as bytes against the
        // header that saveQuarantineRecord used for the manifest.
        if (!stored.startsWith("Q1:")) return JSONObject(cipher.decrypt(stored))
        val encrypted = Base64.decode(stored.substring(3), Base64.NO_WRAP)
        // The plaintext bytes are zeroed once the JSON has been parsed, or when parsing throws.
        return cipher.decryptBytes(encrypted, serializeRecordHeader(namespace, originalKey, recordKind, null)).let { bytes -> try { JSONObject(String(bytes, Charsets.UTF_8)) } finally { bytes.fill(0) } }
    }

    fun readRecord(database: SQLiteDatabase, cipher: KeyStoreCipher, namespace: String, originalKey: String, recordKind: Int, metadata: JSONObject): StoredRecord {
        // ORDER BY part feeds the stream its parts in the order they were written; recordKind is
        // bound as a string argument.
        val cursor = database.rawQuery("SELECT part,secret FROM backup_quarantine_parts WHERE namespace=? AND original_key=? AND record_kind=? ORDER BY part", arrayOf(namespace, originalKey, recordKind.toString()))
        // Reassembles the stored parts and keeps the record they decode to.
        var historical: StoredRecord? = null
        // The callback overwrites historical on each decoded record, so the last one wins; if none
        // is decoded, the next line throws IllegalStateException.
        QuarantineInputStream(cursor, metadata, cipher, namespace, originalKey, recordKind).use { input -> Codec.readParts(input, { historical = it }, {}) }
        return historical ?: error("Missing historical record")
    }

    fun saveQuarantineRecord(database: SQLiteDatabase, cipher: KeyStoreCipher, namespace: String, key: String, record: StoredRecord) {
        val recordKind = record.type
        // Only kinds 8 and 9 are accepted; anything else throws IllegalArgumentException before
        // anything is written.
        require(recordKind in 8 until 10)
        val partCount = Ref.LongRef()
        val byteCount = Ref.LongRef()
        QuarantineWriter(cipher, namespace, key, record, partCount, database, byteCount).use { writer -> Codec().writeParts(writer, {}, FlowEmitter<StoredRecord>(record)) }
        // The counters are read only after use has closed the writer, so the manifest reflects
        // every part written.
        val manifest = JSONObject().put("format", "stream-v1").put("parts", partCount.element).put("bytes", byteCount.element).toString()
        val encoded = manifest.toByteArray(Charsets.UTF_8)
        // The plaintext manifest is zeroed even if encryption throws.
        val encrypted = try { cipher.encryptBytes(encoded, serializeRecordHeader(namespace, key, recordKind, null)) } finally { encoded.fill(0) }
        // insertOrThrow raises an SQLException if the row cannot be inserted, after the parts have
        // already been written.
        try { database.insertOrThrow("backup_quarantine", null, ContentValues().apply { put("namespace", namespace); put("original_key", key); put("record_kind", recordKind); put("secret", "Q1:${Base64.encodeToString(encrypted, Base64.NO_WRAP)}") }) } finally { encrypted.fill(0) }
    }

    fun saturatedMultiply(a: Long, b: Long): Long {
        // The sum of leading zeros of each operand and its complement measures their combined bit
        // length. For 3 and 5 it is 62+0+61+0=123, which exceeds 65, so 15 is returned directly.
        val leadingZeros = java.lang.Long.numberOfLeadingZeros(a) + java.lang.Long.numberOfLeadingZeros(a.inv()) +
            java.lang.Long.numberOfLeadingZeros(b) + java.lang.Long.numberOfLeadingZeros(b.inv())
        if (leadingZeros > 65) {
            return a * b
        }
        // Value to return on overflow: MAX_VALUE for a positive product, MIN_VALUE for a negative one.
        val limit = Long.MAX_VALUE + ((a xor b) ushr 63)
        // A sum below 64, or MIN_VALUE times a negative number, always overflows. Otherwise the
        // product is checked by dividing back. For 2^32 * 2^32 the sum is 62, so MAX_VALUE is
        // returned.
        if (!((leadingZeros < 64) or ((b == Long.MIN_VALUE) and (a < 0L)))) {
            val result = a * b
            if (a == 0L || result / a == b) {
                return result
            }
        }
        return limit
    }
  }
}
