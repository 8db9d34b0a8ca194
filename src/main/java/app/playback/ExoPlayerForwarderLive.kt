/*
 * The parts of ExoPlayerForwarder.kt that the app uses. R8 merged them with copies of library and ad-SDK internals
 * that no project code reaches; ExoPlayerForwarder.kt stays beside this file as it came, out of the build.
 * Left there too: the ForwardingPlayer overrides (core.PlayerBridge is the player PlayerActivity hands
 * its view), the emoji metadata index, okhttp's finishCall and variant 4, which nothing constructs.
 * The pairing transfer runs on app.sync's ApiEndpoint, Credentials and PairingCrypto, files are
 * received through DeviceStore and ChunkFileWriter, and the backup reads emit app.backup.snapshot's
 * records.
 */
package app.playback

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.backup.snapshot.BlobRecord
import app.backup.snapshot.FavoriteRecord
import app.backup.snapshot.PlaybackPosition
import app.backup.snapshot.PlaybackRecord
import app.backup.snapshot.RefRecord
import app.backup.snapshot.TimeRecord
import com.valvitix.direct.R
import ads.ConsentSaveAction
import ads.AdsPrivacyStore
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.home.SourceConfig
import org.json.JSONObject
import app.sync.ApiEndpoint
import app.sync.Credentials
import app.sync.Envelope
import app.sync.PairingCrypto
import pairing.PairingRequest
import app.iptv.TimeoutTimer
import sources.SourceParser
import app.iptv.NetworkSource
import app.background.ChunkFileWriter
import app.background.DeviceStore
import app.listeners.TaskDispatcher
import app.ui.ElapsedRealtimeSupplier
import app.ui.HomeSetupAction
import app.ui.DialogViews

@Suppress("UNCHECKED_CAST")
class ExoPlayerForwarder {
    var target: Any? = null
    @JvmField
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
    internal constructor(context: Context, client: ApiEndpoint, session: Credentials, cipher: PairingCrypto) {
        target = context
        registry = client
        holder = session
        helper = cipher
    }

    /**
     * Variant 13 is the sleep timer session: a timer, the main-thread handler, the callbacks to run
     * when it expires and the check that TaskDispatcher kind 22 runs.
     */
    constructor(variant: Int) {
        when (variant) {
            13 -> {
                target = TimeoutTimer(ElapsedRealtimeSupplier.elapsedRealtimeClock)
                registry = Handler(Looper.getMainLooper())
                holder = LinkedHashMap<Any?, Any?>()
                helper = TaskDispatcher(22, this)
            }
        }
    }

    constructor()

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
                    emit(RefRecord(source, ref))
                }
                // Column 2 is null when no progress row joined. completed is stored as an int,
                // where nonzero means true.
                if (!cursor.isNull(2)) {
                    emit(
                        PlaybackRecord(
                            source,
                            ref,
                            cursor.getLong(2),
                            cursor.getLong(3),
                            cursor.getLong(5),
                            cursor.getInt(4) != 0,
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
                val progress: PlaybackPosition?
                if (cursor.isNull(2)) {
                    progress = null
                } else {
                    val position = cursor.getLong(2)
                    val duration = cursor.getLong(3)
                    val completed = cursor.getInt(4) != 0
                    val updated = cursor.getLong(5)
                    progress = PlaybackPosition(position, duration, updated, completed)
                }
                // Identities that any snapshot of this operation refers to produce nothing. The
                // rest are emitted with source 0 and a fixed library label, in identity order.
                // UNION already merges identities found in both tables.
                if (cursor.isNull(6)) {
                    val library = "legacy-library:" + "historical"
                    emit(FavoriteRecord(0L, library, cursor.getString(0), favorite, progress))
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
        val location = config.address
        val stream: InputStream
        if (kind == "local") {
            stream = DeviceStore(context, 1).openProtectedFile(location)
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
                            emit(BlobRecord(sourceId, chunkCount, chunk))
                        } finally {
                            chunk.fill(0)
                        }
                        // Chunk indexes start at 0 and grow after each emit, and addExact throws
                        // ArithmeticException on overflow. Reading 150000 bytes with full reads
                        // gives chunks of 65536, 65536 and 18928 bytes, then TimeRecord(sourceId,
                        // 3, 150000).
                        chunkCount = Math.addExact(chunkCount, 1L)
                        totalBytes = Math.addExact(totalBytes, read.toLong())
                    }
                }
                emit(TimeRecord(sourceId, chunkCount, totalBytes))
            } finally {
                // The buffer is zeroed on every exit, including failures and cancellation.
                buffer.fill(0)
            }
        }
    }

    fun getAppComponent(): AdsPrivacyStore {
        val activity = target as HomeActivity
        return (activity.application as GrnApplication).adsPrivacyStore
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
        val store = DeviceStore(target as Context, 1)
        var output: ChunkFileWriter? = null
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
                    (registry as ApiEndpoint).request("read", holder as Credentials, null)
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
                    (helper as PairingCrypto).decrypt(
                        (holder as Credentials).id,
                        index,
                        chunkTotal,
                        type,
                        Envelope(chunkKey, iv, ciphertext),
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
                        require(setOf("m3u", "xtream").contains(config.kind))
                        // Only m3u addresses go through SourceParser, and a parsed result may
                        // replace the kind, address and credentials. A null result keeps the
                        // address as a plain m3u source with empty credentials, after validate().
                        if (config.kind == "m3u") {
                            val address = config.address.trim()
                            var settings = SourceParser.parse(address)
                            if (settings == null) {
                                settings = NetworkSource("m3u", address, "", "")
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
                            config.kind,
                            URI(config.address).host,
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
                        output = withContext(Dispatchers.IO) { ChunkFileWriter(store, UUID.randomUUID().toString() + ".grn") }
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
                        (registry as ApiEndpoint).request("ack", holder as Credentials, JSONObject().put("index", index))
                        // completed is set before onComplete, but an exception from onComplete
                        // still sets failure, so the finally block deletes the saved file.
                        completed = true
                        onComplete(source!!)
                    }
                }
                // A non-final chunk is acknowledged only after it has been processed, and
                // expectedIndex moves on only after that acknowledgement returns.
                withContext(Dispatchers.IO) {
                    (registry as ApiEndpoint).request("ack", holder as Credentials, JSONObject().put("index", index))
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
                    savedName?.let { store.deleteFiles(it) }
                }
            }
        }
    }
}
