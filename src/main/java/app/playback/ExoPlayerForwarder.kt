/*
 * Bundles several unrelated helpers behind four untyped fields, target, registry, holder and
 * helper, whose meaning is fixed by the constructor that built the object. Each method casts those
 * fields back to the types it expects, so a method only works on an object from its matching
 * constructor: the notice constructor serves getAppComponent, the pairing constructor serves
 * receive, the store constructor serves getViewModel, and the numbered variants serve finishCall,
 * h, filterExcluded and selectBaseUrl. The overridden one- and two-letter methods forward to the
 * object in target, or to the player in holder after checking the activity in helper. Calling a
 * method on an object built another way throws ClassCastException or NullPointerException.
 */
package app.playback

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Pair
import android.view.SurfaceView
import android.view.TextureView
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
import consent.ConsentChoiceClick
import consent.ConsentManager
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.PlayerActivity
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Random
import java.util.concurrent.CancellationException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.Inflater
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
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
import sources.SourceCache
import sources.SourceParser
import sources.SourceSettings
import storage.IncomingFile
import storage.LocalSourceStore
import tasks.PendingRunnable
import ui.DefaultLoader
import ui.PrivacyMoreClick
import ui.ViewKit

@Suppress("UNCHECKED_CAST")
class ExoPlayerForwarder : v0.q0_2, w2.l_2 {
    /**
     * The four slots are public vars with no fixed type; each method casts them, so reading one as
     * the wrong type fails at runtime with ClassCastException rather than at compile time.
     */
    var target: Any? = null
    var registry: Any? = null
    var holder: Any? = null
    var helper: Any? = null

