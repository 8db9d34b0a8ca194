/*
 * A grab-bag of stateless helpers sits in the companion object. They cover directional-focus
 * geometry between rectangles, HTTP status-line and cookie-date parsing, M3U playlist parsing, and
 * binary readers for a tagged metadata table and ISO media box headers. Further helpers write
 * length-prefixed Parcel fields, encode a byte trie, derive a PBKDF2-HMAC-SHA256 key and convert
 * numbers and durations. The helpers share no state. Two orders do matter: isBetterCandidate
 * builds on isOverlappingInDirection and getGapInDirection, and every writeHeaderStart must be
 * paired with a writeHeaderEnd that gets its returned position. Instances only carry `kind`, which
 * switches toString and hashCode, and subclasses supply resolveHeaders.
 */
package app.util3

import android.app.AlertDialog
import android.graphics.Rect
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.allViews
import app.background.DialogCancelAction
import app.background.DialogClickAction
import app.background.DismissHandler
import app.background.LifecycleObserverAdapter
import app.background.ParentalLock
import app.background.ShowHandler
import app.fileio.FileOperationException
import app.home.SourceChannel
import app.iptv.HlsPlaylistException
import app.iptv.ParseResult
import app.iptv.PlaylistEntry
import app.iptv.ResponseException
import app.ui.DialogViews
import com.valvitix.direct.R
import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import java.io.Serializable
import java.io.StringWriter
import java.net.ProtocolException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.MappedByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Collections
import java.util.GregorianCalendar
import java.util.Locale
import java.util.regex.Matcher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import org.json.JSONObject
import yads.f71

/**
 * Instances whose `kind` is 2 get a toString and hashCode based on the class name; other kinds
 * keep the inherited identity behaviour.
 */
