/*
 * The parts of AppUtils.kt (app.util3) that the app uses. R8 merged them with copies of okhttp,
 * kotlinx-serialization, emoji2, media3 and Parcel-writing internals that no project code reaches;
 * AppUtils.kt stays beside this file as it came, out of the build.
 */
package app.util3

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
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
import java.io.StringWriter
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Matcher
import kotlin.jvm.internal.Ref
import org.json.JSONObject

abstract class AppUtils(
	@JvmField val kind: Int,
) {

	companion object {
		fun demoPosterRes(channel: SourceChannel): Int? {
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
		 * Derives a single 32-byte HMAC-SHA256 block with 600000 iterations, using salt||INT(1) as
		 * the first input. checkpoint runs every 1024 iterations so long derivations can be
		 * aborted. On any throw, all intermediate buffers are zeroed before rethrowing.
		 */
		@JvmStatic
		@Throws(java.security.InvalidKeyException::class, java.security.NoSuchAlgorithmException::class)
		fun ByteArray.pbkdf2HmacSha256(salt: ByteArray, checkpoint: () -> Unit): ByteArray {
			// An empty key is rejected here, before SecretKeySpec gets it.
			require(this.isNotEmpty())
			val mac = javax.crypto.Mac.getInstance("HmacSHA256")
			mac.init(javax.crypto.spec.SecretKeySpec(this, "HmacSHA256"))
			// Append the block index 1 (big-endian) to the salt.
			val blockSalt = salt.copyOf(salt.size + 4)
			blockSalt[blockSalt.size - 1] = 1
			var lastMacBytes: ByteArray = byteArrayOf()
			var finalBytes: ByteArray = byteArrayOf()

			try {
				checkpoint()
				var previousMacBytes = mac.doFinal(blockSalt)
				lastMacBytes = previousMacBytes
				finalBytes = previousMacBytes.copyOf()

				for (iteration in 1 until 600000) {
					if ((iteration and 0x3ff) == 0) checkpoint()
					val nextMacBytes = mac.doFinal(previousMacBytes)
					// Each MAC output is zeroed once it has been fed back in. The last one stays
					// referenced by lastMacBytes so it can be cleared at the end.
					previousMacBytes.fill(0) // Clear the previous bytes.
					lastMacBytes = nextMacBytes
					for (i in finalBytes.indices) {
						finalBytes[i] = (finalBytes[i].toInt() xor nextMacBytes[i].toInt()).toByte()
					}
					previousMacBytes = nextMacBytes
				}
				checkpoint()
			} catch (e: Throwable) {
				blockSalt.fill(0)
				lastMacBytes.fill(0)
				finalBytes.fill(0)
				throw e
			}
			blockSalt.fill(0)
			lastMacBytes.fill(0)
			return finalBytes
		}

		/**
		 * Streams an M3U playlist, calling onEntry for each accepted URL line. #EXTINF and #EXTGRP
		 * set the name, group and attributes for the next URL line only. checkpoint runs before
		 * every line read so the caller can abort.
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
				checkpoint()
				val line = reader.readLine() ?: break
				val value = line.trim().removePrefix("\ufeff")
				// For an HTML page, up to 4096 more characters are read so the block message can
				// be detected; the result is passed to ResponseException.
				if (value.startsWith("<!doctype html", ignoreCase = true) || value.startsWith("<html", ignoreCase = true)) {
					val buf = CharArray(4096)
					val read = reader.read(buf)
					val prefix = value.take(4096) + if (read > 0) String(buf, 0, read) else ""
					throw ResponseException(
						prefix.contains("acceso bloqueado", ignoreCase = true) ||
								prefix.contains("access blocked", ignoreCase = true)
					)
				}
				// HLS directives before any entry mean the input is an HLS playlist. After
				// entries, it is rejected as mixed content.
				if (value.startsWith("#EXT-X-", ignoreCase = true)) {
					if (entryCount > 0) {
						throw FileOperationException("Mixed channel playlist and HLS directives")
					}
					throw HlsPlaylistException()
				}
				if (value.startsWith("#EXTINF:", ignoreCase = true)) {
					// The title follows the first comma outside quoted attribute values.
					var quoted = false
					// If there is no unquoted comma, the name stays empty and falls back to
					// "Channel N".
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
					// Keys are lowercased, so every lookup below must use lowercase keys. A
					// repeated key keeps its last value.
					pendingAttributes = Regex("([a-zA-Z0-9_-]+)=\"([^\"]*)\"").findAll(value)
						.associate { it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2] }
					pendingGroup = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(value)
						?.groupValues?.get(1) ?: ""
					continue
				}
				if (value.startsWith("#EXTGRP:", ignoreCase = true)) {
					val idx = value.indexOf(':')
					val groupLine = if (idx != -1) value.substring(idx + 1) else value
					pendingGroup = groupLine.trim()
					continue
				}
				if (value.isBlank() || value.startsWith("#")) {
					continue
				}
				// Relative URLs are resolved against playlistUrl and are rejected without it. Only
				// http, https and rtsp with a non-blank host are accepted. Any parse failure,
				// including a null scheme, counts as rejected.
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
					// The counter is raised before the name fallback, so the first accepted
					// unnamed entry is "Channel 1".
					entryCount++
					val kind = when ((pendingAttributes["type"] ?: pendingAttributes["tvg-type"].orEmpty()).lowercase(Locale.ROOT)) {
						"vod", "movie", "film" -> "movie"
						"episode" -> "episode"
						else -> "live"
					}
					val parentName = pendingAttributes["series-title"].orEmpty()
					// Episodes of one series share a parent id derived from the playlist and the series title.
					val parent = if (kind == "episode" && parentName.isNotBlank()) {
						MessageDigest.getInstance("SHA-256")
							.digest("${playlistUrl.orEmpty()}|$parentName".toByteArray(Charsets.UTF_8))
							.joinToString("") { String.format("%02x", it) }
					} else {
						""
					}
					onEntry(
						PlaylistEntry(
							name = pendingName?.ifBlank { null } ?: "Channel $entryCount",
							group = pendingGroup,
							url = url,
							kind = kind,
							icon = pendingAttributes["tvg-logo"].orEmpty(),
							number = pendingAttributes["season"]?.toIntOrNull() ?: 0,
							index = pendingAttributes["episode"]?.toIntOrNull() ?: 0,
							parentName = parentName,
							parent = parent,
							epgId = pendingAttributes["tvg-id"].orEmpty(),
							archiveDays = pendingAttributes["catchup-days"]?.toIntOrNull() ?: 0,
							catchupTemplate = pendingAttributes["catchup-source"].orEmpty(),
							enabled = pendingAttributes["is-adult"] == "1"
						)
					)
				}
				// Pending metadata is cleared after every URL line, accepted or not, so it never
				// carries over to a later entry.
				pendingName = null
				pendingGroup = ""
				pendingAttributes = emptyMap()
			}

			return ParseResult(
				entryCount,
				rejectedCount
			)
		}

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

		/**
		 * With no PIN set, onSuccess runs at once and null is returned. Otherwise the shared
		 * handled flag is passed to every handler. The observer is registered before the dismiss
		 * handler that receives it.
		 */
		@JvmStatic
		fun showParentalDialog(
			host: androidx.activity.ComponentActivity,
			onSuccess: () -> Unit,
			onCancel: () -> Unit,
		): AlertDialog? {
			val parental = ParentalLock(host)
			if (!parental.hasPin) {
				onSuccess()
				return null
			}
			val layout: LinearLayout = DialogViews.createContentLayout(host)
			val pinInput: EditText = DialogViews.addEditText(
				layout,
				R.string.parental_title,
				"",
				InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
			)
			val handled = Ref.ObjectRef<AtomicBoolean>()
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

		@JvmStatic
		infix fun Int.until(to: Int): IntRange {
			if (to <= Int.MIN_VALUE) return IntRange.EMPTY
			return this..(to - 1)
		}

		@JvmStatic
		fun findMatch(matcher: Matcher, from: Int, input: String): MatchResult? {
			if (!matcher.find(from)) {
				return null
			}
			return matcher.pattern().toRegex().find(input, from)
		}

		/**
		 * Narrows an Int to the range [minimumValue]..[maximumValue].
		 */
		@JvmStatic
		fun clampInt(value: Int, minimumValue: Int, maximumValue: Int): Int {
			if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
			if (value < minimumValue) return minimumValue
			if (value > maximumValue) return maximumValue
			return value
		}

		/**
		 * A url starting with "{" is read as JSON. A missing "url" key throws JSONException, and
		 * other fields take defaults, with kind defaulting to "live".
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
				catchupDays = json.optInt("catchupDays"),
				catchupTemplate = json.optString("catchupTemplate"),
				adult = json.optBoolean("adult"),
			)
		}

		@JvmStatic
		fun looksLikeHtml(content: String): Boolean {
			val lower = content.trim('\ufeff', ' ', '\r', '\n', '\t').lowercase(Locale.ROOT)
			return lower.startsWith("<!doctype html") || lower.startsWith("<html") ||
					lower.startsWith("<head") || lower.startsWith("<body")
		}

		@JvmStatic
		fun isValidHttpsUrl(url: String): Boolean = runCatching {
			val uri = URI(url)
			val host = uri.host
			uri.scheme == "https" && !host.isNullOrBlank() && uri.rawUserInfo == null
		}.getOrDefault(false)
	}

	override fun hashCode(): Int = when (kind) {
		2 -> toString().hashCode()
		else -> super.hashCode()
	}

	override fun toString(): String = when (kind) {
		// simpleName is null for anonymous classes, so kind 2 needs a named subclass. hashCode
		// follows toString, so all kind-2 instances of one class hash alike.
		2 -> this::class.simpleName!!
		else -> super.toString()
	}
}
