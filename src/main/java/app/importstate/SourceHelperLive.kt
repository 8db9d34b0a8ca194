/*
 * The parts of SourceHelper.kt that the app uses. R8 merged them with copies of library and ad-SDK internals
 * that no project code reaches (among them media3's WakeLockManager and emoji2's span deletion);
 * SourceHelper.kt stays beside this file as it came, out of the build.
 */
package app.importstate

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.util.Base64
import android.util.JsonReader
import android.util.SparseIntArray
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import com.valvitix.direct.R
import app.background.KeyStoreCipher
import dev.valvitix.prototype.DiagnosticActivity
import app.guide.Programme
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import app.home.CallbackDispatcher
import app.home.SourceChannel
import app.home.SourceConfig
import app.ui.ThemedBaseActivity
import app.ui.DialogViews
import app.coroutine.ManagementClient
import app.coroutine.ManagementException
import app.ui.AppHelpers
import app.ui.VpnShareInfo
import app.ui.VpnManager
import app.ui.VpnShareStatusTask
import app.iptv.XtreamEndpoints
import app.data.streams.ContentListParser
import app.fileio.FileOperationException
import app.home.ChannelInvokeAdapter
import app.iptv.ApiAction
import app.iptv.NetworkSource
import app.iptv.ParseResult
import app.iptv.PlaylistParseResult
import app.source.AuthException
import app.streams.CategoriesParser
import app.ui.categories.TaggedHolder