    /** Builds the advertising privacy notice shown on the home screen. */
    constructor(activity: HomeActivity, showTitle: Boolean, onChanged: () -> Unit) {
        target = activity
        registry = onChanged
        val layout = ViewKit.column(activity)
        layout.tag = "advertising_privacy_notice"
        // The notice starts GONE, so it takes no space until some other code shows it; the tag
        // strings on this view and its buttons let them be found with findViewWithTag.
        layout.visibility = View.GONE
        layout.setPadding(
            ViewKit.dp(activity, 16),
            ViewKit.dp(activity, 12),
            ViewKit.dp(activity, 16),
            ViewKit.dp(activity, 12),
        )
        holder = layout
        if (showTitle) {
            val title = ViewKit.heading(activity, activity.getString(R.string.ads_notice_title), 17.0f, 4)
            ViewKit.emphasize(title)
            ViewKit.append(layout, title)
        }
        val summary = ViewKit.text(
            activity,
            activity.getString(R.string.ads_notice_summary),
            14.0f,
            ViewKit.secondaryTextColor(),
        )
        ViewKit.append(layout, summary)
        // Demo mode inserts one extra paragraph between the summary and the audience text;
        // otherwise the audience text follows the summary directly.
        if ((activity.application as GrnApplication).demoMode) {
            ViewKit.append(
                layout,
                ViewKit.text(
                    activity,
                    activity.getString(R.string.ads_notice_demo),
                    14.0f,
                    ViewKit.secondaryTextColor(),
                ),
            )
        }
        ViewKit.append(
            layout,
            ViewKit.text(
                activity,
                activity.getString(R.string.ads_notice_audience),
                14.0f,
                ViewKit.secondaryTextColor(),
            ),
        )
        val buttons = LinearLayout(activity)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Both choice handlers receive this object and the summary view; the last argument tells
        // them apart, 0 for reject and 1 for accept.
        val reject = ViewKit.button(activity, R.string.ads_notice_reject, ConsentChoiceClick(this, summary, 0))
        reject.tag = "advertising_privacy_reject"
        val accept = ViewKit.button(activity, R.string.ads_notice_accept, ConsentChoiceClick(this, summary, 1))
        accept.tag = "advertising_privacy_accept"
        // The accept button is kept in helper, while holder keeps the whole layout and registry
        // keeps the onChanged callback.
        helper = accept
        // Zero width with weight 1.0 on both buttons splits the row into equal halves; only the
        // reject button carries the 8dp end margin, which forms the gap between them.
        val rejectParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        rejectParams.marginEnd = ViewKit.dp(activity, 8)
        buttons.addView(reject, rejectParams)
        buttons.addView(accept, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        layout.addView(
            buttons,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        val more = ViewKit.button(activity, R.string.ads_notice_more, PrivacyMoreClick(activity, this, 1))
        more.tag = "advertising_privacy_more"
        ViewKit.setCompact(more, true)
        layout.addView(
            more,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Stores the context, client, session and cipher in the order receive casts them back: target,
     * registry, holder, helper.
     */
    constructor(context: Context, client: PairingClient, session: PairingSession, cipher: PairingCipher) {
        target = context
        registry = client
        holder = session
        helper = cipher
    }

    /**
     * Keeps the store, factory and default extras for getViewModel; helper gets a fresh m0.q_2
     * instance that getViewModel uses as its lock object.
     */
    constructor(
        store: androidx.lifecycle.c1_2,
        factory: androidx.lifecycle.a1_2,
        defaultExtras: t0.b_2,
    ) {
        target = store
        registry = factory
        holder = defaultExtras
        helper = m0.q_2()
    }

    /**
     * Each variant prepares state for different methods: 4 gives the three deques finishCall
     * reads, 17 gives the two buffers and holder that h uses, and any value other than 4, 13 and
     * 17 gives the maps and Random used by filterExcluded and selectBaseUrl.
     */
    constructor(variant: Int) {
        when (variant) {
            4 -> {
                registry = ArrayDeque<Any?>()
                holder = ArrayDeque<Any?>()
                helper = ArrayDeque<Any?>()
            }
            13 -> {
                target = SourceCache(DefaultLoader)
                registry = Handler(Looper.getMainLooper())
                holder = LinkedHashMap<Any?, Any?>()
                helper = PendingRunnable(22, this)
            }
            17 -> {
                target = y0.t_2()
                registry = y0.t_2()
                holder = z2.a_2()
            }
            else -> {
                // In this branch target maps an excluded location to its expiry time, registry
                // maps an excluded priority to its expiry time, holder caches choices per group
                // and helper supplies random draws.
                val random = Random()
                holder = HashMap<Any?, Any?>()
                helper = random
                target = HashMap<String, Long>()
                registry = HashMap<Int, Long>()
            }
        }
    }

    /** Indexes the emoji metadata list by codepoint. */
    constructor(typeface: Typeface, metadataList: n0.b_2) {
        helper = typeface
        target = metadataList
        // holder receives each entry below, starting from an m0.t_2 built with 1024.
        holder = m0.t_2(1024)
        val listOffset = metadataList.a(6)
        val listLength: Int
        if (listOffset != 0) {
            val vectorPosition = listOffset + metadataList.c
            val vectorStart = (metadataList.f as ByteBuffer).getInt(vectorPosition) + vectorPosition
            listLength = (metadataList.f as ByteBuffer).getInt(vectorStart)
        } else {
            listLength = 0
        }
        // Two chars are reserved per entry, so entry i owns slots i*2 and i*2+1; a supplementary
        // code point fills both slots as a surrogate pair.
        registry = CharArray(listLength * 2)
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
            val idOffset = item.a(4)
            // Character.toChars writes one char for a BMP code point and two for a supplementary
            // one; when the id field is absent the code point 0 is written.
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
            // An entry whose length field is zero or absent cannot be placed, so the whole
            // construction fails with IllegalArgumentException rather than skipping it.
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
            // The same length field is read again here; the entry is added to holder across
            // positions 0 to length - 1, e.g. a length of 3 passes 0 and 2.
            rootNode.a(metadata, 0, endLength - 1)
        }
    }

    /**
     * A null items argument falls back to v4.z0_2.g; otherwise items goes through v4.i0_2.j before
     * being stored in target.
     */
    constructor(items: v4.z0_2?, leading: z0.i_2, handler: n4.e_2, trailing: z0.i_2) {
        val list: v4.i0_2
        if (items != null) {
            list = v4.i0_2.j(items)
        } else {
            list = v4.z0_2.g
        }
        target = list
        registry = leading
        holder = handler
        helper = trailing
    }

    /**
     * Leaves all four fields null; callers must assign them before use, e.g. the record readers
     * need target set to a SQLiteDatabase and readLocalSource needs a Context in helper.
     */
    constructor()

    /**
     * Plain forwarders like this one call the object in target directly, with none of the
     * current-player check used by N, O, Q, c, n, q and r.
     */
    override fun A(): Int = (target as c1.i0_2).A()

    override fun B(): Int = (target as c1.i0_2).B()

    override fun C(command: Int): Boolean = (target as f2.e_2).C(command)

    override fun D(repeatMode: Int) {
        (target as c1.i0_2).D(repeatMode)
    }

    override fun E(view: SurfaceView) {
        (target as c1.i0_2).E(view)
    }

    override fun F(): Int = (target as c1.i0_2).F()

    /**
     * Calls C0() on the target before reading the field J; K, R, U, l, t and z follow the same
     * order, while the plain forwarders skip it.
     */
    override fun G(): Int {
        val player = target as c1.i0_2
        player.C0()
        return player.J
    }

    override fun H(): v0.v0_2 = (target as c1.i0_2).H()

    override fun I(): Looper = (target as c1.i0_2).v

    /**
     * Returns the constant 2 without consulting target.
     */
    override fun J(): Int = 2

    override fun K(): Boolean {
        val player = target as c1.i0_2
        player.C0()
        return player.K
    }

    override fun L(): v0.a1_2 = (target as c1.i0_2).L()

    override fun M(): Long = (target as c1.i0_2).M()

    /**
     * Forwards only while the activity still reports the player in holder as current, so a
     * forwarder left behind after the activity swapped players does nothing.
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

    override fun P(view: TextureView) {
        (target as c1.i0_2).P(view)
    }

    override fun Q() {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).Q()
        }
    }

    override fun R(): v0.e0_2 {
        val player = target as c1.i0_2
        player.C0()
        return player.T
    }

    /**
     * Listeners are keyed by identity, not equals, and each listener keeps a single wrapper:
     * registering the same listener again reuses the wrapper made the first time. Registering with
     * the target and updating the map happen under one lock on the map.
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

    override fun T(): Long = (target as c1.i0_2).T()

    override fun U(): Long {
        val player = target as c1.i0_2
        player.C0()
        return player.o0
    }

    /** Returns the base URLs whose location and priority are not currently excluded. */
    fun filterExcluded(list: List<g1.b_2>): ArrayList<g1.b_2> {
        val now = SystemClock.elapsedRealtime()
        val excludedLocations = target as HashMap<String, Long>
        // Expired exclusions are purged first so containsKey below only sees live ones. Example:
        // at now = 5000 an entry expiring at 4000 is removed, while one expiring at 6000 stays and
        // still excludes its URL.
        removeExpiredEntries(now, excludedLocations)
        val excludedPriorities = registry as HashMap<Int, Long>
        removeExpiredEntries(now, excludedPriorities)
        val candidates = ArrayList<g1.b_2>()
        for (i in 0 until list.size) {
            val baseUrl = list[i]
            // A base URL survives only when its b value is not a key of the location map and its c
            // value is not a key of the priority map; input order is kept.
            if (!excludedLocations.containsKey(baseUrl.b) && !excludedPriorities.containsKey(baseUrl.c)) {
                candidates.add(baseUrl)
            }
        }
        return candidates
    }

    /**
     * Per identity listed for this operation and source that still has a favorite or progress row,
     * one row comes back keyed by its smallest ref, in ascending ref order. A FavoriteEntry is
     * emitted before the ProgressEntry, so an identity with both gives two records sharing one
     * ref.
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
                // checkActive runs before each row so the caller can abort between records;
                // anything it throws leaves through use, which closes the cursor.
                checkActive()
                val ref = cursor.getLong(0)
                if (!cursor.isNull(1)) {
                    emit(FavoriteEntry(source, ref))
                }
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
                // Identities come from the union of favorites and progress, so each row has at
                // least one of the two, ordered by identity.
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
                // Column 6 is NULL only when no snapshot of this operation lists the identity, so
                // only those rows are emitted; for covered rows the ProgressState built above is
                // discarded.
                if (cursor.isNull(6)) {
                    // Every legacy record gets the same fixed library label and 0L as its first
                    // field; the identity string goes in the third field.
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
        // Kind "local" opens a file from LocalSourceStore; any other kind must parse to a content:
        // URI, and e.g. a file: or http: location fails require with IllegalArgumentException
        // before anything is opened.
        if (kind == "local") {
            stream = LocalSourceStore(context, 1).open(location)
        } else {
            val uri = Uri.parse(location)
            require(uri.scheme == "content")
            stream = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Local source unavailable")
        }
        stream.use {
            // A 64 KiB buffer is reused for every read. If each read fills it, a 150000-byte
            // source yields chunks of 65536, 65536 and 18928 bytes numbered 0 to 2, then SourceEnd
            // with count 3 and total 150000.
            val buffer = ByteArray(65536)
            var totalBytes = 0L
            var chunkCount = 0L
            try {
                while (true) {
                    checkActive()
                    val read = stream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // A read of zero bytes is not end of stream; it is skipped without emitting or
                    // counting anything.
                    if (read != 0) {
                        // Each chunk is a fresh copy trimmed to the bytes read, and it is
                        // zero-filled once emit returns or throws, so a consumer must copy the
                        // bytes it wants to keep.
                        val chunk = buffer.copyOf(read)
                        try {
                            emit(SourceChunk(sourceId, chunk, chunkCount))
                        } finally {
                            chunk.fill(0)
                        }
                        // Counters advance only after a successful emit, and addExact throws
                        // ArithmeticException on overflow instead of wrapping around.
                        chunkCount = Math.addExact(chunkCount, 1L)
                        totalBytes = Math.addExact(totalBytes, read.toLong())
                    }
                }
                // SourceEnd is emitted only after a normal end of stream; cancellation through
                // checkActive or any read error leaves without it.
                emit(SourceEnd(sourceId, chunkCount, totalBytes))
            } finally {
                // The shared buffer is wiped on every exit, including failures, after the last
                // chunk has been copied out.
                buffer.fill(0)
            }
        }
    }

    fun finishCall(call: k8.h) {
        val running = helper as ArrayDeque<Any?>
        synchronized(this) {
            // The finished call must still be in the running deque; the removal and its check
            // share this object's lock, and a call that is not found raises AssertionError.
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

    override fun a(parameters: v0.k0_2) {
        (target as c1.i0_2).a(parameters)
    }

    /**
     * Reads the ConsentManager from the application of the activity in target, so only an object
     * built by the notice constructor can answer.
     */
    fun getAppComponent(): ConsentManager {
        val activity = target as HomeActivity
        return (activity.application as GrnApplication).getLicenseManager()
    }

    override fun b(): Long = (target as c1.i0_2).b()

    fun <T : androidx.lifecycle.x0_2> getViewModel(modelClass: KClass<T>, key: String): T {
        var viewModel: androidx.lifecycle.x0_2?
        synchronized(helper as m0.q_2) {
            val store = target as androidx.lifecycle.c1_2
            viewModel = store.a[key]
            // An existing model of the requested class is returned as is; when the factory is a
            // v0_2 whose d is set, s0.a is applied to the model first.
            if (modelClass.isInstance(viewModel)) {
                val factory = registry as androidx.lifecycle.a1_2
                if (factory is androidx.lifecycle.v0_2) {
                    val lifecycle = factory.d
                    if (lifecycle != null) {
                        androidx.lifecycle.s0.a(viewModel!!, factory.e!!, lifecycle)
                    }
                }
            } else {
                // A miss copies the default extras and adds the key under s0.e, so the factory can
                // see which key it is building for.
                val extras = t0.c_2(holder as t0.b_2)
                extras.a[androidx.lifecycle.s0.e] = key
                val factory = registry as androidx.lifecycle.a1_2
                // Tries the KClass overload, then the Class overload with extras, then the bare
                // Class overload; the runtime throws AbstractMethodError when a factory class has
                // no implementation of the method being called.
                viewModel = try {
                    factory.b(modelClass, extras)
                } catch (error: AbstractMethodError) {
                    try {
                        factory.c(modelClass.java, extras)
                    } catch (fallbackError: AbstractMethodError) {
                        factory.a(modelClass.java)
                    }
                }
                // A model already stored under the key but of another class is replaced, and b()
                // is called on the displaced one.
                val previous = store.a.put(key, viewModel!!)
                previous?.b()
            }
        }
        return viewModel as T
    }

    /**
     * Seeks to the given item and position only when the player is still current; Y receives the
     * position first and the index last.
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
        // Captured once so the caller's job can be checked at the top of each round and again just
        // before the transfer is committed.
        val callerContext = coroutineContext
        val store = LocalSourceStore(target as Context, 1)
        var output: IncomingFile? = null
        var savedName: String? = null
        var completed = false
        var failure: Throwable? = null
        // The expected values start empty, and expectedIndex starts at 0, so the first chunk
        // accepted must be index 0.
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
                // A null chunk means nothing is waiting; the loop waits 750 ms and polls again,
                // and delay also ends the wait if the caller is cancelled.
                if (message.isNull("chunk")) {
                    delay(750L)
                    continue
                }
                val chunk = message.getJSONObject("chunk")
                // Chunks must come strictly in order: after chunk 2 is acknowledged expectedIndex
                // is 3, so a repeated 2 or a skipped-ahead 4 fails require and aborts the
                // transfer.
                val index = chunk.getLong("index")
                val chunkTotal = chunk.getLong("total")
                val type = chunk.getString("type")
                // 9007199254740991 is the largest integer a JSON number holds exactly.
                require(index == expectedIndex && chunkTotal > index && chunkTotal <= 9007199254740991L)
                require(setOf("file", "config").contains(type))
                val chunkKey = Base64.decode(chunk.getString("publicKey"), Base64.NO_WRAP)
                val iv = Base64.decode(chunk.getString("iv"), Base64.NO_WRAP)
                val ciphertext = Base64.decode(chunk.getString("ciphertext"), Base64.NO_WRAP)
                // Sizes are checked before any decryption: the key must be 80 to 256 bytes, the IV
                // exactly 12 and the ciphertext 16 to 262160 bytes.
                require(chunkKey.size in 80..256 && iv.size == 12 && ciphertext.size in 16..262160)
                // Chunk 0 fixes the type, key and total that every later chunk must repeat.
                if (index == 0L) {
                    expectedType = type
                    expectedKey = chunkKey
                    total = chunkTotal
                } else {
                    // MessageDigest.isEqual takes time that does not depend on where the two keys
                    // first differ.
                    require(
                        chunkTotal == total && type == expectedType &&
                            MessageDigest.isEqual(expectedKey, chunkKey),
                    )
                }
                // Decryption runs on the IO dispatcher and receives the index, total and type
                // along with the key, IV and ciphertext.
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
                        // A configuration must fit in a single chunk, so its total must be exactly
                        // 1.
                        require(total == 1L)
                        val json = JSONObject(String(plaintext, Charsets.UTF_8))
                        var config = SourceConfig(
                            json.getString("kind"),
                            json.getString("address"),
                            json.optString("username"),
                            json.optString("password"),
                        )
                        config.validate()
                        // Only the normalized kinds m3u and xtream are accepted; anything else
                        // throws IllegalArgumentException before the user is asked.
                        require(setOf("m3u", "xtream").contains(config.normalizedKind()))
                        if (config.normalizedKind() == "m3u") {
                            val address = config.normalizedLocation().trim()
                            // An m3u address the parser cannot read still becomes plain m3u
                            // settings with empty credentials, which must themselves pass
                            // validate.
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
                        // The user is shown the kind and the host of the location; java.net.URI
                        // gives a null host when the location has no authority part.
                        val request = PairingRequest(
                            config.normalizedKind(),
                            URI(config.normalizedLocation()).host,
                        )
                        // A refusal throws CancellationException, which passes through the catch
                        // and finally blocks like any other failure.
                        if (!confirm(request)) {
                            throw CancellationException("Pairing rejected")
                        }
                        source = config
                    } else if (index == 0L) {
                        // A file transfer needs its header chunk plus at least one data chunk, so
                        // its total must exceed 1.
                        require(total > 1L)
                        val header = JSONObject(String(plaintext, Charsets.UTF_8))
                        val declaredSize = header.getLong("size")
                        require(declaredSize > 0L)
                        // The display name keeps only the last path segment, with control
                        // characters removed, and is cut to 80 chars; e.g. "C:\lists\tv.m3u"
                        // becomes "tv.m3u".
                        val name = header.optString("name")
                            .replace('\\', '/')
                            .substringAfterLast('/')
                            .filter { !Character.isISOControl(it) }
                            .take(80)
                        size = declaredSize
                        if (!confirm(PairingRequest("file", name))) {
                            throw CancellationException("Pairing rejected")
                        }
                        // The output file is created only after the user confirms.
                        output = withContext(Dispatchers.IO) { store.create() }
                    } else {
                        // Written as a subtraction so the sum cannot overflow: with size 100 and
                        // received 90, a 20-byte chunk fails because 90 > 80, and a 10-byte chunk
                        // passes.
                        require(plaintext.isNotEmpty() && received <= size - plaintext.size)
                        withContext(Dispatchers.IO) { output!!.write(plaintext) }
                        received += plaintext.size
                        onProgress(received, size)
                        // The final chunk must bring the received count exactly to the declared
                        // size; the finished file's name then becomes a local source.
                        if (index == total - 1L) {
                            require(received == size)
                            savedName = withContext(Dispatchers.IO) { output!!.finish() }
                            source = SourceConfig("local", savedName!!)
                        }
                    }
                } finally {
                    // The decrypted bytes are wiped whether parsing, confirmation or writing
                    // succeeded or failed.
                    plaintext.fill(0)
                }
                if (source != null) {
                    // One last cancellation check before committing; after this point
                    // acknowledgement and completion are not interrupted.
                    callerContext.ensureActive()
                    // NonCancellable keeps the acknowledgement and onComplete running to the end
                    // even if the caller is cancelled meanwhile; completed is set before
                    // onComplete runs, and the return ends receive.
                    return withContext(NonCancellable) {
                        (registry as PairingClient).acknowledge(holder as PairingSession, index)
                        completed = true
                        onComplete(source!!)
                    }
                }
                withContext(Dispatchers.IO) {
                    (registry as PairingClient).acknowledge(holder as PairingSession, index)
                }
                // Advances only after the acknowledgement succeeds, so a failed acknowledgement
                // aborts the transfer instead of moving on.
                expectedIndex = index + 1L
            }
        } catch (error: Throwable) {
            // The error is recorded so the finally block can tell a failed transfer from a
            // completed one, then rethrown unchanged.
            failure = error
            throw error
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                output?.close()
                // The saved file is deleted when the transfer did not complete or anything failed,
                // e.g. if onComplete throws after completed was set; savedName is only set once
                // finish has returned.
                if (!completed || failure != null) {
                    savedName?.let { store.delete(it) }
                }
            }
        }
    }

    override fun d(): Boolean = (target as c1.i0_2).d()

    override fun e(listener: v0.o0_2) {
        val listeners = registry as IdentityHashMap<v0.o0_2, v0.s_2>
        synchronized(listeners) {
            // The wrapper created by S is removed and passed on; a listener never registered
            // through S is passed through as itself.
            val forwarding = listeners.remove(listener)
            val player = target as c1.i0_2
            player.e(forwarding ?: listener)
        }
    }

    /** Picks a base URL among the best-priority candidates, weighted and remembered per group. */
    fun selectBaseUrl(list: List<g1.b_2>): g1.b_2? {
        val selections = holder as HashMap<List<Pair<String, Int>>, g1.b_2>
        val candidates = filterExcluded(list)
        // With fewer than two candidates there is no choice to weigh, so neither sorting nor
        // caching happens.
        if (candidates.size < 2) {
            return v4.r_2.i(candidates, null) as g1.b_2?
        }
        // After sorting, the group is the leading run of candidates whose c equals the first
        // one's; each member contributes its b and d to the group key.
        Collections.sort(candidates, e1.h(1))
        val group = ArrayList<Pair<String, Int>>()
        var position = 0
        val priority = candidates[0].c
        var i = 0
        while (i < candidates.size) {
            val candidate = candidates[i]
            if (priority == candidate.c) {
                group.add(Pair(candidate.b, Integer.valueOf(candidate.d)))
                i++
                continue
            }
            // When the run ends after one entry, that single best candidate is returned directly
            // and nothing is cached.
            if (group.size == 1) {
                return candidates[0]
            }
            break
        }
        // The cache is keyed by the group's (b, d) pairs, so the same group keeps the same choice
        // until its membership or weights change.
        val cached = selections[group]
        if (cached == null) {
            val groupCandidates = candidates.subList(0, group.size)
            var totalWeight = 0
            for (j in 0 until groupCandidates.size) {
                totalWeight += groupCandidates[j].d
            }
            // Weighted draw: with weights 1 and 3, totalWeight is 4; a pick of 0 selects the first
            // candidate and picks 1 to 3 select the second.
            val pick = (helper as Random).nextInt(totalWeight)
            var weightSum = 0
            var selected: g1.b_2
            while (true) {
                // Reached only if the running sum never exceeds pick; the result of v4.r_2.j on
                // the group is used instead.
                if (position >= groupCandidates.size) {
                    selected = v4.r_2.j(groupCandidates) as g1.b_2
                    break
                }
                selected = groupCandidates[position]
                weightSum += selected.d
                if (pick < weightSum) {
                    break
                }
                position++
            }
            selections[group] = selected
            return selected
        }
        return cached
    }

    override fun f(): v0.b0_2 = (target as f2.e_2).f()

    /** Refreshes the page accessibility actions of the pager. */
    fun updatePageActions() {
        val previousCommand = registry as v3.i_2
        val nextCommand = target as v3.i_2
        val pager = helper as v3.n_2
        var backAction = android.R.id.accessibilityActionPageLeft
        // Each of the four page action ids goes through h and then f with 0 before any action is
        // added again, so stale actions do not survive a page change.
        c0.w0_2.h(pager, android.R.id.accessibilityActionPageLeft)
        c0.w0_2.f(pager, 0)
        c0.w0_2.h(pager, android.R.id.accessibilityActionPageRight)
        c0.w0_2.f(pager, 0)
        c0.w0_2.h(pager, android.R.id.accessibilityActionPageUp)
        c0.w0_2.f(pager, 0)
        c0.w0_2.h(pager, android.R.id.accessibilityActionPageDown)
        c0.w0_2.f(pager, 0)
        if (pager.adapter != null) {
            val itemCount = pager.adapter!!.itemCount
            // Without an adapter, with zero items or with t false, no page action is added back.
            if (itemCount != 0 && pager.t) {
                if (pager.orientation == 0) {
                    val rtl = pager.i.layoutDirection == 1
                    // A right-to-left layout swaps the directions: forward becomes page left and
                    // back becomes page right.
                    val forwardAction = if (rtl) {
                        android.R.id.accessibilityActionPageLeft
                    } else {
                        android.R.id.accessibilityActionPageRight
                    }
                    if (rtl) {
                        backAction = android.R.id.accessibilityActionPageRight
                    }
                    // Example: in a horizontal left-to-right pager with 3 items and f at 0, only
                    // page right is added; at f 2 only page left is added.
                    if (pager.f < itemCount - 1) {
                        c0.w0_2.i(pager, d0.b_2(forwardAction), null, nextCommand)
                    }
                    if (pager.f > 0) {
                        c0.w0_2.i(pager, d0.b_2(backAction), null, previousCommand)
                        return
                    }
                } else {
                    if (pager.f < itemCount - 1) {
                        c0.w0_2.i(pager, d0.b_2(android.R.id.accessibilityActionPageDown), null, nextCommand)
                    }
                    if (pager.f > 0) {
                        c0.w0_2.i(pager, d0.b_2(android.R.id.accessibilityActionPageUp), null, previousCommand)
                    }
                }
            }
        }
    }

    override fun g(playWhenReady: Boolean) {
        (target as c1.i0_2).g(playWhenReady)
    }

    override fun getPlaybackParameters(): v0.k0_2 = (target as c1.i0_2).getPlaybackParameters()

    /** Parses PGS subtitle segments into bitmap cues. */
    override fun h(data: ByteArray, offset: Int, length: Int, options: w2.k_2, output: y0.h) {
        val cueBuilder = holder as z2.a_2
        val inflatedBuffer = registry as y0.t_2
        val buffer = target as y0.t_2
        buffer.K(offset + length, data)
        buffer.M(offset)
        // The Inflater is created on first use and kept in helper, so later calls reuse it.
        if (helper == null) {
            helper = Inflater()
        }
        val inflater = helper as Inflater
        // 0x78 marks a zlib-compressed payload.
        if (buffer.a() > 0 && buffer.j() == 120 && y0.i0_2.N(buffer, inflatedBuffer, inflater)) {
            // When inflation succeeds, parsing continues on the inflated bytes in place of the
            // original data.
            buffer.K(inflatedBuffer.c, inflatedBuffer.a)
        }
        // All cue state is reset at the start of each call, so a cue left half built by an earlier
        // call is dropped.
        cueBuilder.d = 0
        val palette = cueBuilder.b
        val bitmapData = cueBuilder.a
        cueBuilder.e = 0
        cueBuilder.f = 0
        cueBuilder.g = 0
        cueBuilder.h = 0
        cueBuilder.i = 0
        bitmapData.J(0)
        cueBuilder.c = false
        val cues = ArrayList<x0.b_2>()
        // At least three bytes are needed for the section type and its length.
        while (buffer.a() >= 3) {
            val limit = buffer.c
            val sectionType = buffer.z()
            val sectionLength = buffer.G()
            val nextSectionPosition = buffer.b + sectionLength
            var cue: x0.b_2?
            if (nextSectionPosition > limit) {
                buffer.M(limit)
                cue = null
            } else {
                if (sectionType != 128) {
                    when (sectionType) {
                        // Palette definition.
                        20 -> if (sectionLength % 5 == 2) {
                            buffer.N(2)
                            Arrays.fill(palette, 0)
                            val entryCount = sectionLength / 5
                            for (i in 0 until entryCount) {
                                val index = buffer.z()
                                val y = buffer.z()
                                val cr = buffer.z()
                                val cb = buffer.z()
                                val alpha = buffer.z()
                                // Converts YCrCb to RGB, clamping each channel to 0..255; e.g. y
                                // 100 with cr and cb both 128 gives red, green and blue all 100.
                                val luma = y.toDouble()
                                val red = (cr - 128).toDouble()
                                val blue = (cb - 128).toDouble()
                                val alphaRedGreen = (alpha shl 24) or
                                    (y0.i0_2.j((1.402 * red + luma).toInt(), 0, 255) shl 16) or
                                    (y0.i0_2.j((luma - 0.34414 * blue - red * 0.71414).toInt(), 0, 255) shl 8)
                                // The palette stores packed ARGB: alpha in the top byte, then red,
                                // green and blue.
                                palette[index] = y0.i0_2.j((blue * 1.772 + luma).toInt(), 0, 255) or alphaRedGreen
                            }
                            cueBuilder.c = true
                        }
                        // Bitmap data, possibly split over several sections.
                        21 -> run section@{
                            if (sectionLength < 4) {
                                return@section
                            }
                            buffer.N(3)
                            // Only a section with the 0x80 flag resets the bitmap; later sections
                            // append to it.
                            val isBaseSection = (0x80 and buffer.z()) != 0
                            var remaining = sectionLength - 4
                            if (isBaseSection) {
                                if (remaining < 7) {
                                    return@section
                                }
                                var totalLength = buffer.C()
                                if (totalLength < 4) {
                                    return@section
                                }
                                cueBuilder.h = buffer.G()
                                cueBuilder.i = buffer.G()
                                totalLength -= 4
                                bitmapData.J(totalLength)
                                // The first 4 bytes and the 7 bytes of the first-section header
                                // are consumed, so 11 come off the section length.
                                remaining = sectionLength - 11
                            }
                            val position = bitmapData.b
                            val dataLimit = bitmapData.c
                            // Copies no more than the declared bitmap size; bytes beyond it are
                            // dropped.
                            if (position < dataLimit && remaining > 0) {
                                val count = Math.min(remaining, dataLimit - position)
                                buffer.k(bitmapData.a, position, count)
                                bitmapData.M(position + count)
                            }
                        }
                        // Presentation and window definition.
                        22 -> if (sectionLength >= 19) {
                            cueBuilder.d = buffer.G()
                            cueBuilder.e = buffer.G()
                            buffer.N(11)
                            cueBuilder.f = buffer.G()
                            cueBuilder.g = buffer.G()
                        }
                    }
                    cue = null
                } else {
                    // A cue needs a nonzero plane and bitmap size, a bitmap received in full and a
                    // palette; otherwise the section yields no cue.
                    if (cueBuilder.d != 0 && cueBuilder.e != 0 && cueBuilder.h != 0 && cueBuilder.i != 0 &&
                        bitmapData.c != 0 && bitmapData.b == bitmapData.c && cueBuilder.c
                    ) {
                        bitmapData.M(0)
                        val pixelCount = cueBuilder.h * cueBuilder.i
                        val argb = IntArray(pixelCount)
                        var pixel = 0
                        // Run-length decoding of palette indexes.
                        while (pixel < pixelCount) {
                            val colorIndex = bitmapData.z()
                            val next: Int
                            // A nonzero byte paints one pixel with that palette entry.
                            if (colorIndex != 0) {
                                next = pixel + 1
                                argb[pixel] = palette[colorIndex]
                            } else {
                                val switchBits = bitmapData.z()
                                // A zero pair is consumed without drawing anything.
                                if (switchBits == 0) {
                                    continue
                                }
                                // Bit 0x40 selects a 14-bit length: switch byte 0x45 followed by
                                // 0x10 gives (5 << 8) | 16 = 1296 pixels, while 0x0A alone gives
                                // 10.
                                val runLength = if ((switchBits and 0x40) == 0) {
                                    switchBits and 0x3f
                                } else {
                                    ((switchBits and 0x3f) shl 8) or bitmapData.z()
                                }
                                // Bit 0x80 means a palette index byte follows; otherwise the run
                                // uses palette[0].
                                val color = if ((switchBits and 0x80) == 0) palette[0] else palette[bitmapData.z()]
                                next = runLength + pixel
                                Arrays.fill(argb, pixel, next, color)
                            }
                            pixel = next
                        }
                        val bitmap = Bitmap.createBitmap(argb, cueBuilder.h, cueBuilder.i, Bitmap.Config.ARGB_8888)
                        val windowX = cueBuilder.f.toFloat()
                        val planeWidth = cueBuilder.d.toFloat()
                        val windowY = cueBuilder.g.toFloat()
                        val planeHeight = cueBuilder.e.toFloat()
                        // Position and size are fractions of the plane: a window at y 540 on a
                        // 1080-high plane gives 0.5, and a bitmap 960 wide on a 1920-wide plane
                        // gives 0.5.
                        val width = cueBuilder.h / planeWidth
                        val height = cueBuilder.i / planeHeight
                        cue = x0.b_2(
                            null, null, null, bitmap, windowY / planeHeight, 0, 0, windowX / planeWidth, 0,
                            Int.MIN_VALUE, -3.4028235E38f, width, height, false, -16777216, Int.MIN_VALUE, 0.0f, 0,
                        )
                    } else {
                        cue = null
                    }
                    // State is cleared after every section of type 128, whether or not it produced
                    // a cue.
                    cueBuilder.d = 0
                    cueBuilder.e = 0
                    cueBuilder.f = 0
                    cueBuilder.g = 0
                    cueBuilder.h = 0
                    cueBuilder.i = 0
                    bitmapData.J(0)
                    cueBuilder.c = false
                }
                // Moving to the end given by the section length skips any bytes a handler did not
                // read.
                buffer.M(nextSectionPosition)
            }
            if (cue != null) {
                cues.add(cue)
            }
        }
        // Every cue found in this call goes out in one result; the list is empty when no section
        // completed a cue.
        output.accept(w2.b_2(-9223372036854775807L, -9223372036854775807L, cues))
    }

    override fun i(): Long = (target as f2.e_2).i()

    override fun isPlayingAd(): Boolean = (target as c1.i0_2).isPlayingAd()

    override fun j(): Int = (target as c1.i0_2).j()

    override fun k(view: TextureView) {
        (target as c1.i0_2).k(view)
    }

    override fun l(): v0.g1_2 {
        val player = target as c1.i0_2
        player.C0()
        return player.n0
    }

    override fun n() {
        val activity = helper as PlayerActivity
        val player = holder as ExoPlayer
        if (activity.isCurrentPlayer(player)) {
            (player as f2.e_2).n()
        }
    }

    override fun o(): Int = (target as c1.i0_2).o()

    override fun p(view: SurfaceView) {
        (target as c1.i0_2).p(view)
    }

    override fun pause() {
        (target as f2.e_2).pause()
    }

    override fun play() {
        val activity = helper as PlayerActivity
        // Rather than forwarding, play restarts playback through the activity, and only when the
        // activity's player is still this forwarder's player.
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
        // A plain prepare happens only when the recovery panel is hidden and s() is null; it first
        // clears the retry job, reconnect attempts and last failure so the retry state starts
        // fresh.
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
        // Otherwise playback is restarted through the activity.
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

    override fun s(): v0.j0_2? = (target as c1.i0_2).s()

    override fun t(): Long {
        val player = target as c1.i0_2
        player.C0()
        return player.p0
    }

    override fun u(): Long = (target as c1.i0_2).u()

    override fun v(parameters: v0.a1_2) {
        (target as c1.i0_2).v(parameters)
    }

    override fun w(): Int = (target as c1.i0_2).w()

    override fun x(): v0.c1_2 = (target as c1.i0_2).x()

    override fun y(): Boolean = (target as f2.e_2).y()

    override fun z(): x0.c_2 {
        val player = target as c1.i0_2
        player.C0()
        return player.i0
    }

    companion object {
            /** Drops every entry whose expiry time is not after [currentTimestamp]. */
            @JvmStatic
            fun <K> removeExpiredEntries(
                    currentTimestamp: Long,
                    entries: HashMap<K, Long>,
            ) {
                    // Keys are gathered first and removed afterwards because removing while
                    // iterating a HashMap throws ConcurrentModificationException. Example: at
                    // 1000, entries {a=1000, b=1500} lose a and keep b.
                    val expiredKeys = ArrayList<K>()
                    for ((key, timestamp) in entries) {
                            if (timestamp <= currentTimestamp) {
                                    expiredKeys.add(key)
                            }
                    }
                    expiredKeys.forEach(entries::remove)
            }
    }

}
