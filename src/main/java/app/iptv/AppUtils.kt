/*
 * Groups stateless helpers used across the app: span replacement in styled text, argument and
 * range checks, Long-to-Int conversion and decimal parsing, file copying and temp-file creation,
 * read-only memory mapping of content URIs, reading finished futures, coroutine start wrappers and
 * a SHA-256 source fingerprint. Most methods stand alone. copyResourceToFile opens a raw resource
 * and passes it to copyStreamToFile, and closeQuietly closes each stream in a finally block.
 * asIntList and toIntArray share IntArrayView, so an array-backed list comes back as a copy of
 * just its start-to-end slice. No state is kept between calls.
 */
package app.iptv

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Process
import android.os.StrictMode
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import app.coroutine.CloudManagementDisabledException
import app.coroutine.ManagementPrivacyStatus
import app.home.SourceConfig
import app.primitives.HexTable
import app.primitives.IntArrayView
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

object AppUtils {

/** Sets [span] on the given range, first removing equal-range exclusive spans of the same type. */
@JvmStatic
public fun setSpanReplacing(builder: SpannableStringBuilder, span: Any, start: Int, end: Int) {
    // Only a span of the same class with exactly this range and the exclusive flag is removed;
    // overlapping or differently flagged spans stay, so calling twice with one range leaves one
    // span, not two.
    for (existing in builder.getSpans(start, end, span.javaClass)) {
        if (builder.getSpanStart(existing) == start &&
            builder.getSpanEnd(existing) == end &&
            builder.getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        ) {
            builder.removeSpan(existing)
        }
    }
    builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

@JvmStatic
public fun asIntList(vararg elements: Int): List<Int> {
    // Empty input returns the shared empty list instead of a view; any other input is wrapped as
    // an IntArrayView spanning index 0 to size.
    if (elements.isEmpty()) {
        return Collections.emptyList()
    }
    @Suppress("UNCHECKED_CAST")
    return IntArrayView(0, elements.size, elements) as List<Int>
}

@JvmStatic
public fun checkNonNegative(value: Long, name: String) {
    // For example value -1 with name "count" gives the message "count (-1) must be >= 0"; zero
    // passes.
    if (value < 0L) {
        throw IllegalArgumentException("$name ($value) must be >= 0")
    }
}

@JvmStatic
public fun checkRounding(condition: Boolean) {
    // A false condition throws ArithmeticException; a true one returns with no effect.
    if (!condition) {
        throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
    }
}

@JvmStatic
public fun Long.toIntChecked(): Int {
    // Truncating then widening back detects loss: 2147483648L becomes Int.MIN_VALUE, which differs
    // from the input, so checkArgument throws IllegalArgumentException.
    val result = toInt()
    Preconditions.checkArgument(result.toLong() == this, "Out of range: %s", this)
    return result
}

/** Trims the string and returns `null` for blank input or the literal text "null". */
@JvmStatic
public fun trimToNull(text: String?): String? {
    if (text != null) {
        val trimmed = text.trim()
        // For example "  NULL " trims to "NULL", matches ignoring case and yields null.
        if (trimmed.length > 0 && !trimmed.equals("null", ignoreCase = true)) {
            return trimmed
        }
    }
    return null
}

/** Tries closing a closeable and ignoring IOExceptions. */
@JvmStatic
public fun closeQuietly(closeable: Closeable?) {
    if (closeable != null) {
        try {
            // Only IOException is swallowed; a null closeable is skipped, and other exceptions
            // still propagate.
            closeable.close()
        } catch (e: IOException) {
        }
    }
}

/**
 * Copies the raw resource [id] into [file].
 */
@JvmStatic
public fun copyResourceToFile(
    file: File,
    res: Resources,
    id: Int,
): Boolean {
    var tmpInputStream: InputStream? = null
    try {
        // This method owns the resource stream and closes it in finally even when the copy fails,
        // since copyStreamToFile leaves its input open.
        tmpInputStream = res.openRawResource(id)
        return copyStreamToFile(file, tmpInputStream)
    } finally {
        closeQuietly(tmpInputStream)
    }
}

@JvmStatic
public fun copyStreamToFile(
    file: File,
    inputStream: InputStream,
): Boolean {
    // Disk writes are allowed on this thread for the copy, and the previous policy is restored in
    // finally so the relaxation does not carry over to later work on the thread.
    val oldPolicy = StrictMode.allowThreadDiskWrites()
    var tmpOutputStream: FileOutputStream? = null
    try {
        // The false flag truncates an existing file instead of appending to it.
        tmpOutputStream = FileOutputStream(file, false)
        val buf = ByteArray(1024)
        var len: Int
        // Copies in 1024-byte chunks until read returns -1; writing len bytes means a short final
        // read writes only the bytes it filled.
        while (inputStream.read(buf).also { len = it } != -1) {
            tmpOutputStream.write(buf, 0, len)
        }
        return true
    } catch (e: IOException) {
        Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
        // Failure is reported to the caller as false rather than thrown.
        return false
    } finally {
        closeQuietly(tmpOutputStream)
        StrictMode.setThreadPolicy(oldPolicy)
    }
}

/** Creates a coroutine from this suspend function without intercepting it. */
@JvmStatic
public fun <R, T> createCoroutine(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
): Continuation<Unit> = block.createCoroutineUnintercepted(receiver, completion)

/**
 * Loads the cloud gate status, runs [action] when it is blocked and throws when cloud
 * management is not available.
 */
@JvmStatic
public suspend fun runWhenEnabled(
    enabled: Boolean,
    load: suspend () -> ManagementPrivacyStatus?,
    action: suspend (ManagementPrivacyStatus) -> Unit,
) {
    // Returns normally only when enabled is false and the status is null or not blocked. A blocked
    // status first runs action and then throws; when enabled is true it throws in every case.
    val status = load()
    if (status != null && status.blocked) action(status)
    if (!enabled && !(status != null && status.blocked)) return
    throw CloudManagementDisabledException("Cloud management is disabled")
}

/** Builds a big-endian int from four bytes. */
@JvmStatic
public fun intFromBytes(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int =
    (b1.toInt() shl 24) or ((b2.toInt() and 0xFF) shl 16) or ((b3.toInt() and 0xFF) shl 8) or (b4.toInt() and 0xFF)

/** Returns the result of a completed [future], retrying on interruption and restoring the interrupt flag. */
@Throws(ExecutionException::class)
@JvmStatic
public fun <V> getDone(future: Future<V>): V {
    // An unfinished future throws IllegalStateException here, so the get below does not wait on
    // the computation.
    if (!future.isDone) {
        throw IllegalStateException(Strings.lenientFormat("Future was expected to be done: %s", future))
    }
    var interrupted = false
    try {
        // Because the future is done, retrying after an InterruptedException ends quickly; an
        // ExecutionException from get propagates to the caller.
        while (true) {
            try {
                return future.get()
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }
    } finally {
        if (interrupted) {
            // The interrupt swallowed in the loop is set again so callers still see the thread as
            // interrupted.
            Thread.currentThread().interrupt()
        }
    }
}

/**
 * Creates a new temp file in the cache directory of the given context.
 */
@JvmStatic
public fun createTempFontFile(cacheDir: Context): File? {
    // Returns null when the context has no cache directory.
    val cacheDirectory: File = cacheDir.cacheDir ?: return null
    // Process and thread ids in the name keep concurrent callers apart; suffixes 0 to 99 are
    // tried, createNewFile returning false for a taken name, and null comes back if all 100 fail.
    val tmpPrefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
    for (i in 0..99) {
        val fontFile = File(cacheDirectory, tmpPrefix + i)
        try {
            if (fontFile.createNewFile()) {
                return fontFile
            }
        } catch (e: IOException) {
            // Continue trying
        }
    }
    return null
}

/** Returns the index of [value] in [array] between [start] and [end], or `-1` if not found. */
@JvmStatic
public fun indexOf(value: Int, start: Int, end: Int, array: IntArray): Int {
    // start is inclusive and end exclusive; indices outside the array throw instead of returning
    // -1.
    for (slot in start until end) {
        if (array[slot] == value) return slot
    }
    return -1
}

/**
 * Returns the continuation wrapped by its context's interceptor through the standard intercepted
 * call.
 */
@JvmStatic
public fun <T> Continuation<T>.interceptedOrSelf(): Continuation<T> = intercepted()

/** Maps the content at [uri] read-only into memory, or returns `null` on I/O failure. */
@JvmStatic
public fun mapReadOnly(context: Context, uri: Uri): MappedByteBuffer? {
    val contentResolver = context.contentResolver
    return try {
        // use closes the descriptor and stream after mapping, and the mapped buffer stays valid
        // after its channel closes; a null descriptor yields null.
        contentResolver.openFileDescriptor(uri, "r", null).use { descriptor ->
            if (descriptor == null) {
                null
            } else {
                FileInputStream(descriptor.fileDescriptor).use { stream ->
                    val channel = stream.channel
                    val size = channel.size()
                    // Maps the whole content, from offset 0 to the size at this moment.
                    channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                }
            }
        }
    } catch (e: IOException) {
        null
    }
}

@JvmStatic
public fun Long.toIntSaturated(): Int {
    // Clamps instead of truncating: 3000000000L gives Int.MAX_VALUE and -3000000000L gives
    // Int.MIN_VALUE.
    if (this > Int.MAX_VALUE) {
        return Int.MAX_VALUE
    }
    if (this < Int.MIN_VALUE) {
        return Int.MIN_VALUE
    }
    return toInt()
}

/** Returns the hex SHA-256 digest of the source's identifying fields joined by `|`. */
@JvmStatic
public fun sourceFingerprint(source: SourceConfig): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // The password is not part of the input, so changing only it keeps the same fingerprint; the
    // result is 64 lowercase hex characters.
    val bytes = (source.kind + "|" + source.address + "|" + source.username).toByteArray(Charsets.UTF_8)
    return digest.digest(bytes).joinToString("") { String.format("%02x", it) }
}

@JvmStatic
public fun toIntArray(collection: Collection<*>): IntArray {
    if (collection is IntArrayView) {
        // A view is copied as just its start-to-end slice of the backing array.
        return Arrays.copyOfRange(collection.array, collection.start, collection.end)
    }
    val boxed = collection.toTypedArray()
    val length = boxed.size
    val result = IntArray(length)
    for (i in 0 until length) {
        // A null element fails on !! and a non-Number element fails the cast; other numbers are
        // truncated by toInt.
        result[i] = (boxed[i]!! as Number).toInt()
    }
    return result
}

/**
 * Parses a decimal integer with an optional leading `-`, returning `null` when the text is
 * not a number or does not fit in an [Int].
 */
@JvmStatic
public fun String.parseIntOrNull(): Int? {
    // Digits accumulate as a negative Long so Long.MIN_VALUE, which has no positive counterpart,
    // can be reached; the sign is applied at the end.
    val parsed: Long? = run {
        if (isEmpty()) {
            return@run null
        }
        val negative = this[0] == '-'
        var index = if (negative) 1 else 0
        if (index == length) {
            return@run null
        }
        val first = this[index++]
        // Characters at or above 0x80 are rejected before the table lookup, which is indexed by
        // character code; only values 0 to 9 count as digits.
        val firstDigit: Int = if (first < '\u0080') HexTable.DIGIT_VALUES[first.code].toInt() else -1
        if (firstDigit < 0 || firstDigit >= 10) {
            return@run null
        }
        var accum = -firstDigit.toLong()
        val radix = 10L
        val cap = Long.MIN_VALUE / radix
        while (index < length) {
            val next = this[index++]
            val digit: Int = if (next < '\u0080') HexTable.DIGIT_VALUES[next.code].toInt() else -1
            // accum below cap means multiplying by 10 would overflow, so the text is rejected.
            if (digit < 0 || digit >= 10 || accum < cap) {
                return@run null
            }
            accum *= radix
            // After multiplying, this check stops subtracting digit from going below
            // Long.MIN_VALUE.
            if (accum < digit + Long.MIN_VALUE) {
                return@run null
            }
            accum -= digit
        }
        // For "-123" accum reaches -123 and is returned as is; for "123" it is negated to 123. A
        // positive value equal to Long.MIN_VALUE cannot be negated and gives null.
        if (negative) {
            accum
        } else if (accum == Long.MIN_VALUE) {
            null
        } else {
            -accum
        }
    }
    // The Long result must survive conversion to Int: "2147483648" parses but fails here and
    // returns null.
    if (parsed != null && parsed == parsed.toInt().toLong()) {
        return parsed.toInt()
    }
    return null
}

/** Invokes this suspend function with [completion] wrapped in a fresh continuation. */
@JvmStatic
public fun <R, T> (suspend R.() -> T).startWrapped(receiver: R, completion: Continuation<T>): Any? =
    startCoroutineUninterceptedOrReturn(receiver, completion)
}
