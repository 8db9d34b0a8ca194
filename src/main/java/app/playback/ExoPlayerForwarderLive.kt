/*
 * The parts of ExoPlayerForwarder.kt that the app uses. R8 merged them with copies of library and ad-SDK internals
 * that no project code reaches; ExoPlayerForwarder.kt stays beside this file as it came, out of the build.
 */
package app.playback

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.media3.exoplayer.ExoPlayer
import backup.FavoriteEntry
import backup.LegacyEntry
import backup.ProgressEntry
import backup.ProgressState
import backup.SourceChunk
import backup.SourceEnd
import com.valvitix.direct.R
import ads.ConsentSaveAction
import ads.AdsPrivacyStore
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.PlayerActivity
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.home.SourceConfig
import org.json.JSONObject
import pairing.PairingCipher
import pairing.PairingClient
import pairing.PairingRequest
import pairing.PairingSession
import app.iptv.TimeoutTimer
import sources.SourceParser
import sources.SourceSettings
import storage.IncomingFile
import storage.LocalSourceStore
import app.listeners.TaskDispatcher
import app.ui.ElapsedRealtimeSupplier
import app.ui.HomeSetupAction
import app.ui.DialogViews

@Suppress("UNCHECKED_CAST")
class ExoPlayerForwarder : v0.q0_2 {
    var target: Any? = null
    var registry: Any? = null
    var holder: Any? = null
    var helper: Any? = null