class SourceHelper(@JvmField val kind: Int, @JvmField var primary: Any?, @JvmField var secondary: Any?) :
    DataSource.Factory {
    companion object {

        /**
         * Returns the input unchanged when it is not valid Base64.
         */
        @JvmStatic
        fun decodeBase64(encoded: String): String {
            return runCatching {
                String(Base64.decode(encoded, 0), Charsets.UTF_8)
            }.getOrDefault(encoded)
        }

        /**
         * A dialog both fires its button listener and then its dismiss listener. This guard makes
         * sure only the first answer resumes the continuation, because a second resume on a
         * completed continuation throws.
         */
        @JvmStatic
        fun resumeIfActive(continuation: CancellableContinuation<Int>, value: Int) {
            if (continuation.isActive) {
                continuation.resume(value)
            }
        }

        /**
         * Builds a catch-up URL for a programme that has already ended and whose start falls
         * inside the stream's catch-up window. It returns null when the times are unset or
         * inverted, when the programme is still running, when the stream has no catch-up days, or
         * when the stream id is not purely numeric.
         */
        @JvmStatic
        fun buildTimeshiftUrl(helper: SourceHelper, channel: SourceChannel, programme: Programme): String? {
            val now = System.currentTimeMillis()
            val stream = channel.toEntity()
            val start = programme.start
            val stop = programme.end
            val endpoints = helper.secondary as XtreamEndpoints
            if (start >= 0L && stop > start && now >= 0L) {
                val catchupDays = stream.archiveDays
                if (catchupDays > 0 && stop <= now) {
                    // The window reaches back catchupDays whole days from now and is floored at
                    // zero. For example, 3 days back is now minus 259200000 ms.
                    val oldest = now - catchupDays * 86400000L
                    if (start >= (if (oldest < 0L) 0L else oldest)) {
                        // The import keeps the stream id last in externalId ("...|live:11").
                        val streamId = stream.externalId.substringAfterLast(':')
                        if (Regex("[0-9]+").matches(streamId)) {
                            // The start time is always written in UTC with a fixed ROOT locale, so
                            // the URL does not depend on the device's zone or language.
                            val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT)
                            format.timeZone = TimeZone.getTimeZone("UTC")
                            val startText = format.format(Date(start))
                            val duration = stop - start
                            // Duration in whole minutes, rounded up, at least one
                            val minutes = duration / 60000L + (if (duration % 60000L == 0L) 0 else 1)
                            // For example, a 30 min 30 s programme (1830000 ms) gives 30 whole
                            // minutes plus 1 for the remainder, so 31.
                            val length = if (minutes < 1L) 1L else minutes
                            return endpoints.baseUrl + "/timeshift/" + XtreamEndpoints.urlEncode(endpoints.username) + "/" +
                                XtreamEndpoints.urlEncode(endpoints.password) + "/" + length + "/" + startText + "/" + streamId + ".ts"
                        }
                    }
                }
            }
            return null
        }

        /**
         * Counts only completely filled lines; a trailing partial line is not counted. For
         * example, 5 items at 2 per line give 2, and 4 items give 2. When perLine is zero or less,
         * every item counts as a line and one more is added, so 0 items still give 1.
         */
        @JvmStatic
        fun countWrappedLines(itemCount: Int, perLine: Int): Int {
            var column = 0
            var lines = 0
            for (index in 0 until itemCount) {
                column++
                if (column == perLine) {
                    lines++
                    column = 0
                } else if (column > perLine) {
                    lines++
                    column = 1
                }
            }
            return if (column + 1 > perLine) lines + 1 else lines
        }
    }

    constructor(kind: Int, flag: Boolean) : this(kind, null, null)

    constructor(activity: DiagnosticActivity) : this(
        0,
        activity.getSharedPreferences("diagnostics", 0),
        KeyStoreCipher()
    )

    constructor(config: SourceConfig) : this(
        12,
        config,
        XtreamEndpoints(config.address, config.username, config.password, 0)
    )

    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            8 -> {
                primary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                secondary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }

            19 -> {
                primary = ArrayList<Any?>()
                secondary = HashMap<Any?, Any?>()
                HashMap<Any?, Any?>()
            }

            else -> {
                primary = SparseIntArray()
                secondary = SparseIntArray()
            }
        }
    }

    /**
     * The stream id (after the last ':' of externalId) must be all digits; otherwise require throws IllegalArgumentException
     * before any request is made.
     */
    fun fetchSimpleDataTable(channel: SourceChannel, onProgress: () -> Unit): List<*> {
        val streamId = channel.externalId.substringAfterLast(':')
        require(Regex("[0-9]+").matches(streamId))
        val action = "get_simple_data_table&stream_id=$streamId"
        val url = (secondary as XtreamEndpoints).buildPlayerApiUrl(action)
        val readTable = CallbackDispatcher(onProgress, this, channel)
        val resolved = VpnManager.rewriteUrl(url)
        val connection = URL(resolved).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        // Redirects are not followed, so a 3xx answer falls outside 200..299 and fails as an
        // IOException like any other non-success code.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "ValviTix/0.2")
        try {
            val responseCode = connection.responseCode
            if (200 > responseCode || responseCode >= 300) {
                throw IOException("Source request failed")
            }
            val reader = JsonReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
            val programmes = reader.use { readTable.invoke(it) }
            return programmes as List<*>
        } finally {
            // The connection is closed on both success and failure.
            connection.disconnect()
        }
    }

    fun clearSparseInts() {
        (primary as SparseIntArray).clear()
    }

    suspend fun leaveSharedVpn(): Boolean {
        val activity = primary as ThemedBaseActivity
        val message = activity.getString(R.string.vpn_share_leave_prompt)
        if (showConfirmDialog(message, R.string.vpn_share_leave, R.string.cancel, null) != 0) {
            return false
        }
        try {
            withContext(Dispatchers.IO, VpnShareStatusTask(this, 0))
            Toast.makeText(activity, R.string.vpn_share_left, Toast.LENGTH_LONG).show()
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleShareError(e)
        }
        return false
    }

    /**
     * The config is validated before any network work. Only an authentication rejection is turned
     * into AuthException; other failures propagate unchanged. The live channels go to emit as
     * SourceChannels.
     */
    fun authenticate(onProgress: () -> Unit, emit: (Any?) -> Unit): ParseResult {
        val config = primary as SourceConfig
        config.validate()
        try {
            val credentials = NetworkSource("xtream", config.address, config.username, config.password)
            val summary: ParseResult = TaggedHolder(credentials, secondary as XtreamEndpoints).loadStreams(onProgress, ChannelInvokeAdapter(emit, 1))
            return ParseResult(summary.valid, summary.invalid)
        } catch (exception: FileOperationException) {
            // TaggedHolder.loadStreams throws this only when player_api.php rejects the account.
            throw AuthException("Source authentication rejected")
        }
    }

    /**
     * type must be "movie" or "series", else IllegalArgumentException. Categories are loaded first
     * because the stream collector needs them and their order.
     */
    fun loadCategoryStreams(type: String, onProgress: () -> Unit, emit: (Any?) -> Unit): ParseResult {
        val config = primary as SourceConfig
        val credentials = NetworkSource("xtream", config.address, config.username, config.password)
        val holder = TaggedHolder(credentials, secondary as XtreamEndpoints)
        val forward = ChannelInvokeAdapter(emit, 2)
        require(setOf("movie", "series").contains(type))
        val collected = ArrayList<Any?>()
        val categoriesAction = if (type == "movie") ApiAction.MOVIE_CATEGORIES else ApiAction.SERIES_CATEGORIES
        @Suppress("UNCHECKED_CAST")
        val categories = holder.runWithSession(
            categoriesAction,
            onProgress,
            CategoriesParser(onProgress, holder, 2)
        ) as Map<String, String?>
        // Position of each category in the order the source listed them
        val categoryOrder = LinkedHashMap<String, Int?>()
        categories.keys.forEachIndexed { index, name -> categoryOrder[name] = index }
        val streamsAction = if (type == "movie") ApiAction.MOVIE_STREAMS else ApiAction.SERIES
        val collector = ContentListParser(onProgress, holder, type, categories, categoryOrder, collected, forward)
        val summary = holder.runWithSession(
            streamsAction,
            onProgress,
            collector
        ) as PlaylistParseResult
        // Items are only emitted after sorting, so consumers receive them in sorted order rather
        // than arrival order: newest first by the added / last_modified time the parser paired
        // with each entry, the source's order kept among equal times.
        if (collected.size > 1) {
            collected.sortWith(compareByDescending { (it as Pair<*, *>).first as Long })
        }
        for (item in collected) {
            onProgress()
            forward.invoke((item as Pair<*, *>).second)
        }
        return ParseResult(summary.valid, summary.invalid)
    }

    /**
     * Shows at most one unseen invitation per call. Its id is added to seen before asking, so
     * "later" or a dismiss does not bring the same invitation back on the next poll.
     */
    suspend fun pollInvitation(seen: MutableSet<Any?>): VpnShareInfo? {
        val activity = primary as ThemedBaseActivity
        val state = fetchCurrentShare() ?: return null
        val invitation = state.invitations.firstOrNull { !seen.contains(it.id) }
        if (invitation == null ||
            activity.lifecycle.currentState < Lifecycle.State.RESUMED ||
            activity.isFinishing || activity.isDestroyed
        ) {
            return state
        }
        seen.add(invitation.id)
        val message = activity.getString(R.string.vpn_share_invitation, invitation.inviter, invitation.shareName)
        val choice = showConfirmDialog(
            message,
            R.string.vpn_share_accept,
            R.string.vpn_share_later,
            R.string.vpn_share_reject
        )
        // Only accept (0) and reject (neutral, 2) are sent to the server; "later" and dismiss keep
        // the current state.
        if (!setOf(0, 2).contains(choice)) {
            return state
        }
        try {
            val updated = withContext(Dispatchers.IO) { respondToShare(invitation, choice) }
            if (choice == 0) {
                Toast.makeText(activity, R.string.vpn_share_accepted, Toast.LENGTH_LONG).show()
            }
            return updated
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleShareError(e)
        }
        return state
    }

    suspend fun handleShareError(error: Exception) {
        val code = (error as? ManagementException)?.errorCode
        val messageId = when (code) {
            "vpn_share_full" -> R.string.vpn_share_full
            "vpn_share_already_member" -> R.string.vpn_share_already_member
            "vpn_share_not_found" -> R.string.vpn_share_not_found
            "vpn_share_owner_inactive" -> R.string.vpn_share_owner_inactive
            else -> R.string.vpn_share_failed
        }
        val message = (primary as ThemedBaseActivity).getString(messageId)
        showConfirmDialog(message, android.R.string.ok, R.string.cancel, null)
    }

    /**
     * Sends the answer to an invitation (0 accepts, anything else rejects) through the management
     * client that secondary supplies, as VpnShareStatusTask does, and reads the share state the
     * server answers with.
     */
    fun respondToShare(invitation: app.ui.PendingInvitation, choice: Int): VpnShareInfo {
        val client = (secondary as () -> Any?).invoke() as ManagementClient
        return AppHelpers.parseSubscriptionInfo(client.respondToShare(invitation.id, choice == 0))
    }

    /**
     * Any failure except cancellation is reported as null, so callers treat an unreachable service
     * the same as no share.
     */
    suspend fun fetchCurrentShare(): VpnShareInfo? {
        return try {
            withContext(Dispatchers.IO, VpnShareStatusTask(this, 1)) as VpnShareInfo?
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    override fun createDataSource(): DataSource {
        return when (kind) {
            1 -> DefaultDataSource(primary as Context, (secondary as DefaultHttpDataSource.Factory).createDataSource())
            else -> ResolvingDataSource((primary as DefaultHttpDataSource.Factory).createDataSource(), secondary as ResolvingDataSource.Resolver)
        }
    }

    /**
     * Any decrypt, JSON or validation failure discards the whole list and returns empty, never a
     * partial list. A missing entry also returns empty. Username and password may be absent, in
     * which case optString gives an empty string.
     */
    fun loadAlternatives(): List<SourceConfig> {
        return runCatching {
            val cipher = secondary as KeyStoreCipher
            val stored = (primary as SharedPreferences).getString("alternatives", null)
                ?: return emptyList()
            val array = JSONArray(cipher.decrypt(stored))
            val length = array.length()
            val configs = ArrayList<SourceConfig>(length)
            for (index in 0 until length) {
                val item = JSONObject(array.getString(index))
                val config = SourceConfig(
                    item.getString("kind"),
                    item.getString("address"),
                    item.optString("username"),
                    item.optString("password")
                )
                config.validate()
                configs.add(config)
            }
            configs
        }.getOrDefault(emptyList())
    }

    /**
     * Unlike pollInvitation, this always asks about the first invitation, whether or not it was
     * asked before.
     */
    suspend fun fetchPendingInvitation(): VpnShareInfo? {
        val activity = primary as ThemedBaseActivity
        val state = fetchCurrentShare() ?: return null
        val invitation = state.invitations.firstOrNull() ?: return state
        val message = activity.getString(R.string.vpn_share_invitation, invitation.inviter, invitation.shareName)
        val choice = showConfirmDialog(
            message,
            R.string.vpn_share_accept,
            R.string.vpn_share_later,
            R.string.vpn_share_reject
        )
        if (!setOf(0, 2).contains(choice)) {
            return state
        }
        try {
            return withContext(Dispatchers.IO) { respondToShare(invitation, choice) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleShareError(e)
        }
        return state
    }

    /**
     * Returns 0 for positive, 1 for negative, 2 for neutral, and -1 when the dialog is dismissed
     * without a button. It also returns -1 straight away, showing nothing, when the activity is
     * finishing, destroyed or not resumed.
     */
    suspend fun showConfirmDialog(message: String, positive: Int, negative: Int, neutral: Int?): Int {
        val activity = primary as ThemedBaseActivity
        if (!activity.isFinishing && !activity.isDestroyed &&
            activity.lifecycle.currentState >= Lifecycle.State.RESUMED
        ) {
            return suspendCancellableCoroutine { continuation ->
                // Positive answers 0, negative 1, neutral 2
                val builder = DialogViews.createDialogBuilder(activity).setTitle(R.string.vpn_share_title).setMessage(message)
                    .setPositiveButton(positive) { _, _ -> resumeIfActive(continuation, 0) }
                    .setNegativeButton(negative) { _, _ -> resumeIfActive(continuation, 1) }
                if (neutral != null) {
                    builder.setNeutralButton(neutral) { _, _ -> resumeIfActive(continuation, 2) }
                }
                val dialog = builder.create()
                // After a button is pressed this resume is ignored, so -1 only comes back for a
                // plain dismiss.
                dialog.setOnDismissListener { resumeIfActive(continuation, -1) }
                // If the waiting coroutine is cancelled, the dialog is closed so it cannot outlive
                // the caller.
                continuation.invokeOnCancellation { dialog.dismiss() }
                DialogViews.styleDialog(dialog, true)
                // Focus starts on the negative button, so a stray confirm key does not pick the
                // positive action.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.requestFocus()
            }
        }
        return -1
    }

    fun clearReferences() {
        primary = null
        secondary = null
    }

    /**
     * A failed fetch still shows the prompt, using the text without a member name.
     */
    suspend fun confirmUseHere(): Boolean {
        val activity = primary as ThemedBaseActivity
        val state = fetchCurrentShare()
        val memberName = state?.deviceNames?.firstOrNull() as String?
        val message = if (memberName == null) {
            activity.getString(R.string.vpn_share_busy_prompt)
        } else {
            activity.getString(R.string.vpn_share_busy_named, memberName)
        }
        return showConfirmDialog(message, R.string.vpn_share_use_here, R.string.cancel, null) == 0
    }

    fun copyItems(): List<*> {
        val items = primary as ArrayList<*>
        if (items.isEmpty()) {
            return Collections.EMPTY_LIST
        }
        // The empty check is done without the lock. The copy is made under the list's lock so
        // callers can iterate it while others modify the original.
        synchronized(items) {
            return ArrayList(items)
        }
    }

    fun installationId(): String {
        // The class-wide lock makes concurrent first calls share one id. commit writes
        // synchronously, so the id is stored before it is returned.
        synchronized(SourceHelper::class.java) {
            val preferences = primary as SharedPreferences
            var id = preferences.getString("installation", null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                preferences.edit().putString("installation", id).commit()
            }
            return id
        }
    }
}
