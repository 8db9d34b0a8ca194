/*
 * The parts of SourceHelper.kt that the app uses. R8 merged them with copies of library and ad-SDK internals
 * that no project code reaches; SourceHelper.kt stays beside this file as it came, out of the build.
 */
package app.importstate

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.PowerManager
import android.text.Editable
import android.text.Selection
import android.util.Base64
import android.util.JsonReader
import android.util.SparseIntArray
import android.view.KeyEvent
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import api.ApiException
import api.VpnShareApi
import com.valvitix.direct.R
import app.background.KeyStoreCipher
import data.StreamNameMatcher
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.GrnApplication
import epg.EpgKey
import epg.EpgRepository
import epg.EpgStateRestorer
import app.guide.Programme
import favorites.FavoriteChannel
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
import source.Channel
import app.home.CallbackDispatcher
import app.home.SourceChannel
import app.home.SourceConfig
import app.ui.ThemedBaseActivity
import ui.CancellationCheck
import ui.ChannelSnapshot
import app.ui.DialogViews
import ui.SettingsSerializer
import ui.ShareState
import app.ui.VpnManager
import app.ui.VpnShareStatusTask
import xtream.SourceKeys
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
         * Runs under the manager's lock so concurrent calls cannot create two locks or interleave
         * acquire and release. The lock is created lazily and only on an enabling call; a
         * disabling call with no lock does nothing.
         */
        @JvmStatic
        fun updateWakeLock(manager: SourceHelper, enabled: Boolean, stayAwake: Boolean) {
            synchronized(manager) {
                if (enabled && manager.secondary == null) {
                    val context = manager.primary as Context
                    // A result of 0 means granted; without the permission, playback simply runs
                    // without a wake lock.
                    if (context.checkSelfPermission("android.permission.WAKE_LOCK") != 0) {
                        y0.a_2.u("WakeLockManager", "WAKE_LOCK permission not granted, can't acquire wake lock for playback")
                        return
                    }
                    val powerManager = context.getSystemService("power") as PowerManager?
                    if (powerManager == null) {
                        y0.a_2.u("WakeLockManager", "PowerManager is null, therefore not creating the WakeLock.")
                        return
                    }
                    val lock = powerManager.newWakeLock(1, "ExoPlayer:WakeLockManager")
                    manager.secondary = lock
                    // Reference counting is off, so a single release undoes any number of
                    // acquires. Repeated enable calls therefore cannot leave the lock held.
                    lock.setReferenceCounted(false)
                }
                val lock = manager.secondary as PowerManager.WakeLock? ?: return
                if (enabled && stayAwake) {
                    lock.acquire()
                } else {
                    lock.release()
                }
            }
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
                        val streamId = stream.externalId.substringBefore(':')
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
         * With no modifiers and a collapsed cursor, deletes a whole span as one unit. This applies
         * when the cursor sits at its start (forward delete), at its end (backward delete), or
         * strictly inside it. Returning true consumes the key.
         */
        @JvmStatic
        fun deleteSpanOnKey(editable: Editable, event: KeyEvent, forward: Boolean): Boolean {
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selectionStart = Selection.getSelectionStart(editable)
                val selectionEnd = Selection.getSelectionEnd(editable)
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    val spans = editable.getSpans(selectionStart, selectionEnd, m0.w_2::class.java)
                    if (spans != null && spans.isNotEmpty()) {
                        for (span in spans) {
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            if (forward && spanStart == selectionStart || !forward && spanEnd == selectionStart ||
                                selectionStart > spanStart && selectionStart < spanEnd
                            ) {
                                editable.delete(spanStart, spanEnd)
                                return true
                            }
                        }
                    }
                }
            }
            return false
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

    constructor(application: GrnApplication) : this(
        22,
        application,
        StreamNameMatcher(application)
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
     * The id part before ':' must be all digits; otherwise require throws IllegalArgumentException
     * before any request is made.
     */
    fun fetchSimpleDataTable(channel: SourceChannel, onProgress: () -> Unit): List<*> {
        val streamId = channel.epgId.substringBefore(':')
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

    /**
     * True only if the current selection is unchanged and every favorite still maps to the
     * identical match and passes the same-stream test.
     */
    fun isSameSelection(snapshot: ChannelSnapshot): Boolean {
        val application = primary as GrnApplication
        if (application.repository.currentSelection() != snapshot.selection) {
            return false
        }
        for ((favorite, match) in snapshot.channels) {
            if (application.repository.loadPair(favorite.id) == match && isSameStream(favorite, match.second as Channel)) {
                continue
            }
            return false
        }
        return true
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
    suspend fun pollInvitation(seen: MutableSet<Any?>): ShareState? {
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
            val updated = withContext(Dispatchers.IO) { (secondary as VpnShareApi).respond(invitation, choice) }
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

    /**
     * Returns null when the current source is gone, or when any favorite no longer resolves to the
     * same source and the same live stream. cancellation is checked between steps so a stale
     * request stops early.
     */
    @Suppress("UNCHECKED_CAST")
    fun buildChannelSnapshot(
        favorites: List<FavoriteChannel>,
        from: Long,
        to: Long,
        checkActive: CancellationCheck
    ): ChannelSnapshot? {
        checkActive.invoke()
        val selection = (primary as GrnApplication).repository.currentSelection() ?: return null
        val source = selection.second as SourceConfig? ?: return null
        val scope = SourceKeys.scopeOf(source)
        val matches = LinkedHashMap<FavoriteChannel, Pair<*, *>>()
        for (favorite in favorites) {
            checkActive.invoke()
            val match = (primary as GrnApplication).repository.loadPair(favorite.id)
            if (match == null || match.first != selection.first || !isSameStream(favorite, match.second as Channel)) {
                return null
            }
            matches[favorite] = match
        }
        val snapshot = ChannelSnapshot(selection, matches, emptyMap<Any?, Any?>())
        // Selection is checked before and again after the programme load, because the source can
        // be switched while the guide is being read.
        if (!isSameSelection(snapshot)) {
            return null
        }
        val epgKeys = matches.entries.mapNotNull { (favorite, match) ->
            val channel = match.second as Channel
            // Only channels in the current source's scope get guide lookups; others end up with an
            // empty programme list.
            if (channel.scope != scope) null else Pair(favorite.id, EpgKey(channel.tvgId, channel.id))
        }.toMap()
        val programmes: Map<Any?, Any?> = if (epgKeys.isEmpty()) {
            emptyMap()
        } else {
            val repository = (primary as GrnApplication).epg()
            val channels = epgKeys.values
            // Lookup and load run under the repository's shared lock. The restorer is registered
            // before loading and invoked after, so the scope's earlier state is put back once this
            // read is done.
            synchronized(EpgRepository.LOCK) {
                val previous = repository.stateFor(scope)
                val restore = EpgStateRestorer(checkActive, repository, scope, previous, 1)
                repository.register(scope, restore)
                val resolved = repository.store.resolveChannels(channels, scope, checkActive) as Map<Any?, Any?>
                val loaded = repository.store.loadProgrammes(resolved.values, from, to, scope, checkActive) as Map<Any?, Any?>
                restore.invoke()
                resolved.mapValues { (_, key) -> loaded[key as String] ?: emptyList<Any>() }
            }
        }
        checkActive.invoke()
        if (!isSameSelection(snapshot)) {
            return null
        }
        // Every matched favorite gets an entry; favorites with no guide key or no loaded
        // programmes map to an empty list.
        val programmesByFavorite = matches.keys.associate { favorite ->
            val key = epgKeys[favorite.id]
            val list = (if (key != null) programmes[key] as List<*>? else null) ?: emptyList<Any>()
            favorite.id to list
        }
        return ChannelSnapshot(selection, matches, programmesByFavorite)
    }

    suspend fun handleShareError(error: Exception) {
        val code = (error as? ApiException)?.code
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
     * Any failure except cancellation is reported as null, so callers treat an unreachable service
     * the same as no share.
     */
    suspend fun fetchCurrentShare(): ShareState? {
        return try {
            withContext(Dispatchers.IO, VpnShareStatusTask(this, 1)) as ShareState?
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    override fun createDataSource(): DataSource {
        return when (kind) {
            1 -> DefaultDataSource(primary as Context, (secondary as DefaultHttpDataSource.Factory).createDataSource())
            else -> ResolvingDataSource((primary as DefaultHttpDataSource.Factory).createDataSource(), secondary as SettingsSerializer)
        }
    }

    /**
     * Only live favorites can match. The id and displayed name must be equal, and both names must
     * agree with their original names under the matcher.
     */
    fun isSameStream(selected: FavoriteChannel, candidate: Channel): Boolean {
        val matcher = secondary as StreamNameMatcher
        val name = selected.name
        if (selected.type == "live") {
            val candidateName = candidate.name
            if (candidate.type == "live" && selected.streamId == candidate.id &&
                name == candidateName && matcher.matches(name, selected.originalName) &&
                matcher.matches(candidateName, candidate.originalName)
            ) {
                return true
            }
        }
        return false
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
    suspend fun fetchPendingInvitation(): ShareState? {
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
            return withContext(Dispatchers.IO) { (secondary as VpnShareApi).respond(invitation, choice) }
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
        val memberName = state?.memberNames?.firstOrNull() as String?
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
