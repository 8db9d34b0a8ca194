/*
 * Holds shared UI helpers: appearance and per-list icon settings kept in SharedPreferences, a
 * premium check that gates accent colours, list styles and the theme, mapping of playback errors
 * to message resources, and parsing with strict checks of JSON from remote services. Premium
 * status is cached in two volatile fields for up to a minute, so getListStyle, setStyleIcon and
 * resolveAccent all read through that cache. resolveAccent and isLightThemeActive also keep their
 * last result in currentAccent and lightThemeActive. The suspend helpers at the end run
 * caller-supplied tasks in loops bounded by a timer or a condition, and rethrow cancellation so
 * the calling coroutine can stop.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import app.home.SourceChannel
import org.json.JSONException
import org.json.JSONObject
import app.iptv.XtreamEndpoints
import app.listeners.RetryCondition
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

internal object AppHelpers {
    /**
     * An activity is asked for its Application first. When it is not a ThemedBaseActivity, or its
     * application is null, the application context opens the same "grn_appearance" file.
     */
    fun getAppearancePrefs(context: Context): SharedPreferences =
        (context as? ThemedBaseActivity)?.application?.getSharedPreferences("grn_appearance", Context.MODE_PRIVATE) ?: context.applicationContext.getSharedPreferences("grn_appearance", Context.MODE_PRIVATE)

    /**
     * Gives the stored accent without any premium check, falling back to ORANGE when nothing is
     * stored or the key matches no entry. resolveAccent adds the premium rule.
     */
    fun getSavedAccent(context: Context): AccentOption {
        val n = context.applicationContext.getSharedPreferences("grn_appearance", Context.MODE_PRIVATE).getString("accent", null)
        return AccentOption.entries.firstOrNull { it.key == n } ?: AccentOption.ORANGE
    }

    @Volatile var currentAccent: AccentOption = AccentOption.ORANGE

    /**
     * A missing GrnApplication or demonstration mode gives false without touching the cache.
     * Otherwise a result is reused for 60 seconds: with a check at 0 ms, a call at 59,999 ms
     * returns the cached value and one at 60,001 ms reads the store again. The first call always
     * reads, since the timestamp starts at 0. A read that throws counts as not premium and is
     * cached as well.
     */
    fun isPremiumUser(context: Context): Boolean {
        val g = context.applicationContext as? GrnApplication ?: return false
        if (g.demonstrationMode) return false
        val now = System.currentTimeMillis(); if (now - lastPremiumCheckMillis <= 60_000L) return cachedPremium
        val e = try { g.dataStore.current().isPremium } catch (error: Throwable) { false }
        cachedPremium = e; lastPremiumCheckMillis = now; return e
    }

    @Volatile var lastPremiumCheckMillis = 0L
    @Volatile var cachedPremium = false

    /**
     * Non-premium users get null even when a style is stored, and the stored value is kept.
     */
    fun getListStyle(context: Context, id: String): IconStyle? =
        if (isPremiumUser(context)) parseListStyle(context.applicationContext.getSharedPreferences("list_styles", Context.MODE_PRIVATE).getString(id, null)) else null

    /**
     * A null style removes the entry. commit writes synchronously and its result is ignored.
     */
    @SuppressLint("UseKtx") fun saveListStyle(context: Context, id: String, style: IconStyle?) {
        val preferences = context.applicationContext.getSharedPreferences("list_styles", Context.MODE_PRIVATE).edit(); if (style == null) preferences.remove(id) else preferences.putString(id, serializeListStyle(style)); preferences.commit()
    }

    /**
     * Written as icon key, ';', colour key, so a style without a colour ends in ';' with nothing
     * after it.
     */
    fun serializeListStyle(style: IconStyle): String = "${style.icon.key};${style.color?.key ?: ""}"

    fun parseListStyle(s: String?): IconStyle? {
        if (s == null) return null
        // Anything that does not split into exactly two parts gives null. An unknown icon key
        // rejects the whole value, while a colour key that matches no AccentOption just leaves
        // color null.
        val parts = s.split(*charArrayOf()); if (parts.size != 2) return null; return IconStyle(IconGlyph.entries.firstOrNull { it.key == parts[0] } ?: return null, AccentOption.entries.firstOrNull { it.key == parts[1] })
    }

    fun parseCodePair(s: String?): CodePair? {
        if (s.isNullOrEmpty()) return null
        // Entries that do not give both a key and a value are dropped, and toMap keeps the last
        // value for a repeated key.
        val map = s.split(';').mapNotNull { entry ->
            entry.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 }?.let { Pair(it[0], it[1]) }
        }.toMap()
        // Only short codes of letters, digits and hyphens are accepted
        val first = map[""]?.takeIf { value -> value.length in 1..12 && value.all { it.isLetterOrDigit() || it == '-' } }
        val second = map[""]?.takeIf { value -> value.length in 1..12 && value.all { it.isLetterOrDigit() || it == '-' } }
        // Null unless at least one of the two codes passes the length and character check.
        if (first == null && second == null) return null
        return CodePair(first, second)
    }

    fun setStyleIcon(view: TextView, id: String) {
        // Without a style, including for non-premium users, any compound drawables already on the
        // view are cleared.
        val context = view.context; val style = getListStyle(context, id) ?: return view.setCompoundDrawablesRelative(null, null, null, null)
        // 28 dp at density 2.0 gives 56 px. mutate gives this drawable its own state, so the tint
        // does not spread to other drawables loaded from the same resource. checkNotNull throws if
        // the icon cannot be loaded.
        val size = (28 * context.resources.displayMetrics.density).toInt(); val icon = checkNotNull(context.getDrawable(style.icon.iconRes)).mutate(); icon.setBounds(0, 0, size, size); icon.setTint(style.color?.let { DialogViews.pickColor(it.lightAccent, it.darkAccent) } ?: DialogViews.outlineColor); view.setCompoundDrawablesRelative(icon, null, null, null); view.compoundDrawablePadding = (10 * context.resources.displayMetrics.density).toInt()
    }

    /**
     * A missing or unknown stored mode gives DARK.
     */
    fun getAppearanceMode(context: Context): ThemeOption {
        val saved = getAppearancePrefs(context).getString("mode", null); return ThemeOption.entries.firstOrNull { it.name == saved } ?: ThemeOption.DARK
    }

    @SuppressLint("UseKtx") fun setThemeMode(activity: ThemedBaseActivity, mode: ThemeOption) {
        // Writing the current mode again does nothing, and the activity is recreated only when the
        // commit succeeds.
        if (mode != getAppearanceMode(activity) && getAppearancePrefs(activity).edit().putString("mode", mode.name).commit()) activity.recreate()
    }

    /**
     * A non-premium user with a non-orange saved accent gets ORANGE, but the saved key stays, so
     * the accent comes back if premium status returns.
     */
    fun resolveAccent(context: Context): AccentOption { val a = getSavedAccent(context); currentAccent = if (a != AccentOption.ORANGE && !isPremiumUser(context)) AccentOption.ORANGE else a; return currentAccent }

    var lightThemeActive = false

    /**
     * When premium is true the result is false, whatever mode is saved. AUTOMATIC is light from
     * 07:00 to 19:59 local time: 19:45 gives light and 20:00 gives dark.
     */
    fun isLightThemeActive(activity: ThemedBaseActivity, premium: Boolean): Boolean {
        val e = if (premium) false else when (getAppearanceMode(activity)) {
            ThemeOption.DARK -> false
            ThemeOption.LIGHT -> true
            ThemeOption.AUTOMATIC -> Calendar.getInstance().get(Calendar.HOUR_OF_DAY) in 7..19
        }
        lightThemeActive = e; return e
    }

    /**
     * Takes the 8-bit channel at shift from both colours. fraction 0 gives from and 1 gives to.
     * With from 0x00, to 0xFF and fraction 0.5 the result is 127.5, truncated to 127. The result
     * is not shifted back, so the caller puts it in place.
     */
    fun blendChannel(to: Int, from: Int, shift: Int, fraction: Float): Int =
        ((1 - fraction) * ((from shr shift) and 0xff) + ((to shr shift) and 0xff) * fraction).toInt().coerceIn(0, 255)

    /**
     * Null, zero or negative counts give null. Counts other than 1, 2 and 6 go to labels.other, so
     * 8 gives labels.other(8).
     */
    fun formatChannelLayout(count: Int?, labels: ChannelLayoutLabels): String? {
        if (count == null || count <= 0) return null
        return when (count) {
            1 -> labels.mono
            2 -> labels.stereo
            6 -> labels.surround
            else -> labels.other(count)
        }
    }

    /**
     * Lowercasing with Locale.ROOT keeps the match the same under any device locale. Types not
     * listed give null, and both "audio/mlp" and "audio/true-hd" are shown as TrueHD.
     */
    fun getCodecName(codec: String?): String? = when (codec?.lowercase(Locale.ROOT)) {
        "" -> ""
        "" -> ""
        "" -> ""
        "" -> ""
        "audio/vorbis" -> "Vorbis"
        "" -> ""
        "audio/mpeg-l1" -> ""
        "audio/mpeg-l2" -> ""
        "audio/mp4a-latm" -> ""
        "audio/aac" -> ""
        "audio/ac3" -> ""
        "audio/amr" -> ""
        "audio/mlp" -> "TrueHD"
        "audio/alac" -> "ALAC"
        "audio/eac3" -> ""
        "audio/flac" -> "FLAC"
        "audio/mp4a" -> ""
        "audio/mpeg" -> ""
        "audio/opus" -> "Opus"
        "" -> ""
        "audio/true-hd" -> "TrueHD"
        else -> null
    }

    fun getPlaybackErrorMessage(error: PlaybackException): Int {
        // The MIME type comes from the renderer format when there is one. Otherwise it comes from
        // the first decoder-initialisation exception in the cause chain, and it stays null if
        // neither exists.
        val mime = (error as? ExoPlaybackException)?.rendererFormat?.sampleMimeType ?: generateSequence(error.cause) { it.cause }.filterIsInstance<MediaCodecRenderer.DecoderInitializationException>().firstOrNull()?.mimeType
        val status = getHttpStatusCode(error)
        return when (error.errorCode) {
            2001, 2002 -> R.string.playback_network
            // With code 2004, a 401 or 403 status in the cause chain maps to playback_auth, 404 or
            // 410 to playback_missing, 429 or 509 to playback_limit, and any other or missing
            // status to playback_network.
            2004 -> if (status == 401 || status == 403) R.string.playback_auth else if (status == 404 || status == 410) R.string.playback_missing else if (status == 429 || status == 509) R.string.playback_limit else R.string.playback_network
            3003 -> R.string.playback_container
            4001, 4005 -> when {
                // The prefix check ignores case, so "VIDEO/AVC" also selects
                // playback_video_format.
                mime?.startsWith("video/", ignoreCase = true) == true -> R.string.playback_video_format
                mime?.startsWith("audio/", ignoreCase = true) == true -> R.string.playback_audio_format
                else -> R.string.playback_format
            }
            else -> R.string.playback_error
        }
    }

    /**
     * The search starts at error.cause, so the error itself is never checked. It gives null when
     * no InvalidResponseCodeException is in the chain.
     */
    fun getHttpStatusCode(error: PlaybackException): Int? = generateSequence(error.cause) { it.cause }.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode

    fun getChannelKey(channel: SourceChannel): String =
        if (channel.kind == "episode" && channel.externalId.isNotEmpty()) "" + channel.parent + ":" + channel.externalId else "${channel.kind}:${channel.uniqueKey()}"

    /**
     * Reads back what PrefStore.updateEntry stores, e.g. "a=en;s=off" gives audio "en" and
     * subtitles "off", and "a=;s=de" no audio choice. Anything else, or no choice at all, gives null.
     */
    fun parseTrackEntry(value: String?): TrackEntry? {
        val parts = value?.split(';') ?: return null
        // The order is fixed and the value must have exactly two parts, so "s=off;a=en" and
        // "a=en;s=off;x" are both rejected.
        if (parts.size != 2 || !parts[0].startsWith("a=") || !parts[1].startsWith("s=")) return null
        val entry = TrackEntry(parts[0].substring(2).ifEmpty { null }, parts[1].substring(2).ifEmpty { null })
        return if (entry.audio == null && entry.subtitles == null) null else entry
    }

    fun formatEpisodeLabel(context: Context, season: Int, episode: Int, title: String): String =
        when {
            season > 0 && episode > 0 -> context.getString(R.string.episode_label, season, episode, title)
            episode > 0 -> context.getString(R.string.episode_without_season_label, episode, title)
            season > 0 -> context.getString(R.string.season_without_episode_label, season, title)
            else -> title
        }

    fun getFontScaledSize(context: Context): Int {
        val base = DialogViews.dpToPx(context, 196)
        val scale = context.resources.configuration.fontScale
        // The 196 dp base is never shrunk: fontScale 0.85 keeps the base, while 1.3 gives base ×
        // 1.3, rounded.
        return Math.round(base * if (scale < 1f) 1f else scale)
    }

    /**
     * Blocking network call. A status other than 200, or a body over the cap, throws
     * IllegalStateException. Missing or mistyped JSON fields throw JSONException, and failed field
     * checks throw IllegalArgumentException. Redirects are not followed.
     */
    fun fetchUpdateManifest(allowedPackage: String): DirectUpdateOffer {
        val connection = (URL("https://updates.example/downloads/android/web-latest.json").openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 15_000
            useCaches = false
        }
        val bytes = try {
            check(connection.responseCode == HttpsURLConnection.HTTP_OK)
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The cap is checked before each write, so a body of 16,385 bytes fails even
                    // though 16,384 bytes pass.
                    check(output.size() + count <= 16_384)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        } finally {
            // Runs even when a check throws, so the connection is released on every path.
            connection.disconnect()
        }
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        val versionCode = root.getInt("versionCode")
        val versionName = root.getString("versionName")
        val manifest = DirectUpdateOffer(versionCode, root.getLong("size"), versionName, root.getString("url"), root.getString("sha256"))
        val declaredPackage = root.getString("packageName")
        // Both the caller's package and the declared package must equal the one fixed name.
        require(allowedPackage == "com.valvitix.direct" && declaredPackage == allowedPackage)
        // The version name must be 1 to 80 characters with nothing below the space character.
        require(versionCode > 0 && versionName.length in 1..80 && versionName.none { it < ' ' })
        require(manifest.size in 1L..100_000_000L && Pattern.compile("").matcher(manifest.sha256).matches())
        val uri = URI(manifest.url)
        // The download URL must use https, the same host as the manifest, the default port, and
        // carry no user info, query or fragment.
        require(uri.scheme == "https" && uri.host == "updates.example" && uri.port == -1 && uri.userInfo == null && uri.query == null && uri.fragment == null)
        // The match uses rawPath, where '%' is outside the allowed characters, so a
        // percent-encoded file name is rejected.
        require(Pattern.compile("/downloads/android/App-Web-[A-Za-z0-9._-]+\\.apk").matcher(uri.rawPath).matches())
        return manifest
    }

    fun optSafeString(key: String, json: JSONObject?): String? {
        // A value that is not a string, such as a number, gives null.
        val value = json?.opt(key) as? String ?: return null
        // Length is counted in code points, so a surrogate-pair character counts once. Blank
        // values, control characters, DEL and angle brackets all give null.
        if (value.isBlank() || value.codePointCount(0, value.length) > 40 || value.any { it.code < 32 || it.code == 127 || it == '<' || it == '>' }) return null
        return value
    }

    fun parseSubscriptionInfo(response: JSONObject): VpnShareInfo {
        val invitations = response.optJSONArray("invitations")
        // At most 10 invitations are read. An entry missing a valid token, sender or label is
        // skipped, not failed.
        val pending = (0 until minOf(invitations?.length() ?: 0, 10)).mapNotNull { index ->
            val item = invitations?.optJSONObject(index) ?: return@mapNotNull null
            val token = (item.opt("") as? String)?.takeIf { Pattern.compile("").matcher(it).matches() } ?: return@mapNotNull null
            val owner = optSafeString("from", item) ?: return@mapNotNull null
            val created = optSafeString("label", item) ?: return@mapNotNull null
            PendingInvitation(token, owner, created)
        }
        val membership = response.optJSONObject("membership")
        val members = response.optJSONArray("members")
        // Only the first 4 members are checked, and only those in state "active" count.
        val acceptedMembers = (0 until minOf(members?.length() ?: 0, 4)).count { members?.optJSONObject(it)?.optString("state") == "active" }
        val inUse = response.optJSONArray("inUse")
        val deviceNames = (0 until minOf(inUse?.length() ?: 0, 5)).mapNotNull { optSafeString("label", inUse?.optJSONObject(it)) }
        // deviceCount adds one to the active members, so 2 active members give 3. A missing
        // maxDevices gives 5, and 8 is clamped to 5 and 0 to 1.
        return VpnShareInfo(
            invitations = pending,
            deviceName = optSafeString("owner", membership),
            shared = membership?.optBoolean("active") == true,
            ownDevice = membership?.optBoolean("usingOwnAccess") == true,
            active = response.optJSONObject("")?.optBoolean("active") == true,
            deviceCount = acceptedMembers + 1,
            deviceLimit = response.optInt("maxDevices", 5).coerceIn(1, 5),
            deviceNames = deviceNames
        )
    }

    @Throws(JSONException::class)
    fun parseOpenVpnProfile(result: JSONObject): XtreamEndpoints {
        // A missing field throws JSONException, and a failed check throws
        // IllegalArgumentException.
        require(result.getString("protocol") == "openvpn")
        val profile = result.getString("profile"); val username = result.getString("username"); val password = result.getString("password")
        // The profile must be 1 to 65,536 characters and have a line that is exactly
        // auth-user-pass after trimming.
        require(profile.length in 1..65_536 && profile.lines().any { line -> line.trim() == "auth-user-pass" })
        require(Pattern.compile("").matcher(username).matches()); require(Pattern.compile("").matcher(password).matches())
        return XtreamEndpoints(profile, username, password, 1)
    }

    /**
     * Returns false as soon as shouldWait turns false. Once the timer runs out it returns a last
     * shouldWait check, so true means it was still waiting at the deadline. Waits are split into
     * steps of at most 60 s: 150 s left gives 60, 60 and 30.
     */
    suspend fun awaitDeadline(timer: SessionTimer, shouldWait: VpnStateCheck, poll: SilenceTask): Boolean {
        while (shouldWait()) {
            val remaining = timer.remainingMillis()
            if (remaining <= 0L) return shouldWait()
            poll(minOf(remaining, 60_000L))
        }
        return false
    }

    /**
     * The task always runs at least once, and the wait between runs is the same interval every
     * time.
     */
    suspend fun retryWithBackoff(task: VpnServiceStartTask, shouldRetry: RetryCondition, poll: SilenceTask, interval: Long) {
        while (true) {
            // Failures of the task are ignored; it is run again after the interval
            try { task() } catch (error: CancellationException) { throw error } catch (error: Exception) { }
            // shouldRetry is checked after each run, so the loop ends without waiting once it
            // turns false.
            if (!shouldRetry()) return
            poll(interval)
        }
    }

    /**
     * Returns null once taskWaiting turns false, EmptyResult.INSTANCE on timeout or when tryUpdate
     * refuses the start time, and FailedResult when requestPending accepts an exception. Other
     * exceptions are ignored and polling goes on. taskWaiting is checked before each timeout
     * check, so work that finishes just as time runs out gives null.
     */
    suspend fun pollUntilDone(deadline: SessionTimer, pollInterval: Long, elapsedRealmilis: ElapsedRealtimeFunction, task: HeartbeatAction, requestPending: ValueMapper, taskWaiting: VpnStateCheck, whileDelay: androidx.lifecycle.i0_2): EmptyMarker? {
        while (taskWaiting()) {
            if (deadline.isTimedOut()) return EmptyResult.INSTANCE
            val startTime = elapsedRealmilis()
            try {
                task()
                if (!taskWaiting()) return null
                if (!deadline.tryUpdate(startTime)) return EmptyResult.INSTANCE
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!taskWaiting()) return null
                if (requestPending(error) as Boolean) return FailedResult(error)
            }
            if (!taskWaiting()) return null
            if (deadline.isTimedOut()) return EmptyResult.INSTANCE
            // Waits at most pollInterval and at most the time left, and never less than 1 ms: an
            // interval of 5,000 with 1,200 left waits 1,200, and 0 left waits 1.
            val whileTime = minOf(pollInterval, deadline.remainingMillis()).coerceAtLeast(1)
            whileDelay(whileTime)
        }
        return null
    }
}