    /** Builds the advertising privacy notice shown on the home screen. */
    constructor(activity: HomeActivity, showTitle: Boolean, onChanged: () -> Unit) {
        target = activity
        registry = onChanged
        val layout = DialogViews.createContentLayout(activity)
        layout.tag = "advertising_privacy_notice"
        // The notice starts hidden; nothing here makes it visible.
        layout.visibility = View.GONE
        layout.setPadding(
            DialogViews.dpToPx(activity, 16),
            DialogViews.dpToPx(activity, 12),
            DialogViews.dpToPx(activity, 16),
            DialogViews.dpToPx(activity, 12),
        )
        holder = layout
        if (showTitle) {
            val title = DialogViews.createBodyText(activity, activity.getString(R.string.ads_notice_title), 17.0f, 4)
            DialogViews.makeHeading(title)
            DialogViews.addBottomSpaced(layout, title)
        }
        val summary = DialogViews.createTextView(
            activity,
            activity.getString(R.string.ads_notice_summary),
            14.0f,
            DialogViews.hintColor,
        )
        DialogViews.addBottomSpaced(layout, summary)
        // The demo line appears only when the application runs in demo mode.
        if ((activity.application as GrnApplication).demonstrationMode) {
            DialogViews.addBottomSpaced(
                layout,
                DialogViews.createTextView(
                    activity,
                    activity.getString(R.string.ads_notice_demo),
                    14.0f,
                    DialogViews.hintColor,
                ),
            )
        }
        DialogViews.addBottomSpaced(
            layout,
            DialogViews.createTextView(
                activity,
                activity.getString(R.string.ads_notice_audience),
                14.0f,
                DialogViews.hintColor,
            ),
        )
        val buttons = LinearLayout(activity)
        buttons.orientation = LinearLayout.HORIZONTAL
        // The row takes focus only when neither button wants it, so D-pad focus lands on a button.
        buttons.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Choice 0 rejects and 1 accepts, and both handlers get the summary view.
        val reject = DialogViews.createButton(activity, R.string.ads_notice_reject, ConsentSaveAction(this, summary, 0))
        reject.tag = "advertising_privacy_reject"
        val accept = DialogViews.createButton(activity, R.string.ads_notice_accept, ConsentSaveAction(this, summary, 1))
        accept.tag = "advertising_privacy_accept"
        helper = accept
        // Zero width with weight 1 on both buttons gives each half the row, and the 8 dp end
        // margin separates them.
        val rejectParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        rejectParams.marginEnd = DialogViews.dpToPx(activity, 8)
        buttons.addView(reject, rejectParams)
        buttons.addView(accept, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        layout.addView(
            buttons,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        val more = DialogViews.createButton(activity, R.string.ads_notice_more, HomeSetupAction(activity, this, 1))
        more.tag = "advertising_privacy_more"
        DialogViews.styleButton(more, true)
        layout.addView(
            more,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * These are the context, client, session and cipher that receive reads back.
     */
    constructor(context: Context, client: PairingClient, session: PairingSession, cipher: PairingCipher) {
        target = context
        registry = client
        holder = session
        helper = cipher
    }

    /**
     * Variant 4 prepares the three deques used by finishCall.
     */
    constructor(variant: Int) {
        when (variant) {
            4 -> {
                registry = ArrayDeque<Any?>()
                holder = ArrayDeque<Any?>()
                helper = ArrayDeque<Any?>()
            }
            13 -> {
                target = TimeoutTimer(ElapsedRealtimeSupplier.elapsedRealtimeClock)
                registry = Handler(Looper.getMainLooper())
                holder = LinkedHashMap<Any?, Any?>()
                helper = TaskDispatcher(22, this)
            }
        }
    }

    /** Indexes the emoji metadata list by codepoint. */
    constructor(typeface: Typeface, metadataList: n0.b_2) {
        helper = typeface
        target = metadataList
        holder = m0.t_2(1024)
        // A field offset of 0 means the list is absent, so the length is 0 and nothing is indexed.
        // Otherwise the int at the field is a relative offset to the vector, whose first int is
        // its element count.
        val listOffset = metadataList.a(6)
        val listLength: Int
        if (listOffset != 0) {
            val vectorPosition = listOffset + metadataList.c
            val vectorStart = (metadataList.f as ByteBuffer).getInt(vectorPosition) + vectorPosition
            listLength = (metadataList.f as ByteBuffer).getInt(vectorStart)
        } else {
            listLength = 0
        }
        registry = CharArray(listLength * 2)
        // count reads the same field as listLength, so i * 2 + 1 always stays inside the array.
        val countOffset = metadataList.a(6)
        val count: Int
        if (countOffset != 0) {
            val vectorPosition = countOffset + metadataList.c
            val vectorStart = (metadataList.f as ByteBuffer).getInt(vectorPosition) + vectorPosition
            count = (metadataList.f as ByteBuffer).getInt(vectorStart)
        } else {
            count = 0
        }
        for (i in 0 until count) {
            val metadata = m0.o_2(this, i)
            val item = metadata.b()
            // An entry without an id is stored as codepoint 0.
            val idOffset = item.a(4)
            Character.toChars(
                if (idOffset != 0) (item.f as ByteBuffer).getInt(idOffset + item.c) else 0,
                registry as CharArray,
                i * 2,
            )
            val lengthItem = metadata.b()
            val lengthOffset = lengthItem.a(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val vectorPosition = lengthOffset + lengthItem.c
                val vectorStart = (lengthItem.f as ByteBuffer).getInt(vectorPosition) + vectorPosition
                codepointsLength = (lengthItem.f as ByteBuffer).getInt(vectorStart)
            } else {
                codepointsLength = 0
            }
            // A single entry without codepoints aborts the whole constructor with
            // IllegalArgumentException.
            if (codepointsLength <= 0) {
                throw IllegalArgumentException("invalid metadata codepoint length")
            }
            val rootNode = holder as m0.t_2
            val endItem = metadata.b()
            val endOffset = endItem.a(16)
            val endLength: Int
            if (endOffset != 0) {
                val vectorPosition = endOffset + endItem.c
                val vectorStart = (endItem.f as ByteBuffer).getInt(vectorPosition) + vectorPosition
                endLength = (endItem.f as ByteBuffer).getInt(vectorStart)
            } else {
                endLength = 0
            }
            // The codepoint vector is read again here. After the check above, its last index,
            // endLength - 1, is at least 0.
            rootNode.a(metadata, 0, endLength - 1)
        }
    }

    constructor()

    /**
     * Commands from a forwarder whose player is no longer the activity's current one are silently
     * dropped.
     */
    override fun N() {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).N()
        }
    }

    override fun O() {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).O()
        }
    }