abstract class AppUtils(
	@JvmField val kind: Int,
) {

	companion object {

		/**
		 * Measures the distance between rectangle centres across the direction of travel. Up and
		 * down compare horizontal centres, and left and right compare vertical ones. For example,
		 * FOCUS_DOWN with source left 0 and width 100 (centre 50), and dest left 80 and width 40
		 * (centre 100), gives 50.
		 */
		@JvmStatic
		fun centerDistanceAlong(
			direction: Int,
			source: Rect,
			dest: Rect,
		): Int = when (direction) {
			View.FOCUS_UP, View.FOCUS_DOWN ->
				abs((source.left + source.width() / 2) - (dest.left + dest.width() / 2))
			View.FOCUS_LEFT, View.FOCUS_RIGHT ->
				abs((source.top + source.height() / 2) - (dest.top + dest.height() / 2))
			else -> throw IllegalArgumentException(
				"direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}."
			)
		}

		/**
		 * Accepts "HTTP/1.0", "HTTP/1.1" or "ICY" lines. "HTTP/1.1 200 OK" gives minor version 1,
		 * code 200 and message "OK". "ICY 200 OK" is reported as HTTP/1.0. "HTTP/1.1 404" yields
		 * an empty message. Every malformed shape throws ProtocolException rather than returning a
		 * partial result.
		 */
		@JvmStatic
		@Throws(ProtocolException::class)
		fun parseStatusLine(statusLine: String): d1.n_2 {
			val codeStart: Int
			val protocol = when {
				statusLine.startsWith("HTTP/1.") -> {
					if (statusLine.length < 9 || statusLine[8] != ' ') {
						throw ProtocolException("Unexpected status line: $statusLine")
					}
					// Char subtraction turns the digit after "HTTP/1." into a number; only 0 and 1
					// are accepted below.
					val httpMinorVersion = statusLine[7] - '0'
					codeStart = 9
					when (httpMinorVersion) {
						0 -> g8.y_2.HTTP_1_0
						1 -> g8.y_2.HTTP_1_1
						else -> throw ProtocolException("Unexpected status line: $statusLine")
					}
				}
				statusLine.startsWith("ICY ") -> {
					codeStart = 4
					g8.y_2.HTTP_1_0
				}
				else -> throw ProtocolException("Unexpected status line: $statusLine")
			}
			// 检查状态码是否为3位数
			if (statusLine.length < codeStart + 3) {
				throw ProtocolException("Unexpected status line: $statusLine")
			}
			// Exactly three characters are taken as the code, so "HTTP/1.1 2000" gets code 200
			// here and is then rejected because the next character isn't a space.
			val code = try {
				statusLine.substring(codeStart, codeStart + 3).toInt()
			} catch (e: NumberFormatException) {
				throw ProtocolException("Unexpected status line: $statusLine")
			}
			val message = when {
				statusLine.length > codeStart + 3 -> {
					if (statusLine[codeStart + 3] != ' ') { // 检查个状态码后是否为空格
						throw ProtocolException("Unexpected status line: $statusLine")
					}
					statusLine.substring(codeStart + 4) // 获取状态信息
				}
				else -> ""
			}
			return d1.n_2(protocol, code, message, 4)
		}

		/**
		 * Streams an M3U-style playlist line by line and hands each accepted URL to onEntry,
		 * instead of building a list. "#EXTINF" and "#EXTGRP" lines set pending name, group and
		 * attributes, and the next URL line consumes them. The result only counts accepted and
		 * rejected URL lines.
		 */
		@JvmStatic
		fun parsePlaylist(
			reader: BufferedReader,
			playlistUrl: String?,
			checkpoint: () -> Unit,
			onEntry: (PlaylistEntry) -> Unit,
		): ParseResult {
			var pendingName: String? = null
			var pendingGroup = ""
			var pendingAttributes: Map<String, String> = emptyMap()
			var entryCount = 0L
			var rejectedCount = 0L

			while (true) {
				// Runs before every read, so a checkpoint that throws can stop a long parse
				// between lines.
				checkpoint()
				val line = reader.readLine() ?: break
				val value = line.trim().removePrefix("\ufeff")
				// An HTML page in place of a playlist is reported through ResponseException. Up to
				// 4096 further characters are read to detect block-page wording, and the boolean
				// carries that finding.
				if (value.startsWith("<!doctype html", ignoreCase = true) || value.startsWith("<html", ignoreCase = true)) {
					val buf = CharArray(4096)
					val read = reader.read(buf)
					val prefix = value.take(4096) + if (read > 0) String(buf, 0, read) else ""
					throw ResponseException(
						prefix.contains("acceso bloqueado", ignoreCase = true) ||
								prefix.contains("access blocked", ignoreCase = true)
					)
				}
				// HLS directives end the parse. They raise HlsPlaylistException when nothing was
				// emitted yet, and a mixed-content error once entries exist.
				if (value.startsWith("#EXT-X-", ignoreCase = true)) {
					if (entryCount > 0) {
						throw FileOperationException("Mixed channel playlist and HLS directives")
					}
					throw HlsPlaylistException()
				}
				if (value.startsWith("#EXTINF:", ignoreCase = true)) {
					// The title follows the first comma outside quoted attribute values.
					var quoted = false
					// Starting from an empty name means a line with no unquoted comma falls back
					// to "Channel N" later. For `#EXTINF:-1 tvg-name="A, B",My Channel`, the comma
					// inside quotes is skipped and the name is "My Channel".
					pendingName = ""
					for (index in value.indices) {
						if (value[index] == '"') {
							quoted = !quoted
						}
						if (value[index] == ',' && !quoted) {
							pendingName = value.substring(index + 1).trim()
							break
						}
					}
					// Keys are lowercased, so later lookups like "tvg-logo" match any spelling;
					// when a key repeats, the last occurrence wins.
					pendingAttributes = Regex("([a-zA-Z0-9_-]+)=\"([^\"]*)\"").findAll(value)
						.associate { it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2] }
					// group-title is read separately with case-insensitive matching. An EXTINF
					// without it resets the group to empty, even if an earlier "#EXTGRP" set one.
					pendingGroup = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(value)
						?.groupValues?.get(1) ?: ""
					continue
				}
				// "#EXTGRP" replaces the pending group, so it only takes effect when it comes
				// after the EXTINF it belongs with.
				if (value.startsWith("#EXTGRP:", ignoreCase = true)) {
					val idx = value.indexOf(':')
					val groupLine = if (idx != -1) value.substring(idx + 1) else value
					pendingGroup = groupLine.trim()
					continue
				}
				// Blank lines and other comments don't reset pending state, so EXTINF data
				// survives them up to the next URL line.
				if (value.isBlank() || value.startsWith("#")) {
					continue
				}
				// Relative URLs are resolved against playlistUrl and dropped when there is none.
				// Only http, https and rtsp with a non-blank host pass, and any exception during
				// parsing counts as a rejection.
				val url: String? = runCatching {
					var uri = URI(value)
					if (!uri.isAbsolute) {
						if (playlistUrl == null) return@runCatching null
						uri = URI(playlistUrl).resolve(uri) ?: return@runCatching null
					}
					if (uri.scheme.lowercase(Locale.ROOT) in setOf("http", "https", "rtsp")) {
						val host = uri.host
						if (host != null && !host.isBlank()) uri.toASCIIString() else null
					} else {
						null
					}
				}.getOrNull()
				if (url == null) {
					rejectedCount++
				} else {
					// The count is bumped first, so the name fallback for the third accepted entry
					// is "Channel 3".
					entryCount++
					val kind = when ((pendingAttributes["type"] ?: pendingAttributes["tvg-type"].orEmpty()).lowercase(Locale.ROOT)) {
						"vod", "movie", "film" -> "movie"
						"episode" -> "episode"
						else -> "live"
					}
					val parentName = pendingAttributes["series-title"].orEmpty()
					// Episodes of one series share a parent id derived from the playlist and the series title.
					val parent = if (kind == "episode" && parentName.isNotBlank()) {
						// Produces 64 lowercase hex characters. The same playlist URL and series
						// title always give the same id, while an empty or missing URL still
						// contributes its empty text before the "|".
						MessageDigest.getInstance("SHA-256")
							.digest("${playlistUrl.orEmpty()}|$parentName".toByteArray(Charsets.UTF_8))
							.joinToString("") { String.format("%02x", it) }
					} else {
						""
					}
					// Non-numeric season, episode or catchup-days values become 0, and adult is
					// set only for the exact text "1".
					onEntry(
						PlaylistEntry(
							name = pendingName?.ifBlank { null } ?: "Channel $entryCount",
							group = pendingGroup,
							url = url,
							kind = kind,
							icon = pendingAttributes["tvg-logo"].orEmpty(),
							season = pendingAttributes["season"]?.toIntOrNull() ?: 0,
							episode = pendingAttributes["episode"]?.toIntOrNull() ?: 0,
							parentName = parentName,
							parent = parent,
							epgId = pendingAttributes["tvg-id"].orEmpty(),
							archiveDays = pendingAttributes["catchup-days"]?.toIntOrNull() ?: 0,
							catchupTemplate = pendingAttributes["catchup-source"].orEmpty(),
							adult = pendingAttributes["is-adult"] == "1"
						)
					)
				}
				// Pending state is cleared after every URL line, accepted or rejected, so metadata
				// never leaks to the following entry.
				pendingName = null
				pendingGroup = ""
				pendingAttributes = emptyMap()
			}

			return ParseResult(
				entryCount = entryCount,
				malformedCount = rejectedCount
			)
		}

		/**
		 * Scans date tokens up to `limit`. Each token fills the first still-unset field whose
		 * pattern matches, trying time, day of month, month and year in that order, and later
		 * tokens can't overwrite a filled field. Missing or out-of-range fields fail a require and
		 * throw IllegalArgumentException.
		 */
		@JvmStatic
		fun parseCookieDate(
			limit: Int,
			input: String,
		): Long {
			var pos = input.delimiterOffset(0, limit, false)
			val matcher = g8.l_2.m.matcher(input)

			var hour = -1
			var minute = -1
			var second = -1
			var dayOfMonth = -1
			var month = -1
			var year = -1

			while (pos < limit) {
				// A token runs up to the next non-date character; the matcher is then confined to
				// exactly that token.
				val end = input.delimiterOffset(pos + 1, limit, true)
				matcher.region(pos, end)

				if (hour == -1 && matcher.usePattern(g8.l_2.m).matches()) {
					hour = matcher.group(1).toInt()
					minute = matcher.group(2).toInt()
					second = matcher.group(3).toInt()
				} else if (dayOfMonth == -1 && matcher.usePattern(g8.l_2.l).matches()) {
					dayOfMonth = matcher.group(1).toInt()
				} else if (month == -1 && matcher.usePattern(g8.l_2.k).matches()) {
					val monthString = matcher.group(1).lowercase(Locale.US)
					// The month number comes from where the matched text sits in the month
					// pattern's source, divided by 4. It is treated as 1-based further down.
					month = g8.l_2.k.pattern().indexOf(monthString) / 4
				} else if (year == -1 && matcher.usePattern(g8.l_2.j).matches()) {
					year = matcher.group(1).toInt()
				}

				pos = input.delimiterOffset(end + 1, limit, false)
			}

			// Adjust two-digit years
			if (year in 70..99) {
				// For example, 94 becomes 1994 here, and 5 becomes 2005 below. Running this branch
				// first can't re-trigger the second, since 1994 is outside 0..69.
				year += 1900
			}
			if (year in 0..69) {
				year += 2000
			}

			// Reject illegal values
			require(year >= 1601)
			// Every check here throws IllegalArgumentException when it fails. Day 31 passes these
			// checks even for short months; the non-lenient calendar below catches that.
			require(month != -1)
			require(dayOfMonth in 1..31)
			require(hour in 0..23)
			require(minute in 0..59)
			require(second in 0..59)

			// Assemble the values
			val calendar: Calendar = GregorianCalendar(h8.b_2.d)
			// With leniency off, a date such as February 30 throws when timeInMillis is computed
			// instead of rolling into March.
			calendar.isLenient = false
			calendar.set(Calendar.YEAR, year)
			// Calendar.MONTH counts from 0, so the 1-based month parsed above is shifted down by
			// one.
			calendar.set(Calendar.MONTH, month - 1)
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
			calendar.set(Calendar.HOUR_OF_DAY, hour)
			calendar.set(Calendar.MINUTE, minute)
			calendar.set(Calendar.SECOND, second)
			calendar.set(Calendar.MILLISECOND, 0)
			return calendar.timeInMillis
		}

		@JvmStatic
		fun d8.y_2.putBoolean(key: String, value: Boolean?) {
			a(key, d8.r_2(value, false))
		}

		@JvmStatic
		fun d8.y_2.putNumber(key: String, value: Number) {
			a(key, d8.r_2(value, false))
		}

		/**
		 * Reads a table directory from a duplicate of the buffer, so the caller's position is
		 * untouched. It finds the table tagged at 335, then the data map tagged at 350 inside it.
		 * If either is absent, or the directory lists more than 100 tables, it throws IOException.
		 */
		@JvmStatic
		@Throws(IOException::class)
		fun readMetadataBox(buffer: MappedByteBuffer): n0.b_2 {
			val metadataBuffer: ByteBuffer = buffer.duplicate()
			metadataBuffer.order(ByteOrder.BIG_ENDIAN)
			metadataBuffer.position(metadataBuffer.position() + 4)
			// The count is read as an unsigned 16-bit value so that large values can't turn
			// negative.
			val tableCount = metadataBuffer.short.toInt() and 0xffff
			if (tableCount > 100) {
				throw IOException("Cannot read metadata.")
			}
			metadataBuffer.position(metadataBuffer.position() + 6)
			var metadataOffset = -1L
			// Each directory record is 16 bytes: a tag, 4 skipped bytes, an unsigned 32-bit offset
			// and 4 more skipped bytes.
			for (i in 0 until tableCount) {
				val tableTag = metadataBuffer.int
				metadataBuffer.position(metadataBuffer.position() + 4)
				val tableOffset = metadataBuffer.int.toLong() and 0xffffffffL
				metadataBuffer.position(metadataBuffer.position() + 4)
				// 'meta' table
				if (tableTag == 1835365473) {
					metadataOffset = tableOffset
					break
				}
			}
			if (metadataOffset != -1L) {
				// This relative move lands exactly on metadataOffset, which is absolute within the
				// buffer.
				metadataBuffer.position(metadataBuffer.position() + (metadataOffset - metadataBuffer.position()).toInt())
				metadataBuffer.position(metadataBuffer.position() + 12)
				// Each map entry is 12 bytes: a tag, a data offset relative to the table start,
				// and an int that is read and discarded.
				val mapCount = metadataBuffer.int.toLong() and 0xffffffffL
				var i = 0
				while (i < mapCount) {
					val mapTag = metadataBuffer.int
					val dataOffset = metadataBuffer.int.toLong() and 0xffffffffL
					metadataBuffer.int
					// 'Emji' or 'emji' data map
					if (mapTag == 1164798569 || mapTag == 1701669481) {
						metadataBuffer.position((dataOffset + metadataOffset).toInt())
						val metadata = n0.b_2()
						// Data past this point is little-endian, unlike the big-endian directory.
						// The root position is the current position plus the signed int stored
						// there.
						metadataBuffer.order(ByteOrder.LITTLE_ENDIAN)
						val rootOffset = metadataBuffer.position() + metadataBuffer.getInt(metadataBuffer.position())
						metadata.f = metadataBuffer
						metadata.c = rootOffset
						metadata.d = rootOffset - metadataBuffer.getInt(rootOffset)
						metadata.e = (metadata.f as ByteBuffer).getShort(metadata.d).toInt()
						return metadata
					}
					i++
				}
			}
			throw IOException("Cannot read metadata.")
		}

		/**
		 * Copies the reader in 8192-char chunks until read returns -1. It doesn't close the
		 * reader, so that stays with the caller.
		 */
		@JvmStatic
		@Throws(IOException::class)
		fun readAll(reader: Reader): String =
			StringWriter().also { writer ->
				val buffer = CharArray(8192)
				var read = reader.read(buffer)
				while (read >= 0) {
					writer.write(buffer, 0, read)
					read = reader.read(buffer)
				}
			}.toString()

		/** Returns a bundled cover [R.drawable] for demo content, or null. */
		@JvmStatic
		fun demoPosterRes(channel: SourceChannel): Int? {
			// Only channels under the demo prefix are considered, and then only exact kind and
			// externalId pairs map to a drawable.
			if (!channel.url.startsWith("https://media.example/demo/")) return null
			return when (channel.kind to channel.externalId) {
				"movie" to "https://media.example/demo|demo|movie:101" -> R.drawable.demo_poster_101
				"movie" to "https://media.example/demo|demo|movie:102" -> R.drawable.demo_poster_102
				"movie" to "https://media.example/demo|demo|movie:103" -> R.drawable.demo_poster_103
				"movie" to "https://media.example/demo|demo|movie:104" -> R.drawable.demo_poster_104
				"series" to "https://media.example/demo|demo|series:201" -> R.drawable.demo_poster_201
				else -> null
			}
		}

		/**
		 * The returned set is immutable; adding to it throws.
		 */
		@JvmStatic
		fun <T> singletonSet(element: T): Set<T> = Collections.singleton(element)

		/**
		 * Walks box headers, which are a 32-bit size and a 4-byte type. A size of 1 means a 64-bit
		 * size follows and the header is 16 bytes. The first box and its brand must match;
		 * otherwise the result is false. Without requireMoov, the result is true right after that
		 * brand check. With it, boxes are skipped until the target type appears. Short reads and
		 * sizes smaller than the header also give false.
		 */
		@JvmStatic
		fun z1.o_2.findMoovBox(requireMoov: Boolean): Boolean {
			val scratch = y0.t_2(16)
			var isFirstBox = true

			while (true) {
				scratch.J(8)
				if (!k(scratch.a, 0, 8, true)) {
					return false
				}

				var boxSize = scratch.B()
				val boxType = scratch.m()

				val headerSize: Int
				// Handle large box size
				if (boxSize == 1L) {
					if (!k(scratch.a, 8, 8, true)) {
						return false
					}
					scratch.L(16)
					boxSize = scratch.F()
					headerSize = 16
				} else {
					headerSize = 8
				}

				// A declared size below the header length can't describe a valid box, so the scan
				// stops.
				if (boxSize < headerSize) {
					return false
				}

				var payloadSize = (boxSize - headerSize).toInt()

				if (isFirstBox) {
					// The first box must be 'ftyp' with the 'heic' major brand.
					if (boxType != 1718909296 || payloadSize < 8) {
						return false
					}
					scratch.J(4)
					E(scratch.a, 0, 4)
					if (scratch.m() != 1751476579) {
						return false
					}
					// Four payload bytes were already consumed for the brand, so only the rest is
					// skipped.
					if (requireMoov) {
						payloadSize -= 4
						o(payloadSize)
						isFirstBox = false
						continue
					}
				} else if (boxType != 1836086884) {
					// Skip boxes other than 'moov'
					if (payloadSize != 0) {
						o(payloadSize)
					}
					continue
				}
				return true
			}
		}

		/**
		 * Keeps the first and last bounds and direction but replaces the step magnitude. For
		 * example, (10 downTo 1) with 3 gives 10, 7, 4, 1.
		 */
		@JvmStatic
		fun IntProgression.toProgressionWithStep(step: Int): IntProgression {
			require(step > 0) { "Step must be positive, was: $step." }
			return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
		}

		/**
		 * With no PIN stored, onSuccess runs immediately and null is returned. Otherwise a PIN
		 * prompt is built and returned unshown, so the caller must call show(). The handlers share
		 * the `handled` flag, and the lifecycle observer is registered on the host before the
		 * dismiss handler gets it.
		 */
		@JvmStatic
		fun showParentalDialog(
			host: b.s_2,
			onSuccess: () -> Unit,
			onCancel: () -> Unit,
		): AlertDialog? {
			val parental = ParentalLock(host)
			if (!parental.hasPin()) {
				onSuccess()
				return null
			}
			val layout: LinearLayout = DialogViews.createPaddedLayout(host)
			val pinInput: EditText = DialogViews.addEditTextWithDefaults(
				layout,
				R.string.parental_title,
				null,
				InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
				2
			)
			// One shared flag is passed to every callback so that outcomes can be coordinated
			// across cancel, dismiss and show handling.
			val handled = Ref.BooleanRef()
			val observer = LifecycleObserverAdapter(0, handled)
			val dialog = DialogViews.createDialogBuilder(host)
				.setTitle(R.string.parental_unlock)
				.setView(DialogViews.wrapInScrollView(host, layout))
				.setNegativeButton(R.string.cancel, DialogClickAction(0, handled, onCancel))
				.setPositiveButton(R.string.continue_action, null)
				.setOnCancelListener(DialogCancelAction(0, handled, onCancel))
				.create()
			host.lifecycle.addObserver(observer)
			dialog.setOnDismissListener(DismissHandler(handled, host, observer, 0))
			dialog.setOnShowListener(ShowHandler(dialog, pinInput, host, handled, onSuccess, parental))
			DialogViews.styleDialog(dialog, true)
			return dialog
		}

		/**
		 * Guards Int.MIN_VALUE, where `to - 1` would wrap to Int.MAX_VALUE and give a huge range.
		 * For example, 3 until 6 is 3..5.
		 */
		@JvmStatic
		infix fun Int.until(to: Int): IntRange {
			if (to <= Int.MIN_VALUE) return IntRange.EMPTY
			return this..(to - 1)
		}

		/**
		 * Encodes as strict UTF-8: an unpaired surrogate throws CharacterCodingException instead
		 * of being replaced. The receiver array is left untouched.
		 */
		@JvmStatic
		@Throws(CharacterCodingException::class)
		fun CharArray.encodeToBytes(): ByteArray {
			val encoded = Charsets.UTF_8.newEncoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.encode(CharBuffer.wrap(this))
			val result = ByteArray(encoded.remaining())
			try {
				encoded.get(result)
			} finally {
				// Once the bytes are copied out, the encoder's backing array is zeroed so that
				// only the returned array holds the encoded text.
				if (encoded.hasArray()) encoded.array().fill(0)
			}
			return result
		}

		/**
		 * A null value writes nothing, not even a header, so the field is absent from the parcel.
		 */
		@JvmStatic
		fun Parcel.writeParcelableField(fieldId: Int, value: Parcelable?, parcelableFlags: Int) {
			val parcelable = value ?: return
			val startPos: Int = writeHeaderStart(fieldId)
			parcelable.writeToParcel(this, parcelableFlags)
			writeHeaderEnd(startPos)
		}

		@JvmStatic
		fun Parcel.writeStringField(fieldId: Int, value: String?) {
			val text = value ?: return
			val startPos: Int = writeHeaderStart(fieldId)
			writeString(text)
			writeHeaderEnd(startPos)
		}

		@JvmStatic
		fun Parcel.writeParcelableArrayField(
			fieldId: Int, values: Array<out Parcelable?>?, flags: Int,
		) {
			// Writes the element count, then per element either 0 for null, or a length followed
			// by the element's bytes.
			if (values == null) return
			val startPos: Int = writeHeaderStart(fieldId)
			val size = values.size
			writeInt(size)
			for (i in 0 until size) {
				val item = values[i]
				if (item == null) {
					writeInt(0)
				} else {
					// The placeholder int is overwritten with the element's written length. For
					// example, an element writing 24 bytes leaves 24 in that slot, and writing
					// resumes after the element.
					val varIntPos = dataPosition()
					writeInt(1)
					val objectPos = dataPosition()
					item.writeToParcel(this, flags)
					val endPos = dataPosition()
					setDataPosition(varIntPos)
					writeInt(endPos - objectPos) // length of the written object
					setDataPosition(endPos)
				}
			}
			writeHeaderEnd(startPos)
		}

		@JvmStatic
		fun Parcel.writeParcelableListField(
			fieldId: Int, values: List<Parcelable?>?,
		) {
			// Same layout as the array writer, but every element is written with flags 0.
			if (values == null) return
			val startPos = writeHeaderStart(fieldId)
			val size = values.size
			writeInt(size)
			for (i in 0 until size) {
				val item = values[i]
				if (item == null) {
					writeInt(0)
				} else {
					val varIntPos = dataPosition()
					writeInt(1)
					val objectPos = dataPosition()
					item.writeToParcel(this, 0)
					val endPos = dataPosition()
					setDataPosition(varIntPos)
					writeInt(endPos - objectPos) // length of the written object
					setDataPosition(endPos)
				}
			}
			writeHeaderEnd(startPos)
		}

		/**
		 * Writes the field tag with 0xFFFF in the high 16 bits, plus a zero length placeholder.
		 * The returned position, just after the placeholder, must be passed to writeHeaderEnd.
		 */
		@JvmStatic
		fun Parcel.writeHeaderStart(fieldId: Int): Int {
			writeInt(-0x10000 /*0xFFFF0000*/ or fieldId)
			writeInt(0)
			return dataPosition()
		}

		/**
		 * Backfills the placeholder with the payload length. For example, a header started at 0
		 * returns 8; a 12-byte payload ends at 20, so 12 is written at offset 4 and the position
		 * goes back to 20.
		 */
		@JvmStatic
		fun Parcel.writeHeaderEnd(startPos: Int) {
			val endPos = this.dataPosition()
			setDataPosition(startPos - Int.SIZE_BYTES) // header size
			writeInt(endPos - startPos)
			this.setDataPosition(endPos)
		}

		/**
		 * Packs the size into the high 16 bits and the field id into the low ones, with no length
		 * backfill.
		 */
		@JvmStatic
		fun Parcel.writeSimpleHeader(fieldId: Int, size: Int) {
			writeInt(fieldId or (size shl 16))
		}

		/**
		 * The first find only checks that a match exists. The returned result comes from a fresh
		 * Regex built from the same pattern and run on `input` from `from`.
		 */
		@JvmStatic
		fun findMatch(matcher: Matcher, from: Int, input: String): MatchResult? {
			if (!matcher.find(from)) {
				return null
			}
			return matcher.pattern().toRegex().find(input, from)
		}

		/**
		 * Returns true when rect1 is a better focus target than rect2 for `direction` from source.
		 * rect1 must overlap the source beam and rect2 must not. Otherwise false is returned
		 * regardless of distances.
		 */
		@JvmStatic
		fun isBetterCandidate(direction: Int, source: Rect, rect1: Rect, rect2: Rect): Boolean {
			val rect1InSrcBeam = isOverlappingInDirection(direction, source, rect1)
			if (isOverlappingInDirection(direction, source, rect2) || !rect1InSrcBeam) {
				return false
			}
			// rect2 is not entirely past source in this direction
			val notPast = when (direction) {
				View.FOCUS_LEFT -> source.left < rect2.right
				View.FOCUS_UP -> source.top < rect2.bottom
				View.FOCUS_RIGHT -> source.right > rect2.left
				View.FOCUS_DOWN -> source.bottom > rect2.top
				else -> throw IllegalArgumentException(
					"direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}."
				)
			}
			// If rect2 isn't wholly past source in this direction, the in-beam rect1 wins at once,
			// and for left and right it always wins.
			if (notPast) {
				return true
			}
			if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
				return true
			}
			val gap = getGapInDirection(direction, source, rect1)
			val farEdge = when (direction) {
				View.FOCUS_LEFT -> source.left - rect2.left
				View.FOCUS_UP -> source.top - rect2.top
				View.FOCUS_RIGHT -> rect2.right - source.right
				View.FOCUS_DOWN -> rect2.bottom - source.bottom
				else -> throw IllegalArgumentException(
					"direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}."
				)
			}
			// For up and down, rect1 wins only if its gap is smaller than rect2's far-edge
			// distance, which is floored at 1. A gap of 30 against a far edge of 20 gives false.
			return gap < maxOf(1, farEdge)
		}

		/**
		 * Edges are compared inclusively, so rectangles that only touch still count as
		 * overlapping.
		 */
		@JvmStatic
		fun isOverlappingInDirection(
			direction: Int,
			source: Rect,
			other: Rect,
		): Boolean = when (direction) {
			View.FOCUS_UP, View.FOCUS_DOWN ->
				other.right >= source.left && other.left <= source.right

			View.FOCUS_LEFT, View.FOCUS_RIGHT ->
				other.bottom >= source.top && other.top <= source.bottom

			else ->
				throw IllegalArgumentException(
					"direction must be one of " +
							"{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}."
				)
		}

		@JvmStatic
		fun orDefaultIfEmpty(set: s6.i_2): s6.i_2 {
			val backing = set.c
			backing.b()
			return if (backing.k > 0) set else s6.i_2.d
		}

		/**
		 * Recursively encodes a range of labels into `node`. Select nodes start with a positive
		 * branch count, and scan nodes with a negated prefix length. Child pointers are negated
		 * offsets, so they are told apart from label-index values. Equal d(depth) values must sit
		 * next to each other in the range, since branches are counted by adjacent changes and only
		 * the first and last labels decide the node type.
		 */
		@JvmStatic
		fun encodeTrieNode(
			nodeOffset: Long,
			node: t8.g_2,
			depth: Int,
			labels: ArrayList<t8.j_2>,
			beginIndex: Int,
			endIndex: Int,
			values: ArrayList<Number>,
		) {
			// The range can't be empty, and no label's a() may be below the current depth.
			require(beginIndex < endIndex)
			for (i in beginIndex until endIndex) {
				require(labels[i].a() >= depth)
			}

			var startIndex = beginIndex
			var first = labels[startIndex]
			val last = labels[endIndex - 1]

			var valuesPosition = -1
			if (depth == first.a()) {
				// The first label ends at this node; its value belongs here.
				valuesPosition = values[startIndex].toInt()
				startIndex++
				first = labels[startIndex]
			}

			if (first.d(depth) != last.d(depth)) {
				// Select node: one branch per distinct byte at this depth.
				var branchCount = 1
				for (i in startIndex + 1 until endIndex) {
					if (labels[i - 1].d(depth) != labels[i].d(depth)) {
						branchCount++
					}
				}

				// Children are placed after this node's entries. This node adds two header
				// entries, one label and one value per branch, which matches the C calls made
				// here.
				val childNodesOffset = nodeOffset + node.d / 4L + 2 + branchCount * 2
				node.C(branchCount)
				node.C(valuesPosition)
				// Labels are written once per run of equal values, in range order.
				for (i in startIndex until endIndex) {
					val label = labels[i].d(depth)
					if (i == startIndex || label != labels[i - 1].d(depth)) {
						node.C(label.toInt() and 0xff)
					}
				}

				val childNodes = t8.g_2()
				var rangeStart = startIndex
				while (rangeStart < endIndex) {
					val label = labels[rangeStart].d(depth)
					var rangeEnd = endIndex
					for (i in rangeStart + 1 until endIndex) {
						if (label != labels[i].d(depth)) {
							rangeEnd = i
							break
						}
					}

					// A run holding a single label whose a() is depth + 1 stores that label's
					// value directly instead of a child node.
					if (rangeStart + 1 == rangeEnd && depth + 1 == labels[rangeStart].a()) {
						// The value is a label index.
						node.C(values[rangeStart].toInt())
					} else {
						// The value is a negated offset to a child node.
						node.C((childNodesOffset + childNodes.d / 4L).toInt() * -1)
						encodeTrieNode(
							childNodesOffset,
							childNodes,
							depth + 1,
							labels,
							rangeStart,
							rangeEnd,
							values
						)
					}
					rangeStart = rangeEnd
				}

				node.z(childNodes)
				return
			}

			// Scan node: the bytes shared by all labels in the range.
			var prefixCount = 0
			for (i in depth until minOf(first.a(), last.a())) {
				if (first.d(i) != last.d(i)) break
				prefixCount++
			}

			// Children follow this node's 2 header entries, the prefix bytes and one value slot.
			val childNodesOffset = nodeOffset + node.d / 4L + 2 + prefixCount + 1L
			node.C(-prefixCount)
			node.C(valuesPosition)
			val scanEnd = depth + prefixCount
			for (i in depth until scanEnd) {
				node.C(first.d(i).toInt() and 0xff)
			}

			// A single remaining label ends here, so its value is stored and no child is created;
			// the check enforces that the prefix reached its end.
			if (startIndex + 1 == endIndex) {
				check(scanEnd == labels[startIndex].a())
				node.C(values[startIndex].toInt())
				return
			}

			val childNodes = t8.g_2()
			// Otherwise the range continues in a child node that starts encoding at depth scanEnd.
			node.C((childNodesOffset + childNodes.d / 4L).toInt() * -1)
			encodeTrieNode(
				childNodesOffset,
				childNodes,
				scanEnd,
				labels,
				startIndex,
				endIndex,
				values
			)
			node.z(childNodes)
		}

		/**
		 * Each byte becomes two lowercase hex digits, and negative bytes print unsigned, so -1
		 * gives "ff".
		 */
		@JvmStatic
		fun ByteArray.toHexString(): String {
			val result = StringBuilder(size * 2)
			for (index in indices) {
				result.append(String.format("%02x", this[index]))
			}
			return result.toString()
		}

		@JvmStatic
		fun View.addPoolingContainerListener() {
			for (childView in allViews) {
				// Every view in the subtree, the receiver included, gets a holder stored under the
				// tag if it lacks one.
				val holder = (childView.getTag(R.id.pooling_container_listener_holder_tag) as j0.a_2?)
					?: j0.a_2().also {
						childView.setTag(R.id.pooling_container_listener_holder_tag, it)
					}
				val listeners = holder.a
				val lastIndex = listeners.lastIndex
				if (-1 < lastIndex) {
					// No listener type exists in this build, so any registered entry fails the cast.
					listeners[lastIndex].javaClass
					throw ClassCastException()
				}
			}
		}

		/**
		 * Narrows an Int to the range [minimumValue]..[maximumValue].
		 */
		@JvmStatic
		fun Int.clampInt(minimumValue: Int, maximumValue: Int): Int {
			if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
			if (this < minimumValue) return minimumValue
			if (this > maximumValue) return maximumValue
			return this
		}

		/**
		 * Narrows a Long to the range [minimumValue]..[maximumValue].
		 */
		@JvmStatic
		fun Long.clampLong(minimumValue: Long, maximumValue: Long): Long {
			if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
			if (this < minimumValue) return minimumValue
			if (this > maximumValue) return maximumValue
			return this
		}

		/**
		 * Narrows a Float to the range [minimumValue]..[maximumValue].
		 */
		@JvmStatic
		fun Float.clampFloat(minimumValue: Float, maximumValue: Float): Float {
			// A NaN receiver fails both comparisons and is returned unchanged.
			if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
			if (this < minimumValue) return minimumValue
			if (this > maximumValue) return maximumValue
			return this
		}

		/**
		 * Compares two nullable values; null sorts before any non-null value.
		 */
		@JvmStatic
		fun <T : Comparable<*>> compareNullable(
			value: T?,
			other: T?,
		): Int {
			// The identity check also covers both being null.
			if (value === other) return 0
			if (value == null) return -1
			if (other == null) return 1
			@Suppress("UNCHECKED_CAST")
			return (value as Comparable<Any>).compareTo(other)
		}

		/**
		 * TimeUnit.convert truncates, so a smaller source unit yields 0 here and the code divides
		 * instead. For 1500 ms to seconds, 1 ms is 0 s, 1 s is 1000 ms, and 1500 / 1000 gives 1.5.
		 * Hours to minutes multiplies by 60.
		 */
		@JvmStatic
		fun Double.convertDuration(
			sourceUnit: DurationUnit,
			targetUnit: DurationUnit,
		): Double {
			val sourceUnitInTarget = targetUnit.toTimeUnit().convert(1L, sourceUnit.toTimeUnit())
			return if (sourceUnitInTarget > 0) {
				this * sourceUnitInTarget
			} else {
				val targetUnitInSource = sourceUnit.toTimeUnit().convert(1L, targetUnit.toTimeUnit())
				this / targetUnitInSource
			}
		}

		/**
		 * Truncates toward zero and saturates at the Long bounds, so 1500 ms becomes 1 s.
		 */
		@JvmStatic
		fun Long.convertDurationLong(
			sourceUnit: DurationUnit,
			targetUnit: DurationUnit,
		): Long = targetUnit.toTimeUnit().convert(this, sourceUnit.toTimeUnit())

		/**
		 * IntArray values are widened into a new array, a LongArray is returned as the same
		 * instance, and any other input gives null.
		 */
		@JvmStatic
		fun toLongArray(serializable: Serializable?): LongArray? {
			if (serializable is IntArray) return LongArray(serializable.size) { serializable[it].toLong() }
			if (serializable is LongArray) return serializable
			return null
		}

		// Returns the index of the first date character (or, when inverted, non-date character).
		@JvmStatic
		fun String.delimiterOffset(
			startIndex: Int,
			endIndex: Int,
			invert: Boolean,
		): Int {
			// "Date characters" are control characters other than tab, anything from DEL up, ASCII
			// letters, digits and ':'. For "Wed, 21" from 0, the non-inverted search returns 0 and
			// the inverted search returns 3, at the comma.
			for (i in startIndex until endIndex) {
				val c = this[i]
				val dateCharacter = (c < ' ' && c != '\t') || c >= '\u007f' ||
						c in '0'..'9' ||
						c in 'a'..'z' ||
						c in 'A'..'Z' ||
						c == ':'
				if (dateCharacter == !invert) {
					return i
				}
			}
			return endIndex
		}

		/**
		 * A url starting with "{" is read as JSON carrying the real URL and metadata; any other
		 * text is used as the URL with default fields. Inside the JSON, "url" is required and
		 * getString throws JSONException without it. Other keys fall back to "", 0, false or
		 * "live", and "catchupDays" feeds archiveDays.
		 */
		@JvmStatic
		fun parseChannelEntry(name: String, group: String, url: String): SourceChannel {
			if (!url.startsWith("{")) {
				return SourceChannel(
					name = name,
					group = group,
					url = url
				)
			}
			val json = JSONObject(url)
			return SourceChannel(
				name = name,
				group = group,
				url = json.getString("url"),
				kind = json.optString("kind", "live"),
				externalId = json.optString("externalId"),
				icon = json.optString("icon"),
				parent = json.optString("parent"),
				season = json.optInt("season"),
				episode = json.optInt("episode"),
				scope = json.optString("scope"),
				parentName = json.optString("parentName"),
				epgId = json.optString("epgId"),
				archiveDays = json.optInt("catchupDays"),
				catchupTemplate = json.optString("catchupTemplate"),
				adult = json.optBoolean("adult"),
			)
		}

		/**
		 * Derives a single 32-byte PBKDF2 block from the receiver as HMAC key and `salt`, using
		 * 600000 HMAC rounds. The key must not be empty. checkpoint runs before, every 1024 rounds
		 * and after, and if it throws, all working buffers are zeroed before rethrowing. The
		 * caller's salt array is copied, not modified.
		 */
		@JvmStatic
		@Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
		fun ByteArray.pbkdf2HmacSha256(salt: ByteArray, checkpoint: () -> Unit): ByteArray {
			require(this.isNotEmpty())
			val mac = Mac.getInstance("HmacSHA256")
			mac.init(SecretKeySpec(this, "HmacSHA256"))
			// Append the block index 1 (big-endian) to the salt.
			val blockSalt = salt.copyOf(salt.size + 4)
			// copyOf pads four zero bytes, so setting the last one gives the block index 1 in
			// big-endian order.
			blockSalt[blockSalt.size - 1] = 1
			var lastMacBytes: ByteArray = byteArrayOf()
			var finalBytes: ByteArray = byteArrayOf()

			try {
				checkpoint()
				var previousMacBytes = mac.doFinal(blockSalt)
				lastMacBytes = previousMacBytes
				// A copy is needed because the first MAC array is zeroed in the first loop round,
				// which would otherwise wipe the accumulator.
				finalBytes = previousMacBytes.copyOf()

				for (iteration in 1 until 600000) {
					// 0x3ff masks the low 10 bits, so checkpoint runs at rounds 1024, 2048 and so
					// on.
					if ((iteration and 0x3ff) == 0) checkpoint()
					val nextMacBytes = mac.doFinal(previousMacBytes)
					previousMacBytes.fill(0) // Clear the previous bytes.
					lastMacBytes = nextMacBytes
					for (i in finalBytes.indices) {
						finalBytes[i] = (finalBytes[i].toInt() xor nextMacBytes[i].toInt()).toByte()
					}
					previousMacBytes = nextMacBytes
				}
				checkpoint()
			} catch (e: Throwable) {
				// Zeroed on any failure, including a throwing checkpoint, so no partial key
				// material stays in these arrays.
				blockSalt.fill(0)
				lastMacBytes.fill(0)
				finalBytes.fill(0)
				throw e
			}
			// finalBytes is returned, so the caller now owns it and is the one who must clear it.
			blockSalt.fill(0)
			lastMacBytes.fill(0)
			return finalBytes
		}

		/**
		 * The identity check covers both-null and same instance; otherwise the receiver's equals
		 * decides.
		 */
		@JvmStatic
		infix fun Any?.equalsOrBothNull(
			other: Any?,
		): Boolean {
			return this === other || this != null && this.equals(other)
		}

		// Maps a Java protocol name to its TLS version.
		@JvmStatic
		fun tlsVersionOf(javaName: String): g8.f0_2 = when (javaName) {
			"TLSv1.3" -> g8.f0_2.TLS_1_3
			"TLSv1.2" -> g8.f0_2.TLS_1_2
			"TLSv1.1" -> g8.f0_2.TLS_1_1
			"TLSv1" -> g8.f0_2.TLS_1_0
			"SSLv3" -> g8.f0_2.SSL_3_0
			else -> throw IllegalArgumentException("Unexpected TLS version: $javaName")
		}

		/**
		 * An empty container throws with a size-style message instead of returning null.
		 */
		@JvmStatic
		fun f71.getFirstChildOrThrow(): View =
			getChildAt(0) ?: throw IndexOutOfBoundsException("Index: 0, Size: $childCount")

		/**
		 * Leading and trailing BOM and whitespace are ignored and case doesn't matter. Other
		 * leading content, such as a comment, isn't recognised.
		 */
		@JvmStatic
		fun looksLikeHtml(content: String): Boolean {
			val lower = content.trim('\ufeff', ' ', '\r', '\n', '\t').lowercase(Locale.ROOT)
			return lower.startsWith("<!doctype html") || lower.startsWith("<html") ||
					lower.startsWith("<head") || lower.startsWith("<body")
		}

		// Bluetooth audio device types; the LE types exist only from API 31 and 33.
		@JvmStatic
		fun Int.isBluetoothDeviceType(): Boolean {
			if (this == 8 || this == 7) return true
			val sdkInt = Build.VERSION.SDK_INT
			if (sdkInt >= 31 && (this == 26 || this == 27)) return true
			return sdkInt >= 33 && this == 30
		}

		// True when dest lies further along `direction` than source.
		@JvmStatic
		fun isPastOnDirection(direction: Int, source: Rect, dest: Rect): Boolean = when (direction) {
			// For example, with source 100..200 on x, a dest at 0..50 is past to the left, while
			// one at 150..250 is not.
			View.FOCUS_LEFT -> (source.right > dest.right || source.left >= dest.right) && source.left > dest.left
			View.FOCUS_UP -> (source.bottom > dest.bottom || source.top >= dest.bottom) && source.top > dest.top
			View.FOCUS_RIGHT -> (source.left < dest.left || source.right <= dest.left) && source.right < dest.right
			View.FOCUS_DOWN -> (source.top < dest.top || source.bottom <= dest.top) && source.bottom < dest.bottom
			else -> throw IllegalArgumentException(
				"direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}."
			)
		}

		/**
		 * The scheme must be exactly lowercase "https", the host non-blank and no user info
		 * present. Unparseable text gives false instead of throwing.
		 */
		@JvmStatic
		fun String.isValidHttpsUrl(): Boolean = runCatching {
			val uri = URI(this)
			val host = uri.host
			uri.scheme == "https" && !host.isNullOrBlank() && uri.rawUserInfo == null
		}.getOrDefault(false)

		/**
		 * Overlapping rectangles give a negative raw gap, which is clamped to 0.
		 */
		@JvmStatic
		fun getGapInDirection(
			direction: Int,
			source: Rect,
			dest: Rect,
		): Int {
			val gap = when (direction) {
				View.FOCUS_LEFT -> source.left - dest.right
				View.FOCUS_RIGHT -> dest.left - source.right
				View.FOCUS_UP -> source.top - dest.bottom
				View.FOCUS_DOWN -> dest.top - source.bottom
				else -> throw IllegalArgumentException(
					"direction must be one of " +
							"{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}."
				)
			}
			return maxOf(0, gap)
		}
	}

	/**
	 * With kind 2, all instances of one subclass share a hash, matching the name-based toString.
	 */
	override fun hashCode(): Int = when (kind) {
		2 -> toString().hashCode()
		else -> super.hashCode()
	}

	override fun toString(): String = when (kind) {
		2 -> this::class.simpleName!!
		else -> super.toString()
	}

	abstract fun resolveHeaders(
		name: String,
		values: List<String>,
	): List<String>
}
