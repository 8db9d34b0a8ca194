/*
 * Gathers many unrelated helpers behind one class: each constructor fills a kind tag and two
 * untyped slots, primary and secondary, with the objects its methods later cast back, so a method
 * works only on an instance built with the matching layout. The VPN-share flows fetch state on the
 * IO dispatcher and ask the user through one suspending confirm dialog. They report failures
 * through a shared error dialog and rethrow coroutine cancellation at each step. The Xtream and
 * EPG paths build requests from a SourceConfig and XtreamEndpoints, stream JSON into readers and
 * assemble a snapshot of favorite channels with their programmes. The remaining methods parse
 * WebVTT cues and styles, start track loads from a session description, search buffered stream
 * bytes for a seek position, and manage a wake lock, preferences, listener maps and posted
 * messages.
 */
package app.importstate

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.media.MediaCodec
import android.os.Handler
import android.os.PowerManager
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.util.Base64
import android.util.JsonReader
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.KeyEvent
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import api.ApiException
import api.VpnShareApi
import catalog.StreamCollector
import com.google.android.gms.common.api.Status
import com.valvitix.direct.R
import data.PreferenceCipher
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
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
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
import source.EmitForwarder
import source.EpgTableReader
import source.SourceAuthException
import app.home.SourceConfig
import source.SyncResult
import ui.BaseActivity
import ui.CancellationCheck
import ui.ChannelSnapshot
import ui.Dialogs
import ui.SettingsSerializer
import ui.ShareState
import ui.SourceUrls
import xtream.SourceKeys
import xtream.XtreamAction
import xtream.XtreamAuthException
import xtream.XtreamCredentials
import app.iptv.XtreamEndpoints
import xtream.XtreamSummary

/**
 * Every shown constructor ends up here. kind selects behavior in e() and in the secondary
 * constructors, while primary and secondary hold whatever that kind's methods cast them to.
 * Calling a method on an instance whose slots hold other types fails at the cast, and after
 * clearReferences every non-null cast fails too.
 */