    override fun Q() {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).Q()
        }
    }

    /**
     * One forwarding wrapper is kept per listener, by identity. Adding the same listener again
     * reuses it, and e() can remove the exact object that was added.
     */
    override fun S(listener: v0.o0_2) {
        val listeners = registry as IdentityHashMap<v0.o0_2, v0.s_2>
        synchronized(listeners) {
            var forwarding = listeners[listener]
            if (forwarding == null) {
                forwarding = v0.s_2(this, listener)
            }
            (target as c1.i0_2).o.a(forwarding)
            listeners[listener] = forwarding
        }
    }

    /**
     * Yields one row per identity in the snapshot of this operation and source that has a favorite
     * or progress, ordered by its smallest ref. One row may emit both a FavoriteEntry and a
     * ProgressEntry under that ref.
     */
    fun readSnapshotRecords(
        operation: String,
        source: Long,
        emit: (Any) -> Unit,
        checkActive: () -> Unit,
    ) {
        (target as SQLiteDatabase).rawQuery(
            "SELECT MIN(r.ref),f.identity,p.position,p.duration,p.completed,p.updated FROM backup_snapshot_channels r LEFT JOIN favorites f ON f.identity=r.identity LEFT JOIN progress p ON p.identity=r.identity WHERE r.operation=? AND r.source=? AND (f.identity IS NOT NULL OR p.identity IS NOT NULL) GROUP BY r.identity ORDER BY MIN(r.ref)",
            arrayOf(operation, source.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A throw from checkActive stops the scan, and use closes the cursor.
                checkActive()
                val ref = cursor.getLong(0)
                if (!cursor.isNull(1)) {
                    emit(FavoriteEntry(source, ref))
                }
                // Column 2 is null when no progress row joined. completed is stored as an int,
                // where nonzero means true.
                if (!cursor.isNull(2)) {
                    emit(
                        ProgressEntry(
                            source,
                            ref,
                            cursor.getLong(2),
                            cursor.getLong(3),
                            cursor.getInt(4) != 0,
                            cursor.getLong(5),
                        ),
                    )
                }
            }
        }
    }

    /** Emits stored favorites and progress that no snapshot of [operation] refers to. */
    fun readLegacyRecords(operation: String, emit: (Any) -> Unit, checkActive: () -> Unit) {
        (target as SQLiteDatabase).rawQuery(
            "SELECT keys.identity,f.identity,p.position,p.duration,p.completed,p.updated,(SELECT MIN(ref) FROM backup_snapshot_channels r WHERE r.operation=? AND r.identity=keys.identity) FROM (SELECT identity FROM favorites UNION SELECT identity FROM progress) keys LEFT JOIN favorites f ON f.identity=keys.identity LEFT JOIN progress p ON p.identity=keys.identity ORDER BY keys.identity",
            arrayOf(operation),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                checkActive()
                val favorite = !cursor.isNull(1)
                val progress: ProgressState?
                if (cursor.isNull(2)) {
                    progress = null
                } else {
                    val position = cursor.getLong(2)
                    val duration = cursor.getLong(3)
                    val completed = cursor.getInt(4) != 0
                    val updated = cursor.getLong(5)
                    progress = ProgressState(position, duration, completed, updated)
                }
                // Identities that any snapshot of this operation refers to produce nothing. The
                // rest are emitted with source 0 and a fixed library label, in identity order.
                // UNION already merges identities found in both tables.
                if (cursor.isNull(6)) {
                    val library = "legacy-library:" + "historical"
                    emit(LegacyEntry(0L, library, cursor.getString(0), favorite, progress))
                }
            }
        }
    }

    /** Streams a local source in chunks, wiping each buffer after use. */
    @Throws(IOException::class)
    fun readLocalSource(
        config: SourceConfig,
        sourceId: Long,
        emit: (Any) -> Unit,
        checkActive: () -> Unit,
    ) {
        val context = helper as Context
        val kind = config.kind
        val location = config.location
        val stream: InputStream
        if (kind == "local") {
            stream = LocalSourceStore(context, 1).open(location)
        } else {
            val uri = Uri.parse(location)
            require(uri.scheme == "content")
            // A null stream from the resolver becomes IllegalStateException.
            stream = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Local source unavailable")
        }
        stream.use {
            val buffer = ByteArray(65536)
            var totalBytes = 0L
            var chunkCount = 0L
            try {
                while (true) {
                    // Checked before every read, so cancellation takes effect between chunks.
                    checkActive()
                    val read = stream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // Zero-byte reads are neither emitted nor counted.
                    if (read != 0) {
                        // The chunk is zeroed as soon as emit returns, so a receiver that keeps
                        // the bytes must copy them.
                        val chunk = buffer.copyOf(read)
                        try {
                            emit(SourceChunk(sourceId, chunk, chunkCount))
                        } finally {
                            chunk.fill(0)
                        }
                        // Chunk indexes start at 0 and grow after each emit, and addExact throws
                        // ArithmeticException on overflow. Reading 150000 bytes with full reads
                        // gives chunks of 65536, 65536 and 18928 bytes, then SourceEnd(sourceId,
                        // 3, 150000).
                        chunkCount = Math.addExact(chunkCount, 1L)
                        totalBytes = Math.addExact(totalBytes, read.toLong())
                    }
                }
                emit(SourceEnd(sourceId, chunkCount, totalBytes))
            } finally {
                // The buffer is zeroed on every exit, including failures and cancellation.
                buffer.fill(0)
            }
        }
    }

    fun finishCall(call: k8.h) {
        val running = helper as ArrayDeque<Any?>
        synchronized(this) {
            // Every finished call must be in the running deque, or AssertionError is thrown.
            if (!running.remove(call)) {
                throw AssertionError("Call wasn't in-flight!")
            }
        }
        val executableCalls = ArrayList<Any?>()
        synchronized(this) {
            val iterator = (registry as ArrayDeque<Any?>).iterator()
            if (iterator.hasNext()) {
                if (iterator.next() != null) {
                    throw ClassCastException()
                }
                if ((holder as ArrayDeque<Any?>).size < 64) {
                    throw NullPointerException()
                }
            }
            synchronized(this) {
                (holder as ArrayDeque<Any?>).size
                (helper as ArrayDeque<Any?>).size
            }
        }
        if (executableCalls.size > 0) {
            if (executableCalls[0] != null) {
                throw ClassCastException()
            }
            synchronized(this) {
                if (target == null) {
                    val name = h8.b_2.f + " Dispatcher"
                    target = ThreadPoolExecutor(
                        0,
                        Int.MAX_VALUE,
                        60L,
                        TimeUnit.SECONDS,
                        SynchronousQueue<Runnable>(),
                        h8.a_2(0, name, false),
                    )
                }
            }
            throw NullPointerException()
        }
    }

    fun getAppComponent(): AdsPrivacyStore {
        val activity = target as HomeActivity
        return (activity.application as GrnApplication).licenseManager
    }

    /**
     * The arguments reach Y in another order: position first, index last.
     */
    override fun c(mediaItemIndex: Int, positionMs: Long) {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).Y(positionMs, false, mediaItemIndex)
        }
    }

    /**
     * Receives an encrypted transfer chunk by chunk. Chunk 0 carries either a source
     * configuration or a file header; later chunks carry file data. Every chunk must use the
     * key, type and total announced by chunk 0.
     */
    suspend fun receive(
        confirm: suspend (PairingRequest) -> Boolean,
        onProgress: suspend (Long, Long) -> Unit,
        onComplete: suspend (SourceConfig) -> Unit,
    ) {
        val callerContext = coroutineContext
        val store = LocalSourceStore(target as Context, 1)
        var output: IncomingFile? = null
        var savedName: String? = null
        var completed = false
        var failure: Throwable? = null
        var expectedType = ""
        var expectedKey = ByteArray(0)
        var expectedIndex = 0L
        var total = 0L
        var size = 0L
        var received = 0L
        try {
            while (true) {
                callerContext.ensureActive()
                val message = withContext(Dispatchers.IO) {
                    (registry as PairingClient).poll(holder as PairingSession)
                }
                if (message.isNull("chunk")) {
                    // An empty poll waits 750 ms before asking again. The ensureActive call at the
                    // top of the loop ends polling once the caller is cancelled.
                    delay(750L)
                    continue
                }
                val chunk = message.getJSONObject("chunk")
                // expectedIndex starts at 0 and advances only after a chunk is acknowledged, so
                // chunks must arrive strictly in order, with no gap or repeat.
                val index = chunk.getLong("index")
                val chunkTotal = chunk.getLong("total")
                val type = chunk.getString("type")
                // 9007199254740991 is the largest integer a JSON number holds exactly.
                require(index == expectedIndex && chunkTotal > index && chunkTotal <= 9007199254740991L)
                require(setOf("file", "config").contains(type))
                val chunkKey = Base64.decode(chunk.getString("publicKey"), Base64.NO_WRAP)
                val iv = Base64.decode(chunk.getString("iv"), Base64.NO_WRAP)
                val ciphertext = Base64.decode(chunk.getString("ciphertext"), Base64.NO_WRAP)
                // Field sizes are checked before decrypting: the key must be 80 to 256 bytes, the
                // IV exactly 12 bytes and the ciphertext 16 to 262160 bytes.
                require(chunkKey.size in 80..256 && iv.size == 12 && ciphertext.size in 16..262160)
                // Only chunk 0 sets the type, key and total. The initial empty key and zero total
                // are never compared, because index 0 always takes this branch.
                if (index == 0L) {
                    expectedType = type
                    expectedKey = chunkKey
                    total = chunkTotal
                } else {
                    // MessageDigest.isEqual compares the keys in time that does not depend on
                    // where they differ. Any change of key, type or total during a transfer throws
                    // IllegalArgumentException.
                    require(
                        chunkTotal == total && type == expectedType &&
                            MessageDigest.isEqual(expectedKey, chunkKey),
                    )
                }
                val plaintext = withContext(Dispatchers.IO) {
                    (helper as PairingCipher).decrypt(
                        holder as PairingSession,
                        index,
                        chunkTotal,
                        type,
                        chunkKey,
                        iv,
                        ciphertext,
                    )
                }
                var source: SourceConfig? = null
                try {
                    if (index == 0L && type == "config") {
                        // A configuration travels as a single chunk; total 1 makes index 0 also
                        // the last.
                        require(total == 1L)
                        val json = JSONObject(String(plaintext, Charsets.UTF_8))
                        var config = SourceConfig(
                            json.getString("kind"),
                            json.getString("address"),
                            json.optString("username"),
                            json.optString("password"),
                        )
                        config.validate()
                        require(setOf("m3u", "xtream").contains(config.normalizedKind()))
                        // Only m3u addresses go through SourceParser, and a parsed result may
                        // replace the kind, address and credentials. A null result keeps the
                        // address as a plain m3u source with empty credentials, after validate().
                        if (config.normalizedKind() == "m3u") {
                            val address = config.normalizedLocation().trim()
                            var settings = SourceParser.parse(address)
                            if (settings == null) {
                                settings = SourceSettings("m3u", address, "", "")
                                settings.validate()
                            }
                            config = SourceConfig(
                                settings.kind,
                                settings.address,
                                settings.username,
                                settings.password,
                            )
                        }
                        // The prompt shows the kind and only the host of the location. URI()
                        // throws URISyntaxException on a malformed location, and host may be null.
                        val request = PairingRequest(
                            config.normalizedKind(),
                            URI(config.normalizedLocation()).host,
                        )
                        // A refusal ends the transfer with CancellationException, which the catch
                        // records as failure.
                        if (!confirm(request)) {
                            throw CancellationException("Pairing rejected")
                        }
                        source = config
                    } else if (index == 0L) {
                        // A file needs a header chunk plus at least one data chunk, so total must
                        // be above 1 and the declared size positive.
                        require(total > 1L)
                        val header = JSONObject(String(plaintext, Charsets.UTF_8))
                        val declaredSize = header.getLong("size")
                        require(declaredSize > 0L)
                        // The name is only shown in the prompt and is never used to create the
                        // file. Backslashes become slashes, only the last segment is kept, control
                        // characters are dropped and at most 80 chars remain. "C:\lists\tv.m3u" is
                        // shown as "tv.m3u".
                        val name = header.optString("name")
                            .replace('\\', '/')
                            .substringAfterLast('/')
                            .filter { !Character.isISOControl(it) }
                            .take(80)
                        size = declaredSize
                        if (!confirm(PairingRequest("file", name))) {
                            throw CancellationException("Pairing rejected")
                        }
                        output = withContext(Dispatchers.IO) { store.create() }
                    } else {
                        // Checked as received <= size - plaintext.size so the sum never overflows.
                        // With size 100 and 90 bytes received, a 20-byte chunk fails (90 > 80)
                        // before anything is written.
                        require(plaintext.isNotEmpty() && received <= size - plaintext.size)
                        withContext(Dispatchers.IO) { output!!.write(plaintext) }
                        received += plaintext.size
                        onProgress(received, size)
                        // The last index must bring received exactly to the declared size, so a
                        // short transfer fails here instead of being saved.
                        if (index == total - 1L) {
                            require(received == size)
                            savedName = withContext(Dispatchers.IO) { output!!.finish() }
                            source = SourceConfig("local", savedName!!)
                        }
                    }
                } finally {
                    // The decrypted bytes are zeroed even when parsing or writing throws.
                    plaintext.fill(0)
                }
                if (source != null) {
                    // This is the last cancellation check. Inside NonCancellable, the
                    // acknowledgement and onComplete run to the end even if the caller is
                    // cancelled meanwhile.
                    callerContext.ensureActive()
                    return withContext(NonCancellable) {
                        (registry as PairingClient).acknowledge(holder as PairingSession, index)
                        // completed is set before onComplete, but an exception from onComplete
                        // still sets failure, so the finally block deletes the saved file.
                        completed = true
                        onComplete(source!!)
                    }
                }
                // A non-final chunk is acknowledged only after it has been processed, and
                // expectedIndex moves on only after that acknowledgement returns.
                withContext(Dispatchers.IO) {
                    (registry as PairingClient).acknowledge(holder as PairingSession, index)
                }
                expectedIndex = index + 1L
            }
        } catch (error: Throwable) {
            failure = error
            throw error
        } finally {
            // This runs on every exit, including cancellation. output is always closed, and a
            // saved file is deleted unless the transfer completed without error. Before finish()
            // there is no saved name, so only close runs.
            withContext(NonCancellable + Dispatchers.IO) {
                output?.close()
                if (!completed || failure != null) {
                    savedName?.let { store.delete(it) }
                }
            }
        }
    }

    override fun e(listener: v0.o0_2) {
        val listeners = registry as IdentityHashMap<v0.o0_2, v0.s_2>
        synchronized(listeners) {
            // A listener that was never added through S is passed on unchanged.
            val forwarding = listeners.remove(listener)
            val player = target as c1.i0_2
            player.e(forwarding ?: listener)
        }
    }

    override fun n() {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).n()
        }
    }

    /**
     * play() restarts playback through the activity instead of forwarding, and only for the
     * current player.
     */
    override fun play() {
        val activity = helper as PlayerActivity
        if (activity.player == holder as ExoPlayer) {
            activity.restartPlayback(true)
        }
    }

    override fun prepare() {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (!activity.isCurrentPlayer(player)) {
            return
        }
        // With the recovery panel hidden and s() null, the retry state is cleared and the player
        // prepared in place. Otherwise playback is restarted.
        if (!activity.recoveryPanel.isShown) {
            val impl = player as c1.i0_2
            if (impl.s() == null) {
                activity.retryJob?.cancel()
                val reconnect = activity.reconnectState
                reconnect.attempts = 0
                reconnect.pending = null
                reconnect.publish()
                activity.lastFailure = null
                activity.lastFailureDetail = null
                activity.status.setText(R.string.connecting)
                impl.prepare()
                return
            }
        }
        activity.restartPlayback(true, false)
    }

    override fun q(positionMs: Long) {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).Z(5, positionMs)
        }
    }

    override fun r() {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).r()
        }
    }

}