class SourceHelper(@JvmField val kind: Int, @JvmField var primary: Any?, @JvmField var secondary: Any?) :
    a1.g_2, w2.l_2, z1.h, j1.t_2, z1.p_2 {
    companion object {

        @JvmStatic
        fun decodeBase64(encoded: String): String {
            return runCatching {
                String(Base64.decode(encoded, 0), Charsets.UTF_8)
            }.getOrDefault(encoded)
        }

        @JvmStatic
        fun updateWakeLock(manager: SourceHelper, enabled: Boolean, stayAwake: Boolean) {
            synchronized(manager) {
                if (enabled && manager.secondary == null) {
                    val context = manager.primary as Context
                    // A result other than 0 is treated as not granted, as the log says; returning
                    // here leaves secondary null.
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
                    // With reference counting off, one release undoes any number of earlier
                    // acquires, so repeated calls with stayAwake true do not pile up holds.
                    lock.setReferenceCounted(false)
                }
                // When enabled is false and no lock was ever created, there is nothing to release
                // and the call ends here.
                val lock = manager.secondary as PowerManager.WakeLock? ?: return
                if (enabled && stayAwake) {
                    lock.acquire()
                } else {
                    lock.release()
                }
            }
        }

        @JvmStatic
        fun resumeIfActive(continuation: CancellableContinuation<Int>, value: Int) {
            if (continuation.isActive) {
                continuation.resume(value)
            }
        }

        @JvmStatic
        fun buildTimeshiftUrl(helper: SourceHelper, channel: Channel, programme: Programme): String? {
            val now = System.currentTimeMillis()
            val stream = channel.stream()
            val start = programme.start
            val stop = programme.stop
            // The cast runs before any check, so calling this on a helper without XtreamEndpoints
            // in secondary throws even when the result would have been null.
            val endpoints = helper.secondary as XtreamEndpoints
            if (start >= 0L && stop > start && now >= 0L) {
                val catchupDays = stream.catchupDays
                if (catchupDays > 0 && stop <= now) {
                    // Earliest allowed start, clamped to 0 when negative. With 2 catch-up days and
                    // now at 500000000 ms, oldest is 500000000 minus 172800000, which is
                    // 327200000.
                    val oldest = now - catchupDays * 86400000L
                    if (start >= (if (oldest < 0L) 0L else oldest)) {
                        // Only the text before the first ':' is used. "123:abc" becomes "123" and
                        // passes; "x12" fails the digits check and the method returns null.
                        val streamId = stream.id.substringBefore(':')
                        if (Regex("[0-9]+").matches(streamId)) {
                            val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT)
                            format.timeZone = TimeZone.getTimeZone("UTC")
                            val startText = format.format(Date(start))
                            // Worked number: a duration of 90500 ms gives 90500 / 60000 = 1, and
                            // the nonzero remainder adds 1, so the length segment is 2.
                            val duration = stop - start
                            // Duration in whole minutes, rounded up, at least one
                            val minutes = duration / 60000L + (if (duration % 60000L == 0L) 0 else 1)
                            val length = if (minutes < 1L) 1L else minutes
                            // Username and password go through XtreamEndpoints.encode before being
                            // placed in path segments; baseUrl is used as stored.
                            return endpoints.baseUrl + "/timeshift/" + XtreamEndpoints.encode(endpoints.username) + "/" +
                                XtreamEndpoints.encode(endpoints.password) + "/" + length + "/" + startText + "/" + streamId + ".ts"
                        }
                    }
                }
            }
            return null
        }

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
                            // Example: for a span covering 4 to 8, a cursor at 8 deletes it when
                            // forward is false but not when it is true; a cursor at 6 deletes it
                            // either way.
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

    /**
     * Kind 0: primary is the private "diagnostics" preferences file and secondary a
     * PreferenceCipher, the pair that loadAlternatives and installationId read.
     */
    constructor(activity: DiagnosticActivity) : this(
        0,
        activity.getSharedPreferences("diagnostics", 0),
        PreferenceCipher()
    )

    /**
     * Kind 12: keeps the config for the Xtream loaders and derives XtreamEndpoints from its
     * address and credentials, which buildTimeshiftUrl and fetchSimpleDataTable cast back.
     */
    constructor(config: SourceConfig) : this(
        12,
        config,
        XtreamEndpoints(config.address, config.username, config.password, 0)
    )

    /**
     * Kind 22: primary is the application that the channel-snapshot methods query, and secondary
     * is the StreamNameMatcher that isSameStream casts.
     */
    constructor(application: GrnApplication) : this(
        22,
        application,
        StreamNameMatcher(application)
    )

    /**
     * Kind 11: pairs the adjuster, which a() uses to turn each read value into scrTimeUs, with a
     * fresh y0.t_2 that a() fills and b() resets.
     */
    constructor(adjuster: y0.g0_2) : this(
        11,
        adjuster,
        y0.t_2()
    )

    /**
     * Kind 16 builds an n4.g_2 client and a process-wide n4.e_2. Kind 25 keeps only the context.
     * Every other kind stores the application context and a new a1.m_2, which is the layout e()
     * expects for kind 1.
     */
    constructor(context: Context, kind: Int) : this(kind, null, null) {
        when (kind) {
            16 -> {
                val availability = c4.f_2.b
                primary = n4.g_2(context, availability)
                // The class-level lock makes concurrent first calls share one n4.e_2 instead of
                // each creating its own; later calls reuse the stored n4.e_2.f.
                secondary = synchronized(n4.e_2::class.java) {
                    if (n4.e_2.f == null) {
                        n4.e_2.f = n4.e_2(context.applicationContext)
                    }
                    n4.e_2.f
                }
            }

            25 -> primary = context

            else -> {
                val manager = a1.m_2(0, false)
                primary = context.applicationContext
                secondary = manager
            }
        }
    }

    /**
     * Kind 6: for every key in flags.a, copies the matching entry of values into a new SparseArray
     * kept in secondary, so entries added to or removed from values afterwards are not seen. A key
     * with no entry in values makes the cast fail.
     */
    constructor(flags: v0.p_2, values: SparseArray<*>) : this(6, flags, null) {
        val bits = flags.a
        val copy = SparseArray<d1.a_2>(bits.size())
        for (index in 0 until bits.size()) {
            o8.l_2.S(index, bits.size())
            val key = bits.keyAt(index)
            val value = values.get(key) as d1.a_2
            copy.append(key, value)
        }
        secondary = copy
    }

    /**
     * Kind 15: secondary keeps the checker that fitsTextSpan later casts back to m0.d_2.
     */
    constructor(control: e1.y_2, ignored: c4.i_2, checker: m0.d_2) : this(
        15,
        control,
        checker
    )

    /**
     * Kind 4: keeps the crypto info together with a pattern whose two counts start at 0.
     */
    constructor(cryptoInfo: MediaCodec.CryptoInfo) : this(
        4,
        cryptoInfo,
        MediaCodec.CryptoInfo.Pattern(0, 0)
    )

    constructor(target: x1.d_2) : this(
        24,
        null,
        target
    )

    /**
     * Kind 18: mind the order. The track output goes to primary, which z returns, and the output
     * goes to secondary, which r posts through.
     */
    constructor(output: o1.s_2, trackOutput: q1.b1_2) : this(
        18,
        trackOutput,
        output
    )

    /**
     * Kind 17: secondary is the client that parseRtspTracks and resumePlayback cast; primary holds
     * the value y0.i0_2.q returns for null.
     */
    constructor(client: o1.n_2) : this(
        17,
        y0.i0_2.q(null),
        client
    )

    /**
     * Kind 8 holds two synchronized weak-key maps that notifyListeners snapshots. Kind 9 pairs the
     * buffer and the CSS parser that h() uses. Kind 19 gives the list that copyItems reads. Kind
     * 10 and any other value get SparseIntArray slots that clearSparseInts can clear.
     */
    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            8 -> {
                primary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                secondary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }

            9 -> {
                primary = y0.t_2()
                secondary = f3.b_2()
            }

            10 -> {
                val availability = c4.e_2.d
                primary = SparseIntArray()
                secondary = availability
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
     * Requests the source's simple data table for a channel and hands the JSON stream to
     * EpgTableReader, which calls onProgress and yields the programme list. The part of epgId
     * before ':' must be all digits, or require throws IllegalArgumentException before any network
     * access. Redirects are not followed, so a 3xx reply fails like any code outside 200 to 299,
     * with an IOException. The connection is disconnected on every path.
     */
    fun fetchSimpleDataTable(channel: Channel, onProgress: () -> Unit): List<*> {
        val streamId = channel.epgId.substringBefore(':')
        require(Regex("[0-9]+").matches(streamId))
        val action = "get_simple_data_table&stream_id=$streamId"
        val url = (secondary as XtreamEndpoints).playerApiUrl(action)
        val readTable = EpgTableReader(onProgress, this, channel)
        val resolved = SourceUrls.resolve(url)
        val connection = URL(resolved).openConnection() as HttpURLConnection
        // Both timeouts are 15 s, so a stalled server ends in a timeout exception rather than
        // blocking the caller indefinitely.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "ValviTix/0.2")
        try {
            val responseCode = connection.responseCode
            if (200 > responseCode || responseCode >= 300) {
                throw IOException("Source request failed")
            }
            val reader = JsonReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
            // use closes the reader, and with it the response stream, even when the table reader
            // throws.
            val programmes = reader.use { readTable.invoke(it) }
            return programmes as List<*>
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Caches a per-item answer in metadata.c: 0 means not yet checked, 2 is stored when v.d_2.a
     * accepts the text, and 1 when it does not. Only the first call for a given metadata builds
     * the text from charSequence between start and end; later calls just compare c with 2.
     */
    fun fitsTextSpan(charSequence: CharSequence, start: Int, end: Int, metadata: m0.o_2): Boolean {
        if (metadata.c == 0) {
            val checker = secondary as m0.h
            val item = metadata.b()
            val offset = item.a(8)
            if (offset != 0) {
                (item.f as ByteBuffer).getShort(offset + item.c)
            }
            val glyphChecker = checker as m0.d_2
            @Suppress("UNCHECKED_CAST")
            val builders = m0.d_2.b as ThreadLocal<StringBuilder>
            if (builders.get() == null) {
                builders.set(StringBuilder())
            }
            val builder = builders.get() as StringBuilder
            builder.setLength(0)
            var index = start
            while (index < end) {
                builder.append(charSequence[index])
                index++
            }
            metadata.c = if (v.d_2.a(glyphChecker.a, builder.toString())) 2 else 1
        }
        return metadata.c == 2
    }

    fun clearSparseInts() {
        (primary as SparseIntArray).clear()
    }

    /**
     * True only when the current selection still equals the one in the snapshot and, for every
     * favorite, channelFor returns the same match and isSameStream still accepts it. A snapshot
     * with no channels needs only the selection check. buildChannelSnapshot calls this before and
     * after loading programmes, to notice a selection change made in between.
     */
    fun isSameSelection(snapshot: ChannelSnapshot): Boolean {
        val application = primary as GrnApplication
        if (application.sources().currentSelection() != snapshot.selection) {
            return false
        }
        for ((favorite, match) in snapshot.channels) {
            if (application.sources().channelFor(favorite.id) == match && isSameStream(favorite, match.second as Channel)) {
                continue
            }
            return false
        }
        return true
    }

    /**
     * Asks for confirmation, and only an answer of 0, the leave button, goes on. Cancel,
     * dismissal, or an activity that is not resumed all return false without a network call. The
     * leave request runs on the IO dispatcher, and the toast is shown back on the caller's
     * context. CancellationException is rethrown so cancellation still propagates; any other
     * failure is shown through handleShareError and reported as false.
     */
    suspend fun leaveSharedVpn(): Boolean {
        val activity = primary as BaseActivity
        val message = activity.getString(R.string.vpn_share_leave_prompt)
        if (showConfirmDialog(message, R.string.vpn_share_leave, R.string.cancel, null) != 0) {
            return false
        }
        try {
            withContext(Dispatchers.IO) { (secondary as VpnShareApi).leave() }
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
     * Validates the config first, so an invalid one throws before any request. The Xtream load
     * reports through onProgress and an EmitForwarder tagged 1, and its summary supplies the
     * SyncResult counts. Only XtreamAuthException is converted, into a SourceAuthException with a
     * fixed message that drops the original; other exceptions pass through unchanged.
     */
    fun authenticate(onProgress: () -> Unit, emit: (Any?) -> Unit): SyncResult {
        val config = primary as SourceConfig
        config.validate()
        try {
            val credentials = XtreamCredentials("xtream", config.address, config.username, config.password)
            val summary: XtreamSummary = j3.j_2(credentials, c4.i_2(16)).j(onProgress, EmitForwarder(emit, 1))
            return SyncResult(summary.loaded, summary.total)
        } catch (exception: XtreamAuthException) {
            throw SourceAuthException("Source authentication rejected")
        }
    }

    /**
     * Loads the category map, then the streams, and emits the collected items only after the
     * stream request returns. type must be exactly "movie" or "series", or require throws before
     * any request. Category indexes follow the map's iteration order: keys Drama then Action map
     * Drama to 0 and Action to 1. StreamCollector receives those indexes along with the categories
     * and fills collected.
     */
    fun loadCategoryStreams(type: String, onProgress: () -> Unit, emit: (Any?) -> Unit): SyncResult {
        val config = primary as SourceConfig
        val credentials = XtreamCredentials("xtream", config.address, config.username, config.password)
        val fetcher = c4.i_2(16)
        // One credentials object and one fetcher are shared through holder, which both the
        // category callback and the collector receive. The stream request is built from holder's
        // own fields.
        val holder = PairHolder(credentials, fetcher)
        val forward = EmitForwarder(emit, 2)
        require(setOf("movie", "series").contains(type))
        val collected = ArrayList<Any?>()
        val categoriesAction = if (type == "movie") XtreamAction.MOVIE_CATEGORIES else XtreamAction.SERIES_CATEGORIES
        val categories = c4.i_2.q(
            fetcher,
            j3.j_2(credentials, categoriesAction, null),
            onProgress,
            l7.o_2(onProgress, holder, 2)
        ) as Map<*, *>
        // Position of each category in the order the source listed them
        val categoryOrder = categories.keys.withIndex().associate { (index, name) -> (name as String) to index }
        val streamsAction = if (type == "movie") XtreamAction.MOVIE_STREAMS else XtreamAction.SERIES
        val collector = StreamCollector(onProgress, holder, type, categories, categoryOrder, collected, forward)
        val summary = c4.i_2.q(
            holder.second as c4.i_2,
            j3.j_2(holder.first as XtreamCredentials, streamsAction, null),
            onProgress,
            collector
        ) as XtreamSummary
        // Sorting with androidx.recyclerview.widget.u_2(4) is skipped for zero or one item, since
        // the order cannot change.
        if (collected.size > 1) {
            @Suppress("UNCHECKED_CAST")
            collected.sortWith(androidx.recyclerview.widget.u_2(4) as Comparator<Any?>)
        }
        // Items reach the emitter here in sorted order. Each is a Pair and only its second part is
        // forwarded, with onProgress called once per item first.
        for (item in collected) {
            onProgress()
            forward.invoke((item as Pair<*, *>).second)
        }
        return SyncResult(summary.loaded, summary.total)
    }

    /**
     * Takes the first invitation whose id is not yet in seen. If there is none, or the activity is
     * not resumed or is going away, it returns the fetched state without asking. The id is added
     * to seen before the dialog, so a later poll never asks about it again, whatever the answer.
     * Returns null only when fetching the state failed.
     */
    suspend fun pollInvitation(seen: MutableSet<Any?>): ShareState? {
        val activity = primary as BaseActivity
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
        // Only 0 (accept) and 2 (reject, the neutral button) are sent to the server, and the
        // choice value itself is passed to respond. 1 (later) and -1 (dismissed or not shown) keep
        // the current state.
        if (!setOf(0, 2).contains(choice)) {
            return state
        }
        try {
            val updated = withContext(Dispatchers.IO) { (secondary as VpnShareApi).respond(invitation, choice) }
            // Only acceptance shows a toast; a rejection returns the updated state without one.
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
     * Returns 1 for every instance, whatever its kind.
     */
    override fun J(): Int {
        return 1
    }

    /**
     * Turns a session description into started track loads. A "range" attribute, when present,
     * replaces the default timing o1.c0_2.c; if it fails to parse, client.c gets an SDP format
     * error and nothing starts. Each media entry whose format name maps to one of the 17 listed
     * encodings becomes an o1.w_2 track, and other formats are skipped. If no track results, the
     * listener is told there is no playable track. Otherwise every track gets an o1.r_2 that is
     * added to output.g and started.
     */
    fun parseRtspTracks(response: n4.e_2) {
        val client = secondary as o1.n_2
        var timing = o1.c0_2.c
        val range = (response.e as o1.f0_2).a.get("range") as String?
        if (range != null) {
            try {
                timing = o1.c0_2.a(range)
            } catch (e: v0.i0_2) {
                client.c.f("SDP format error.", e)
                return
            }
        }
        val uri = client.j
        val listener = client.c
        v4.r_2.d(4, "initialCapacity")
        // A growable array that starts with 4 slots. v4.c0_2.e gives the capacity needed for
        // newCount, and the array is copied only when that exceeds its current size.
        var tracks = arrayOfNulls<Any>(4)
        var count = 0
        var index = 0
        while (true) {
            val media = (response.e as o1.f0_2).b
            if (index >= media.f) {
                break
            }
            val description = media.get(index) as o1.c_2
            // Names outside this table map to -1 and fail the 0..16 check below, so those media
            // entries produce no track.
            val trackType = when (g.a_2.b0(description.j.b)) {
                "MPEG4-GENERIC" -> 0
                "L8" -> 1
                "AC3" -> 2
                "AMR" -> 3
                "L16" -> 4
                "VP8" -> 5
                "VP9" -> 6
                "H264" -> 7
                "H265" -> 8
                "OPUS" -> 9
                "PCMA" -> 10
                "PCMU" -> 11
                "MP4A-LATM" -> 12
                "AMR-WB" -> 13
                "MP4V-ES" -> 14
                "H263-1998" -> 15
                "H263-2000" -> 16
                else -> -1
            }
            if (trackType in 0..16) {
                val track = o1.w_2(response.d as o1.o_2, description, uri)
                val newCount = count + 1
                val capacity = v4.c0_2.e(tracks.size, newCount)
                if (capacity > tracks.size) {
                    tracks = tracks.copyOf(capacity)
                }
                tracks[count] = track
                count = newCount
            }
            index++
        }
        val playable = v4.i0_2.h(count, tracks)
        if (playable.isEmpty()) {
            listener.f("No playable track.", null)
            return
        }
        val end = timing.b
        val output = listener.d as o1.s_2
        // trackIndex is the position among playable tracks, not among all media entries, because
        // skipped formats leave no gap.
        for (trackIndex in 0 until playable.f) {
            val track = playable.get(trackIndex) as o1.w_2
            val loadInfo = o1.r_2(output, track, trackIndex, output.j)
            output.g.add(loadInfo)
            val uriInfo = loadInfo.a.b
            val callback = output.e
            loadInfo.b.f(uriInfo, callback, 0)
        }
        val timeline = output.i.c as o1.v_2
        // The duration is end minus start, converted through y0.i0_2.T. n is set when end is a
        // real value and o when end equals the sentinel -9223372036854775807; p is cleared, then
        // t() is called, and finally client.r is set.
        timeline.m = y0.i0_2.T(end - timing.a)
        timeline.n = end != -9223372036854775807L
        timeline.o = end == -9223372036854775807L
        timeline.p = false
        timeline.t()
        client.r = true
    }

    /**
     * Passes client.q == 2 to o8.l_2.Z before setting q to 1 and clearing t. A pending seek in
     * client.u, unless it is the sentinel -9223372036854775807, is converted with y0.i0_2.h0 and
     * handed to client.l.
     */
    fun resumePlayback() {
        val client = secondary as o1.n_2
        o8.l_2.Z(client.q == 2)
        client.q = 1
        client.t = false
        val pendingSeek = client.u
        if (pendingSeek != -9223372036854775807L) {
            client.l(y0.i0_2.h0(pendingSeek))
        }
    }

    /**
     * Builds a consistent view of the favorites and their programmes between from and to, or
     * returns null as soon as something no longer lines up. That covers no current selection or
     * source, a favorite with no channel, a channel from another selection or one failing
     * isSameStream, or a selection change seen before or after the programme load. checkActive is
     * invoked at the start, for each favorite, inside the EPG calls and again after them.
     */
    @Suppress("UNCHECKED_CAST")
    fun buildChannelSnapshot(
        favorites: List<FavoriteChannel>,
        from: Long,
        to: Long,
        checkActive: CancellationCheck
    ): ChannelSnapshot? {
        checkActive.invoke()
        val selection = (primary as GrnApplication).sources().currentSelection() ?: return null
        val source = selection.second as SourceConfig? ?: return null
        val scope = SourceKeys.scopeOf(source)
        val matches = LinkedHashMap<FavoriteChannel, Pair<*, *>>()
        for (favorite in favorites) {
            checkActive.invoke()
            val match = (primary as GrnApplication).sources().channelFor(favorite.id)
            if (match == null || match.first != selection.first || !isSameStream(favorite, match.second as Channel)) {
                return null
            }
            matches[favorite] = match
        }
        val snapshot = ChannelSnapshot(selection, matches, emptyMap<Any?, Any?>())
        if (!isSameSelection(snapshot)) {
            return null
        }
        // Only channels whose scope equals the current source's scope get an EpgKey. Example:
        // favorite A in scope and favorite B in another scope give epgKeys containing only A.id.
        // The result then maps A.id to its programmes and B.id to an empty list.
        val epgKeys = matches.entries.mapNotNull { (favorite, match) ->
            val channel = match.second as Channel
            if (channel.scope != scope) null else Pair(favorite.id, EpgKey(channel.tvgId, channel.id))
        }.toMap()
        val programmes: Map<Any?, Any?> = if (epgKeys.isEmpty()) {
            emptyMap()
        } else {
            val repository = (primary as GrnApplication).epg()
            val channels = epgKeys.values
            // The lookup runs under EpgRepository.LOCK. The scope's previous state is captured and
            // a restorer is registered with it. The restorer is invoked in finally, so it runs
            // even when resolving or loading throws.
            synchronized(EpgRepository.LOCK) {
                val previous = repository.stateFor(scope)
                val restore = EpgStateRestorer(checkActive, repository, scope, previous, 1)
                repository.register(scope, restore)
                try {
                    val resolved = repository.store.resolveChannels(channels, scope, checkActive) as Map<Any?, Any?>
                    val loaded = repository.store.loadProgrammes(resolved.values, from, to, scope, checkActive) as Map<Any?, Any?>
                    // resolved maps each EpgKey to a string key into loaded; a key with no loaded
                    // programmes gets an empty list.
                    resolved.mapValues { (_, key) -> loaded[key as String] ?: emptyList<Any>() }
                } finally {
                    restore.invoke()
                }
            }
        }
        // Second selection check: a source switch during the EPG load discards the result instead
        // of pairing old programmes with a new selection.
        checkActive.invoke()
        if (!isSameSelection(snapshot)) {
            return null
        }
        val programmesByFavorite = matches.keys.associate { favorite ->
            val key = epgKeys[favorite.id]
            val list = (if (key != null) programmes[key] as List<*>? else null) ?: emptyList<Any>()
            favorite.id to list
        }
        return ChannelSnapshot(selection, matches, programmesByFavorite)
    }

    /**
     * Maps the four known ApiException codes to their messages. Any other code, and any exception
     * that is not an ApiException, shows the generic failure text. The answer to the OK/cancel
     * dialog is ignored, so this only suspends until the dialog closes, or returns at once when
     * the activity is not resumed.
     */
    suspend fun handleShareError(error: Exception) {
        val code = (error as? ApiException)?.code
        val messageId = when (code) {
            "vpn_share_full" -> R.string.vpn_share_full
            "vpn_share_already_member" -> R.string.vpn_share_already_member
            "vpn_share_not_found" -> R.string.vpn_share_not_found
            "vpn_share_owner_inactive" -> R.string.vpn_share_owner_inactive
            else -> R.string.vpn_share_failed
        }
        val message = (primary as BaseActivity).getString(messageId)
        showConfirmDialog(message, android.R.string.ok, R.string.cancel, null)
    }

    /**
     * Returns null for any failure other than cancellation, so callers treat an unreachable server
     * the same as having no state. Cancellation is rethrown so the caller's coroutine still stops.
     */
    suspend fun fetchCurrentShare(): ShareState? {
        return try {
            withContext(Dispatchers.IO) { (secondary as VpnShareApi).fetchState() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyListeners(clearAll: Boolean, status: Status) {
        val pendingResults = synchronized(primary as Map<Any?, Any?>) {
            HashMap(primary as Map<Any?, Any?>)
        }
        val pendingTasks = synchronized(secondary as Map<Any?, Any?>) {
            HashMap(secondary as Map<Any?, Any?>)
        }
        for ((key, value) in pendingResults) {
            if (clearAll || value as Boolean) {
                key!!.javaClass
                throw ClassCastException()
            }
        }
        for ((key, value) in pendingTasks) {
            if (!clearAll && !(value as Boolean)) {
                continue
            }
            (key as t4.e_2).a(d4.d_2(status))
        }
    }

    /**
     * Searches up to 20000 bytes from the input's position for the timestamp nearest
     * targetTimestamp. It scans for the value 442, reads a value after it with g3.x.c, converts
     * that through primary, then skips the following header and packets. A first time already past
     * the target gives type -1. A later one past it gives type 0 at the previous offset, and one
     * within 100000 below it gives type 0 here. Otherwise the result is type -2 with the last
     * time, or z1.g_2.d if none was read.
     */
    override fun a(input: z1.o_2, targetTimestamp: Long): z1.g_2 {
        val inputPosition = input.position
        // The count is bounded by what remains in the input, so near its end fewer bytes are read;
        // the buffer is resized to exactly this count before being filled.
        val bytesToSearch = Math.min(20000L, input.length - inputPosition).toInt()
        val packetBuffer = secondary as y0.t_2
        packetBuffer.J(bytesToSearch)
        input.E(packetBuffer.a, 0, bytesToSearch)
        var lastPackEnd = -1
        var lastScrOffset = -1
        var lastScrTimeUs = -9223372036854775807L
        while (packetBuffer.a() >= 4) {
            // Without a match the window slides by one byte; the scan ends once fewer than 4 bytes
            // remain.
            if (e2.b_2.a(packetBuffer.b, packetBuffer.a) != 442) {
                packetBuffer.N(1)
                continue
            }
            packetBuffer.N(4)
            val scrValue = g3.x.c(packetBuffer)
            if (scrValue != -9223372036854775807L) {
                val scrTimeUs = (primary as y0.g0_2).b(scrValue)
                if (scrTimeUs > targetTimestamp) {
                    if (lastScrTimeUs == -9223372036854775807L) {
                        return z1.g_2(-1, scrTimeUs, inputPosition)
                    }
                    return z1.g_2(0, -9223372036854775807L, inputPosition + lastScrOffset)
                }
                // Example: target 1000000 with times 800000 then 950000. The first time is neither
                // past the target nor within 100000 of it, so its offset is remembered. For the
                // second, 950000 + 100000 exceeds the target, so the current position is returned.
                if (scrTimeUs + 100000L > targetTimestamp) {
                    return z1.g_2(0, -9223372036854775807L, inputPosition + packetBuffer.b)
                }
                lastScrOffset = packetBuffer.b
                lastScrTimeUs = scrTimeUs
            }
            // Skip the rest of this pack header
            val limit = packetBuffer.c
            // Whenever a length would run past the buffered bytes, the position jumps to the
            // limit, which ends the outer scan instead of reading a partial header.
            if (packetBuffer.a() < 10) {
                packetBuffer.M(limit)
            } else {
                packetBuffer.N(9)
                // Only the low 3 bits of this byte count, so at most 7 stuffing bytes are skipped.
                val stuffingLength = packetBuffer.z() and 7
                if (packetBuffer.a() < stuffingLength) {
                    packetBuffer.M(limit)
                } else {
                    packetBuffer.N(stuffingLength)
                    if (packetBuffer.a() >= 4) {
                        var headerComplete = true
                        // A following 443 value is skipped as a unit using its 2-byte length. If
                        // too few bytes remain, the position goes to the limit and the packet loop
                        // below is not entered.
                        if (e2.b_2.a(packetBuffer.b, packetBuffer.a) == 443) {
                            packetBuffer.N(4)
                            val systemHeaderLength = packetBuffer.G()
                            if (packetBuffer.a() < systemHeaderLength) {
                                packetBuffer.M(limit)
                                headerComplete = false
                            } else {
                                packetBuffer.N(systemHeaderLength)
                            }
                        }
                        while (headerComplete && packetBuffer.a() >= 4) {
                            val startCode = e2.b_2.a(packetBuffer.b, packetBuffer.a)
                            // The loop stops at the next 442 or 441, or at any value that is not 1
                            // once shifted right by 8. Every other packet is skipped by its 2-byte
                            // length, clipped to the limit.
                            if (startCode == 442 || startCode == 441 || startCode ushr 8 != 1) {
                                break
                            }
                            packetBuffer.N(4)
                            if (packetBuffer.a() < 2) {
                                packetBuffer.M(limit)
                                break
                            }
                            val packetLength = packetBuffer.G()
                            packetBuffer.M(Math.min(packetBuffer.c, packetBuffer.b + packetLength))
                        }
                    } else {
                        packetBuffer.M(limit)
                    }
                }
            }
            // End of the pack just processed; the -2 result uses the last of these offsets when no
            // time passed the target.
            lastPackEnd = packetBuffer.b
        }
        if (lastScrTimeUs != -9223372036854775807L) {
            return z1.g_2(-2, lastScrTimeUs, inputPosition + lastPackEnd)
        }
        return z1.g_2.d
    }

    /**
     * Resets the search buffer with y0.i0_2.b and that array's size, replacing the bytes loaded by
     * the last a() call.
     */
    override fun b() {
        val packetBuffer = secondary as y0.t_2
        val empty = y0.i0_2.b
        packetBuffer.K(empty.size, empty)
    }

    /**
     * Both d and g wrap what the j1.t_2 in primary returns into an n4.e_2 tagged 14, together with
     * the list in secondary, so this layout needs exactly that pair of slots.
     */
    override fun d(playlist: j1.p_2, multivariant: j1.m_2): u1.p_2 {
        return n4.e_2(14, (primary as j1.t_2).d(playlist, multivariant), secondary as List<*>)
    }

    /**
     * Kind 1 expects the layout of the (Context, kind) constructor: a Context in primary and an
     * a1.m_2 in secondary. Every other kind casts primary to a1.m_2 and secondary to
     * SettingsSerializer, a layout that only the primary constructor can supply among the
     * constructors here.
     */
    override fun e(): a1.h {
        return when (kind) {
            1 -> a1.l_2(primary as Context, (secondary as a1.m_2).e())
            else -> a1.z_2((primary as a1.m_2).e(), secondary as SettingsSerializer)
        }
    }

    override fun g(): u1.p_2 {
        return n4.e_2(14, (primary as j1.t_2).g(), secondary as List<*>)
    }

    /**
     * Parses a WebVTT buffer from data between offset and offset + length into cues. The cues,
     * wrapped in a PairHolder, go with options to output through u6.f_2.n. The header is checked
     * by f3.j_2.d, whose v0.i0_2 failure is rethrown as IllegalArgumentException, and lines up to
     * the first blank one are skipped. Each block's first line is then peeked to treat it as a
     * note, style block or cue, until the input ends. Styles defined before the first cue are
     * passed to every cue parse.
     */
    override fun h(data: ByteArray, offset: Int, length: Int, options: w2.k_2, output: y0.h) {
        val webvttData = primary as y0.t_2
        webvttData.K(offset + length, data)
        webvttData.M(offset)
        val definedStyles = ArrayList<f3.c_2>()
        try {
            f3.j_2.d(webvttData)
        } catch (e: v0.i0_2) {
            throw IllegalArgumentException(e)
        }
        while (!TextUtils.isEmpty(webvttData.n(StandardCharsets.UTF_8))) {
        }
        val cues = ArrayList<f3.d_2>()
        while (true) {
            val blockStart = webvttData.b
            val line = webvttData.n(StandardCharsets.UTF_8)
            // 0: end of input, 1: comment, 2: style block, 3: cue
            val blockType = when {
                line == null -> 0
                "STYLE" == line -> 2
                line.startsWith("NOTE") -> 1
                else -> 3
            }
            // Rewinding lets each branch read its block from the first line again; the cue branch
            // needs this because that line may itself be the timing line.
            webvttData.M(blockStart)
            when (blockType) {
                0 -> {
                    u6.f_2.n(PairHolder(cues), options, output)
                    return
                }

                1 -> {
                    // A NOTE block is dropped by reading up to the next blank line.
                    while (!TextUtils.isEmpty(webvttData.n(StandardCharsets.UTF_8))) {
                    }
                }

                2 -> {
                    // Style blocks are only accepted before any cue; a later one rejects the whole
                    // input with IllegalArgumentException.
                    if (cues.isNotEmpty()) {
                        throw IllegalArgumentException("A style block was found after the first cue.")
                    }
                    webvttData.n(StandardCharsets.UTF_8)
                    val cssParser = secondary as f3.b_2
                    val styleInput = cssParser.a
                    val tokenBuilder = cssParser.b
                    tokenBuilder.setLength(0)
                    val styleStart = webvttData.b
                    while (!TextUtils.isEmpty(webvttData.n(StandardCharsets.UTF_8))) {
                    }
                    // The CSS input shares the same bytes but is limited to the end of this block
                    // and starts on the line after STYLE, so parsing cannot run into the next
                    // block.
                    styleInput.K(webvttData.b, webvttData.a)
                    styleInput.M(styleStart)
                    val styles = ArrayList<f3.c_2>()
                    while (true) {
                        f3.b_2.c(styleInput)
                        var selector: String? = null
                        // Selector forms: "::cue" followed directly by "{" gives an empty
                        // selector. "::cue(" takes the trimmed text up to the next ')' and then
                        // requires ")" as the next token. Any other start, including a line
                        // without "::cue", leaves selector null and ends the loop, dropping the
                        // rest of the block.
                        if (styleInput.a() >= 5 && "::cue" == styleInput.x(5, StandardCharsets.UTF_8)) {
                            val selectorStart = styleInput.b
                            val token = f3.b_2.b(styleInput, tokenBuilder)
                            if (token != null) {
                                if ("{" == token) {
                                    styleInput.M(selectorStart)
                                    selector = ""
                                } else {
                                    if ("(" == token) {
                                        var position = styleInput.b
                                        val limit = styleInput.c
                                        var found = false
                                        while (position < limit && !found) {
                                            found = styleInput.a[position].toInt().toChar() == ')'
                                            position++
                                        }
                                        // When ')' is found, position ends one past it, so
                                        // stepping back one excludes it; when none exists, the
                                        // text runs to one byte before the limit.
                                        position--
                                        selector = styleInput.x(position - styleInput.b, StandardCharsets.UTF_8).trim { it <= ' ' }
                                    }
                                    if (")" != f3.b_2.b(styleInput, tokenBuilder)) {
                                        selector = null
                                    }
                                }
                            }
                        }
                        // A rule is parsed only when its selector is followed by "{"; otherwise
                        // parsing of this style block stops here.
                        if (selector == null || "{" != f3.b_2.b(styleInput, tokenBuilder)) {
                            break
                        }
                        val style = f3.c_2()
                        style.a = ""
                        style.b = ""
                        style.c = Collections.emptySet<String>()
                        style.d = ""
                        style.e = null
                        style.g = false
                        style.i = false
                        style.j = -1
                        style.k = -1
                        style.l = -1
                        style.m = -1
                        style.n = -1
                        style.p = -1
                        style.q = false
                        // Example: "b#title.red.big" gives tag b, id title and classes red and
                        // big. Any text from '[' onward is cut off first and matched against
                        // f3.b_2.c, and its group 1 becomes d.
                        var target: String = selector
                        if (target.isNotEmpty()) {
                            val voiceStart = target.indexOf('[')
                            if (voiceStart != -1) {
                                val matcher = f3.b_2.c.matcher(target.substring(voiceStart))
                                if (matcher.matches()) {
                                    style.d = matcher.group(1)!!
                                }
                                target = target.substring(0, voiceStart)
                            }
                            val classes = target.split(".")
                            val tagAndId = classes[0]
                            val idStart = tagAndId.indexOf('#')
                            if (idStart != -1) {
                                style.b = tagAndId.substring(0, idStart)
                                style.a = tagAndId.substring(idStart + 1)
                            } else {
                                style.b = tagAndId
                            }
                            if (classes.size > 1) {
                                style.c = HashSet(classes.subList(1, classes.size))
                            }
                        }
                        var token: String? = null
                        var blockEnd = false
                        // Reads declarations until "}" or the end of input. A property with no ':'
                        // or no value is skipped. After a value only ";" or "}" are accepted: ";"
                        // is consumed, while "}" is pushed back so this loop sees it and ends the
                        // rule.
                        while (!blockEnd) {
                            val position = styleInput.b
                            token = f3.b_2.b(styleInput, tokenBuilder)
                            blockEnd = token == null || "}" == token
                            if (blockEnd) {
                                continue
                            }
                            styleInput.M(position)
                            f3.b_2.c(styleInput)
                            val property = f3.b_2.a(styleInput, tokenBuilder)
                            if (property.isEmpty() || ":" != f3.b_2.b(styleInput, tokenBuilder)) {
                                continue
                            }
                            f3.b_2.c(styleInput)
                            val valueBuilder = StringBuilder()
                            var value: String? = null
                            // Value tokens are joined as returned until ";" or "}", and the
                            // position is rewound so the terminator is read again below. Reaching
                            // the end of input leaves value null, and the declaration is dropped.
                            while (true) {
                                val valuePosition = styleInput.b
                                val part = f3.b_2.b(styleInput, tokenBuilder) ?: break
                                if ("}" == part || ";" == part) {
                                    styleInput.M(valuePosition)
                                    value = valueBuilder.toString()
                                    break
                                }
                                valueBuilder.append(part)
                            }
                            if (value == null || value.isEmpty()) {
                                continue
                            }
                            val endPosition = styleInput.b
                            val end = f3.b_2.b(styleInput, tokenBuilder)
                            if (";" != end) {
                                if ("}" != end) {
                                    continue
                                }
                                styleInput.M(endPosition)
                            }
                            // Unlisted properties, and unlisted values of listed ones, leave the
                            // style's defaults as set above.
                            when (property) {
                                "color" -> {
                                    style.f = y0.f_2.a(value, true)
                                    style.g = true
                                }

                                "background-color" -> {
                                    style.h = y0.f_2.a(value, true)
                                    style.i = true
                                }

                                "ruby-position" -> {
                                    if ("over" == value) {
                                        style.p = 1
                                    } else if ("under" == value) {
                                        style.p = 2
                                    }
                                }

                                "text-combine-upright" -> {
                                    style.q = "all" == value || value.startsWith("digits")
                                }

                                "text-decoration" -> {
                                    if ("underline" == value) {
                                        style.k = 1
                                    }
                                }

                                "font-family" -> style.e = g.a_2.a0(value)

                                "font-weight" -> {
                                    if ("bold" == value) {
                                        style.l = 1
                                    }
                                }

                                "font-style" -> {
                                    if ("italic" == value) {
                                        style.m = 1
                                    }
                                }

                                "font-size" -> {
                                    // group(2) selects the unit (% gives 3, em 2, px 1) and
                                    // group(1) becomes the size; for example, groups "1.5" and
                                    // "em" set n to 2 and o to 1.5.
                                    val sizeMatcher = f3.b_2.d.matcher(g.a_2.a0(value))
                                    if (!sizeMatcher.matches()) {
                                        y0.a_2.u("WebvttCssParser", "Invalid font-size: '$value'.")
                                    } else {
                                        when (sizeMatcher.group(2)!!) {
                                            "%" -> style.n = 3
                                            "em" -> style.n = 2
                                            "px" -> style.n = 1
                                            else -> throw IllegalStateException()
                                        }
                                        style.o = sizeMatcher.group(1)!!.toFloat()
                                    }
                                }
                            }
                        }
                        // Only a rule closed by "}" is kept; one cut off by the end of input is
                        // dropped.
                        if ("}" == token) {
                            styles.add(style)
                        }
                    }
                    definedStyles.addAll(styles)
                }

                3 -> {
                    // A cue's first line is either its timing line or an identifier followed by
                    // the timing line; the identifier is trimmed and passed to f3.i_2.d. If
                    // neither line matches f3.i_2.a, the lines read are discarded and the next
                    // block is examined.
                    val cuePattern = f3.i_2.a
                    val firstLine = webvttData.n(StandardCharsets.UTF_8)
                    var cue: f3.d_2? = null
                    if (firstLine != null) {
                        val matcher = cuePattern.matcher(firstLine)
                        if (matcher.matches()) {
                            cue = f3.i_2.d(null, matcher, webvttData, definedStyles)
                        } else {
                            val secondLine = webvttData.n(StandardCharsets.UTF_8)
                            if (secondLine != null) {
                                val timingMatcher = cuePattern.matcher(secondLine)
                                if (timingMatcher.matches()) {
                                    cue = f3.i_2.d(firstLine.trim { it <= ' ' }, timingMatcher, webvttData, definedStyles)
                                }
                            }
                        }
                    }
                    if (cue != null) {
                        cues.add(cue)
                    }
                }
            }
        }
    }

    /**
     * Accepts only a live favorite and a live candidate with the same stream id and identical
     * names, where each name also passes the matcher against its own originalName. A non-live
     * favorite always yields false, whatever the candidate.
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
     * Reads the encrypted "alternatives" entry, decrypts it to a JSON array of object strings and
     * turns each into a validated SourceConfig. With no stored entry the result is an empty list.
     * Any failure in decryption, parsing, a missing kind or address, or validation discards the
     * whole list rather than returning the entries read so far. username and password fall back to
     * optString's default when absent.
     */
    fun loadAlternatives(): List<SourceConfig> {
        return runCatching {
            val cipher = secondary as PreferenceCipher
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
     * Unlike pollInvitation, always asks about the first invitation and keeps no record of ids
     * already shown. It also leaves the activity check to showConfirmDialog, which answers -1 when
     * not resumed. Accept (0) and reject (2) send the answer and return the server's updated
     * state. Later, dismissal or a failed response return the fetched state, and a failed fetch
     * returns null. No toast follows acceptance.
     */
    suspend fun fetchPendingInvitation(): ShareState? {
        val activity = primary as BaseActivity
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
     * Shows a dialog titled vpn_share_title and suspends until it closes, returning the clicked
     * button's code, or -1 when it is dismissed another way. When the activity is finishing,
     * destroyed or below RESUMED, it returns -1 at once without showing anything. Cancelling the
     * coroutine dismisses the dialog, and the dismiss listener's resume is then ignored by
     * resumeIfActive.
     */
    suspend fun showConfirmDialog(message: String, positive: Int, negative: Int, neutral: Int?): Int {
        val activity = primary as BaseActivity
        if (!activity.isFinishing && !activity.isDestroyed &&
            activity.lifecycle.currentState >= Lifecycle.State.RESUMED
        ) {
            return suspendCancellableCoroutine { continuation ->
                // Positive answers 0, negative 1, neutral 2
                val builder = Dialogs.builder(activity).setTitle(R.string.vpn_share_title).setMessage(message)
                    .setPositiveButton(positive) { _, _ -> resumeIfActive(continuation, 0) }
                    .setNegativeButton(negative) { _, _ -> resumeIfActive(continuation, 1) }
                if (neutral != null) {
                    builder.setNeutralButton(neutral) { _, _ -> resumeIfActive(continuation, 2) }
                }
                val dialog = builder.create()
                dialog.setOnDismissListener { resumeIfActive(continuation, -1) }
                continuation.invokeOnCancellation { dialog.dismiss() }
                Dialogs.show(dialog, true)
                // Focus starts on the negative button, so pressing the confirm key without moving
                // picks it rather than the positive action.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.requestFocus()
            }
        }
        return -1
    }

    /**
     * Drops both slots. Afterwards, every method that casts primary or secondary to a non-null
     * type fails, while dispatch, which casts to a nullable Handler, simply posts nothing.
     */
    fun clearReferences() {
        primary = null
        secondary = null
    }

    /**
     * Names the first member of the current share when the fetch succeeds and lists one; otherwise
     * it uses the generic busy text. Returns true only for the use-here button.
     */
    suspend fun confirmUseHere(): Boolean {
        val activity = primary as BaseActivity
        val state = fetchCurrentShare()
        val memberName = state?.memberNames?.firstOrNull() as String?
        val message = if (memberName == null) {
            activity.getString(R.string.vpn_share_busy_prompt)
        } else {
            activity.getString(R.string.vpn_share_busy_named, memberName)
        }
        return showConfirmDialog(message, R.string.vpn_share_use_here, R.string.cancel, null) == 0
    }

    /**
     * Reads the flag at index from primary's a; this fits the kind 6 layout, whose constructor
     * stores the v0.p_2 there.
     */
    fun hasKeyCache(index: Int): Boolean {
        return (primary as v0.p_2).a.get(index)
    }

    /**
     * Posts o1.p_2(output, 0) to output.d, so it runs on that handler's thread rather than the
     * caller's.
     */
    override fun r() {
        val output = secondary as o1.s_2
        output.d.post(o1.p_2(output, 0))
    }

    /**
     * Posts b.j_2(10, this, message) to the handler in primary; with no handler, the message is
     * not delivered.
     */
    fun dispatch(message: c1.c_2) {
        synchronized(message) {}
        val handler = primary as Handler?
        handler?.post(b.j_2(10, this, message))
    }

    /**
     * When client.j.b(client.i, 212800000) returns 0, issues a call for z3.c_2.a through client.b;
     * otherwise it starts from a task already failed with Status code 17. Either way, the task is
     * chained to androidx.lifecycle.g0_2(this) through a t4.g_2 listener on t4.f_2.a. The caller
     * receives the separate result task given to that listener, not the original task.
     */
    fun startAvailabilityTask(): t4.i_2 {
        val client = primary as n4.g_2
        val task: t4.i_2
        if (client.j.b(client.i, 212800000) == 0) {
            val call = e4.i_2()
            call.a = arrayOf(z3.c_2.a)
            call.d = m0.q_2(client)
            call.b = false
            call.c = 27601
            task = client.b(0, call.a())
        } else {
            val failure = d4.d_2(Status(17, null, null, null))
            task = t4.i_2()
            task.d(failure)
        }
        val continuation = androidx.lifecycle.g0_2(this)
        val executor = t4.f_2.a
        val result = t4.i_2()
        val listener = t4.g_2(executor, continuation, result)
        task.b.c(listener)
        task.g()
        return result
    }

    override fun v(seekMap: z1.x) {}

    /**
     * Returns a copy taken under the list's own lock, so later changes to the list do not show
     * through. An empty list short-circuits to the shared immutable Collections.EMPTY_LIST without
     * locking, and adding to that result throws.
     */
    fun copyItems(): List<*> {
        val items = primary as ArrayList<*>
        if (items.isEmpty()) {
            return Collections.EMPTY_LIST
        }
        synchronized(items) {
            return ArrayList(items)
        }
    }

    /**
     * Returns the stored installation id, creating a random UUID on first use and writing it with
     * commit(), so it is saved before returning. The class-wide lock makes helpers on different
     * threads agree on one id instead of each writing its own.
     */
    fun installationId(): String {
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

    /**
     * Returns the same track output from primary for every id and type, so all tracks of this
     * layout write to one output.
     */
    override fun z(id: Int, type: Int): z1.e0_2 {
        return primary as q1.b1_2
    }
}
