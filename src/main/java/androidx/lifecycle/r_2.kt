/*
 * Runs one of thirty small background jobs, chosen by the mode number m, packaged as a single
 * two-argument suspend lambda so that a coroutine builder can start any of them. create makes a
 * fresh copy that carries the same captured n and o, invoke calls create and then runs
 * invokeSuspend at once, and invokeSuspend branches on m to do the work. The jobs cover lifecycle
 * observation, frame sending, list loading and selection, artwork cleanup, backup export, demo
 * profile setup, pairing QR codes, announcements and remote-management messages. No branch
 * suspends, so each job finishes within one invokeSuspend call and returns its value directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package androidx.lifecycle

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color

import announcement.Announcement
import announcement.AnnouncementRepository

import catalog.CatalogClient
import catalog.FailureEntry

import checks.Names

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valvitix.direct.R

import demo.DemoSamples
import demo.SampleCollector

import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.PairingActivity
import dev.valvitix.prototype.PlayerActivity

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import model.Channel
import model.Pairing

import naming.SourceKeys

import org.json.JSONObject

import app.coroutine.ManagementClient
import remote.ManagementRequest

import app.background.DeviceIdentity
import security.DevicePrefs
import security.FrameWriter
import security.ListCipher
import security.PinLock

import storage.ListDao
import storage.ListDetails
import storage.ListStore
import storage.ListSummary
import storage.RestorePoint

import support.PinCheck

import sync.SessionClient

import app.ui.ArtworkCache
import ui.CancellationCheck
import ui.DisplaySelectionModel
import ui.ListDetailsModel
import ui.ListInfoModel
import ui.LiveRestoreModel
import ui.LiveRestoreTarget
import ui.PairedListsModel
import ui.RemoteManagementModel
import ui.SetupState

import util.Backups

/**
 * n and o hold the two captured inputs of the chosen job, and m selects the job; n stays var
 * because create fills it with the lambda argument in the modes that take one.
 */
class r_2(
    @JvmField var n: Any?,
    @JvmField val o: Any?,
    continuation: Continuation<Any?>?,
    @JvmField val m: Int
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    /**
     * Used by modes whose first input arrives later as the lambda argument, so n starts null until
     * create sets it.
     */
    constructor(o: Any?, continuation: Continuation<Any?>?, m: Int) : this(null, o, continuation, m)

    /**
     * Returns a new instance for each start, so runs never share state. Modes 0, 3, 4, 10, 12, 18
     * and 28 store value into the new n, while the other modes copy n and o and ignore value. Any
     * m outside 0 to 28 produces a mode-29 instance. A captured object of the wrong type fails
     * here with ClassCastException.
     */
    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (m) {
        0 -> r_2(o as s_2, completion as Continuation<Any?>, 0).also { it.n = value }
        1 -> r_2(n as Ref.ObjectRef<*>, o as ByteArray, completion as Continuation<Any?>, 1)
        2 -> r_2(n as ListDetailsModel, o as String, completion as Continuation<Any?>, 2)
        3 -> r_2(o as ArtworkCache, completion as Continuation<Any?>, 3).also { it.n = value }
        4 -> r_2(o as BackupActivity, completion as Continuation<Any?>, 4).also { it.n = value }
        5 -> r_2(n as PairedListsModel, o as Pairing, completion as Continuation<Any?>, 5)
        6 -> r_2(n as ListInfoModel, o as String, completion as Continuation<Any?>, 6)
        7 -> r_2(n as ListInfoModel, o as ListSummary, completion as Continuation<Any?>, 7)
        8 -> r_2(n as DeviceIdentity, o as Ref.ObjectRef<*>, completion as Continuation<Any?>, 8)
        9 -> r_2(n as Ref.ObjectRef<*>, o as String, completion as Continuation<Any?>, 9)
        10 -> r_2(o as GrnApplication, completion as Continuation<Any?>, 10).also { it.n = value }
        11 -> r_2(n as DiagnosticActivity, o as FailureEntry, completion as Continuation<Any?>, 11)
        12 -> r_2(o as HomeActivity, completion as Continuation<Any?>, 12).also { it.n = value }
        13 -> r_2(n as AnnouncementRepository, o as String, completion as Continuation<Any?>, 13)
        14 -> r_2(n as HomeActivity, o as String, completion as Continuation<Any?>, 14)
        15 -> r_2(n as LiveRestoreModel, o as RestorePoint, completion as Continuation<Any?>, 15)
        16 -> r_2(n as GrnApplication, o as RestorePoint, completion as Continuation<Any?>, 16)
        17 -> r_2(n as ListStore, o as String, completion as Continuation<Any?>, 17)
        18 -> r_2(o as MainActivity, completion as Continuation<Any?>, 18).also { it.n = value }
        19 -> r_2(n as RemoteManagementModel, o as String, completion as Continuation<Any?>, 19)
        20 -> r_2(n as ManagementClient, o as ManagementRequest, completion as Continuation<Any?>, 20)
        21 -> r_2(n as RemoteManagementModel, o as ManagementRequest, completion as Continuation<Any?>, 21)
        22 -> r_2(n as ManagementClient, o as Ref.ObjectRef<*>, completion as Continuation<Any?>, 22)
        23 -> r_2(n as ManagementClient, o as JSONObject, completion as Continuation<Any?>, 23)
        24 -> r_2(n as DeviceIdentity, o as RemoteManagementModel, completion as Continuation<Any?>, 24)
        25 -> r_2(n as PairingActivity, o as Pairing, completion as Continuation<Any?>, 25)
        26 -> r_2(n as PlayerActivity, o as ListStore, completion as Continuation<Any?>, 26)
        27 -> r_2(n as SessionClient, o as String, completion as Continuation<Any?>, 27)
        28 -> r_2(o as Function1<*, *>, completion as Continuation<Any?>, 28).also { it.n = value }
        else -> r_2(n as Ref.ObjectRef<*>, o as DisplaySelectionModel, completion as Continuation<Any?>, 29)
    }

    /**
     * Starts a run by creating a fresh instance with p1 as the argument and p2 as the
     * continuation, then running its body at once. Modes 0, 1, 5, 21, 22 and 25 discard the body's
     * result and return Unit; every other mode returns what invokeSuspend produced.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (m) {
        0, 1, 5, 21, 22, 25 -> {
            (create(p1, p2 as Continuation<*>) as r_2).invokeSuspend(Result.success(Unit))
            Unit
        }
        // For mode 28 the returned value is the Boolean completeness flag computed by its branch.
        28 -> (create(p1, p2 as Continuation<*>) as r_2).invokeSuspend(Result.success(Unit))
        else -> (create(p1, p2 as Continuation<*>) as r_2).invokeSuspend(Result.success(Unit))
    }

    /**
     * Each branch first calls result.getOrThrow(), so a failure delivered as the resume value is
     * rethrown before any work starts; any m outside 0 to 28 runs the last branch.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (m) {
            // Mode 0: if the lifecycle read from o has reached at least INITIALIZED, o is
            // registered as its observer; otherwise the scope's Job is cancelled so the
            // surrounding coroutine stops. If the scope has no Job, nothing is cancelled.
            0 -> {
                result.getOrThrow()
                val scope = n as CoroutineScope
                val owner = o as s_2
                val lifecycle = owner.c
                if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
                    lifecycle.addObserver(owner)
                } else {
                    scope.coroutineContext[Job]?.cancel(null)
                }
                return Unit
            }
            // Mode 1: sends the byte array through the FrameWriter held in the captured reference;
            // the reference must already be set, or the !! throws NullPointerException.
            1 -> {
                result.getOrThrow()
                ((n as Ref.ObjectRef<*>).element!! as FrameWriter).send(o as ByteArray)
                return Unit
            }
            // Mode 2: reads the list's record through a ListDao on the readable database and
            // returns its details together with the store's label; checkNotNull throws
            // IllegalStateException when no record exists for the name.
            2 -> {
                result.getOrThrow()
                val store = ((n as ListDetailsModel).application() as GrnApplication).store()
                val name = o as String
                val db = store.readableDatabase
                val record = checkNotNull(ListDao(db, store.crypto, 2).findRecord(name))
                val title = record.title as String
                val updatedAt = record.updatedAt
                val pairing = record.pairing as Pairing
                val label = store.labelOf(name)
                return ListDetails(name, title, updatedAt, pairing, label)
            }
            // Mode 3: clears the in-memory artwork cache first, then deletes temporary artwork
            // files on disk.
            3 -> {
                result.getOrThrow()
                val cache = o as ArtworkCache
                cache.memory.evictAll()
                // Removes leftover temporary artwork files; true only when every cleanup step succeeded
                return runCatching {
                    var ok = false
                    // In the artwork directory every entry counts: an entry that is not a plain
                    // file, whose canonical path differs from its absolute path, whose name does
                    // not match the temp pattern, or that fails to delete makes the result false.
                    val existing = ArtworkCache.directoryOf(cache).listFiles()
                    if (existing != null) {
                        var allDeleted = true
                        for (file in existing) {
                            if (!(file.canonicalFile == file.absoluteFile && file.isFile && Pattern.compile("art-[-0-9]+\\.tmp").matcher(file.name).matches() && file.delete())) {
                                allDeleted = false
                            }
                        }
                        // In the general cache directory only names that match the temp pattern
                        // are considered; such a file whose canonical path differs, that is not a
                        // plain file, or that cannot be deleted makes the result false.
                        val cached = cache.context.cacheDir.canonicalFile.listFiles()
                        if (cached != null) {
                            for (file in cached) {
                                if (Pattern.compile("art-[-0-9]+\\.tmp").matcher(file.name).matches() && (file.canonicalFile != file.absoluteFile || !file.isFile || !file.delete())) {
                                    allDeleted = false
                                }
                            }
                            // ok stays false when either listFiles call returns null, so a missing
                            // or unreadable directory reports failure, and runCatching also turns
                            // any exception into false. Example: if only art-12.tmp is present and
                            // it deletes, the result is true.
                            ok = allDeleted
                        }
                    }
                    ok
                }.getOrDefault(false)
            }
            // Mode 4: exports each stored list and returns triples of list id, numbered display
            // label and exported text. Lists whose export returns null are skipped but still use
            // up a number, so if the second of three fails, the labels numbered 1 and 3 remain.
            // Any exception yields null rather than a partial result.
            4 -> {
                result.getOrThrow()
                val activity = o as BackupActivity
                return runCatching {
                    val exporter = Backups.exporterFor(activity)
                    val app = activity.application as GrnApplication
                    val listRows = app.store().lists()
                    val entries = ArrayList<Triple<String, String, String>>()
                    for ((index, row) in listRows.withIndex()) {
                        val listId = row.first
                        val exported = exporter.export(listId)
                        val entry = if (exported != null) {
                            val displayLabel = activity.getString(R.string.home_saved_list_number, index + 1)
                            Triple(listId, displayLabel, exported)
                        } else {
                            null
                        }
                        if (entry != null) {
                            entries.add(entry)
                        }
                    }
                    entries
                }.getOrNull()
            }
            // Mode 5: only when the store no longer has the pairing's list is the file named after
            // it, under the private paired-lists directory, deleted.
            5 -> {
                result.getOrThrow()
                val model = n as PairedListsModel
                val store = model.store
                val requestId = (o as Pairing).name
                if (!store.hasList(requestId)) {
                    val applicationContext = model.application().applicationContext
                    applicationContext.applicationContext
                    val root = File(applicationContext.applicationContext.filesDir, "paired-lists")
                    // Throws IOException when the directory neither exists nor can be created.
                    if (!root.isDirectory && !root.mkdirs()) throw IOException("Private storage unavailable")
                    ListCipher()
                    // require throws IllegalArgumentException if Names.isSafe rejects the name,
                    // before any file is touched.
                    require(Names.isSafe(requestId))
                    File(root, requestId + "").delete()
                }
                return Unit
            }
            // Mode 6 loads a list by its id string.
            6 -> {
                result.getOrThrow()
                return ((n as ListInfoModel).application() as GrnApplication).store().loadList(o as String)
            }
            // Mode 7 loads the same way, using the id taken from a ListSummary.
            7 -> {
                result.getOrThrow()
                return ((n as ListInfoModel).application() as GrnApplication).store().loadList((o as ListSummary).id)
            }
            // Mode 8: builds a pairing QR bitmap from the device id and the ticket held in the
            // captured reference; checkNotNull throws when the ticket is unset.
            8 -> {
                result.getOrThrow()
                val deviceId = (n as DeviceIdentity).deviceId
                val ticket = checkNotNull((o as Ref.ObjectRef<*>).element) as String
                // require throws IllegalArgumentException unless the ticket is 64 lowercase hex
                // characters and the device id is six colon-separated pairs of uppercase hex
                // digits, so only those characters reach the link.
                require(Pattern.compile("[a-f0-9]{64}").matcher(ticket).matches())
                require(Pattern.compile("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}").matcher(deviceId).matches())
                // Only the device id is URL-encoded; the ticket's pattern already limits it to
                // characters that need no encoding.
                val uri = "https://media.example/manage.html#device=" + URLEncoder.encode(deviceId, Charsets.UTF_8.name()) + "&ticket=" + ticket
                val matrix = QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 512, 512, null)
                // Pixels are row-major, index = y * width + x, so with a 512-wide matrix index 513
                // maps to x 1, y 1; set modules become black and the rest white. The bitmap uses
                // the matrix's own dimensions rather than the requested size.
                val pixels = IntArray(matrix.width * matrix.height) { index ->
                    val x = index % matrix.width
                    val y = index / matrix.width
                    if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
                return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            }
            // Mode 9: asks the management client, if one is set, to cancel the QR ticket; it
            // returns null when no client exists and Unit when sending throws, so no failure
            // reaches the caller.
            9 -> {
                result.getOrThrow()
                return try {
                    val client = (n as Ref.ObjectRef<*>).element as ManagementClient?
                    client?.send("qr-cancel", JSONObject().put("ticket", o as String))
                } catch (exception: Exception) {
                    Unit
                }
            }
            // Mode 10: makes sure the demo store holds the expected sample lists, rebuilding them
            // when needed, then returns a PinLock over the demo settings.
            10 -> {
                result.getOrThrow()
                val scope = n as CoroutineScope
                val context = scope.coroutineContext
                val app = o as GrnApplication
                val store = app.demoStore.value as ListStore
                val cancellationCheck = CancellationCheck(13, context)
                val pairing = DemoSamples.pairing
                // error throws IllegalStateException, so a store that is not a demonstration store
                // is never cleared.
                if (!store.isDemonstration) error("An isolated demonstration profile is required")
                val schema = store.readableDatabase.rawQuery("SELECT value FROM metadata WHERE key='demonstration_schema'", null).use { if (it.moveToFirst()) it.getString(0) else null }
                // A rebuild happens when there is no profile, the pairing differs, the schema
                // marker is not "4", or fewer than three lists exist.
                if (store.profile() == null || store.currentPairing(false) != pairing || schema != "4" || store.lists().size < 3) {
                    store.clearAll()
                    store.rollback(null)
                    // After clearing, any list still left under a different pairing stops the
                    // rebuild.
                    if (store.lists().isNotEmpty() && store.currentPairing(false) != pairing) {
                        error("Demonstration profile must contain only owned samples")
                    }
                    val samples = ArrayList<Channel>()
                    val client = CatalogClient(pairing)
                    // All three catalogs feed one samples list; the checks that follow require at
                    // least one live, one movie and one series item, and every URL must start with
                    // the fixed demo prefix.
                    client.fetchLive(cancellationCheck, SampleCollector(samples, 0))
                    client.fetchVod("movie", cancellationCheck, SampleCollector(samples, 1))
                    client.fetchVod("series", cancellationCheck, SampleCollector(samples, 2))
                    check(samples.any { it.kind == "live" } && samples.any { it.kind == "movie" } && samples.any { it.kind == "series" })
                    for (sample in samples) {
                        check(sample.url.startsWith("https://media.example/demo/"))
                    }
                    val listIds = store.lists().map { it.first }
                    val previousId = store.selectedListId()
                    var index = 0
                    // Creates three lists; position i replaces the existing list at position i
                    // when there is one, and imports a new list otherwise. Index 0 is named
                    // "Sample Demo" and index 2 "Sample Demo 3".
                    while (index < 3) {
                        cancellationCheck.invoke()
                        val listId = UUID.randomUUID().toString()
                        val existingId = listIds.getOrNull(index)
                        val session = if (existingId != null) store.beginReplace(pairing, existingId) else store.beginImport(pairing)
                        try {
                            store.writeItems(listId, samples, session = session)
                            store.commit(listId, session, false)
                            store.renameList(session.pairingId, listId, if (index == 0) "Sample Demo" else "Sample Demo " + (index + 1))
                            index++
                        } catch (exception: Exception) {
                            store.deleteList(listId)
                            store.rollback(session)
                            throw exception
                        }
                    }
                    // Restores the previous selection, or the first list when none was selected;
                    // first() throws NoSuchElementException if no list exists.
                    store.selectList(previousId ?: store.lists().first().first)
                    // The schema marker is written last, so a rebuild that stopped earlier repeats
                    // on the next run.
                    store.writableDatabase.execSQL("INSERT OR REPLACE INTO metadata(key,value) VALUES('demonstration_schema','4')")
                }
                val provider = PinLock(app.demoSettings())
                // A default PIN is set only when none exists; check throws IllegalStateException
                // if setting it fails.
                check(provider.hasPin() || provider.setPin("1234", PinCheck(7)))
                // unlocked is reset under PinLock.LOCK, so the demo starts in the locked state.
                synchronized(PinLock.LOCK) {
                    PinLock.unlocked = false
                }
                return provider
            }
            // Mode 11 returns the stored details of the failure entry, looked up by its id.
            11 -> {
                result.getOrThrow()
                return (n as DiagnosticActivity).failures.details((o as FailureEntry).id)
            }
            // Mode 12: reads the saved MAC under DevicePrefs.LOCK and returns it only when it
            // matches the six-pair uppercase hex form; a missing or malformed value, or any
            // exception, yields null.
            12 -> {
                result.getOrThrow()
                val activity = o as HomeActivity
                return runCatching {
                    val devicePrefs = DevicePrefs(activity, 0)
                    synchronized(DevicePrefs.LOCK) {
                        val mac = (devicePrefs.preferences as SharedPreferences).getString("mac", null)
                        if (mac != null && Pattern.compile("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}").matcher(mac).matches()) mac else null
                    }
                }.getOrNull()
            }
            // Mode 13: marks the announcement as read only when its id equals the current
            // announcement's message id and returns commit's success flag; a stale id returns
            // false and writes nothing.
            13 -> {
                result.getOrThrow()
                val repository = n as AnnouncementRepository
                val value = o as String
                return if (value == (repository.announcements.source.current() as Announcement).message.id()) {
                    repository.preferences.edit().putString("readAnnouncement", value).commit()
                } else {
                    false
                }
            }
            // Mode 14: check throws IllegalStateException when the target is not among the stored
            // lists; otherwise it selects the target and returns the resulting selection.
            14 -> {
                result.getOrThrow()
                val store = ((n as HomeActivity).application as GrnApplication).store()
                val rows = store.lists()
                val target = o as String
                check(rows.any { row -> row.first == target })
                store.selectList(target)
                return store.currentSelection()
            }
            // Mode 15: returns a restore target for a live channel only when every check passes;
            // each mismatch returns null.
            15 -> {
                result.getOrThrow()
                val model = n as LiveRestoreModel
                val restored = o as RestorePoint
                val store = model.app.store()
                val state = store.currentSource()
                val sourceId = state.first
                // The saved source must equal the current one, and it must have a pairing, a
                // source id and a third component.
                if (store.savedSource() != state) return null
                val pairing = state.second as Pairing? ?: return null
                if (sourceId == null || state.third == null) return null
                val current = store.findChannel(restored.id) ?: return null
                val pairedList = current.second as Channel
                // The channel found must belong to the current source, be live, and match the
                // restore point's stream id and title, the pairing's source key, and
                // model.matchesChannel.
                if (current.first != sourceId || pairedList.kind != "live" || pairedList.streamId != restored.streamId || pairedList.title != restored.title || pairedList.sourceKey != SourceKeys.of(pairing) || !model.matchesChannel(restored, pairedList)) return null
                val presentation = pairedList.displayTitle()
                val value = LiveRestoreTarget(state, current, presentation)
                // model.confirm makes the final decision; a false answer also gives null.
                return value.takeIf { model.confirm(restored, it) }
            }
            // Mode 16 returns the store's channel state for the restore point's id.
            16 -> {
                result.getOrThrow()
                return (n as GrnApplication).store().channelState((o as RestorePoint).id)
            }
            // Mode 17: returns the 1-based position and label of the requested list only while it
            // is the selected one. Example: if the selected id sits at index 2, the result is
            // Pair(3, label).
            17 -> {
                result.getOrThrow()
                val store = n as ListStore
                val requestedId = o as String
                if (store.selectedListId() != requestedId) return null
                val index = store.lists().indexOfFirst { value -> value.first == requestedId }
                // The selection is checked again after the lists are read, so a selection change
                // in between yields null.
                return if (index >= 0 && store.selectedListId() == requestedId) Pair(index + 1, store.labelOf(requestedId)) else null
            }
            // Mode 18: returns the current pairing, or null if reading it throws.
            18 -> {
                result.getOrThrow()
                return runCatching { ((o as MainActivity).application as GrnApplication).store().currentPairing(false) }.getOrNull()
            }
            // Mode 19: reads the stored request while holding the lock on the requests object;
            // optJSONObject returns null when the id is absent or its value is not an object.
            19 -> {
                result.getOrThrow()
                val id = o as String
                return (n as RemoteManagementModel).requests.let { requests -> synchronized(requests) { requests.json().optJSONObject(id) } }
            }
            // Mode 20: sends a confirmed reactivation for the request id and returns the client's
            // reply.
            20 -> {
                result.getOrThrow()
                return (n as ManagementClient).send("management-reactivate", JSONObject().put("requestId", (o as ManagementRequest).requestId).put("confirmed", true))
            }
            // Mode 21 applies the request to the model; invoke returns Unit for this mode.
            21 -> {
                result.getOrThrow()
                RemoteManagementModel.applyRequest(n as RemoteManagementModel, o as ManagementRequest)
                return Unit
            }
            // Mode 22: sends the snapshot held in the reference as a report; an unset reference
            // throws UninitializedPropertyAccessException, just as reading an unset lateinit
            // property would.
            22 -> {
                result.getOrThrow()
                val snapshot = (o as Ref.ObjectRef<*>).element
                    ?: throw UninitializedPropertyAccessException("lateinit property snapshot has not been initialized")
                (n as ManagementClient).send("report", JSONObject().put("snapshot", snapshot as JSONObject))
                return Unit
            }
            // Mode 23: defers a request by copying its id and lease; getString throws
            // JSONException when either one is missing.
            23 -> {
                result.getOrThrow()
                val request = o as JSONObject
                return (n as ManagementClient).send("defer", JSONObject().put("id", request.getString("id")).put("lease", request.getString("lease")))
            }
            // Mode 24 builds a ManagementClient from the device id and the MAC stored in the
            // device preferences.
            24 -> {
                result.getOrThrow()
                return ManagementClient((n as DeviceIdentity).deviceId, DevicePrefs((o as RemoteManagementModel).app, 0).deviceMac())
            }
            // Mode 25: runs the pairing sync only while holding a token from the operation gate.
            // Without a token it throws CancellationException, and the finally block returns the
            // token even when the sync throws.
            25 -> {
                result.getOrThrow()
                val app = (n as PairingActivity).application as GrnApplication
                val executionToken = app.operationGate().acquire() ?: throw CancellationException()
                try {
                    app.store().syncPairing(o as Pairing)
                } finally {
                    app.operationGate().release(executionToken)
                }
                return Unit
            }
            // Mode 26 returns the resume position of the player's channel, or null when there is
            // no channel.
            26 -> {
                result.getOrThrow()
                return (n as PlayerActivity).channel?.let { channel -> (o as ListStore).resumePosition(channel) }
            }
            // Mode 27 starts a session call named begin with the given id and returns its reply.
            27 -> {
                result.getOrThrow()
                return (n as SessionClient).call("begin", JSONObject().put("id", o as String))
            }
            // Mode 28: lets the optional callback fill in the setup state, then reports it
            // complete unless a required value is still null. With required true and value null
            // the result is false; with required false it is always true.
            28 -> {
                val state = n as SetupState
                result.getOrThrow()
                (o as ((SetupState) -> Unit)?)?.invoke(state)
                return if (state.required && state.value == null) false else true
            }
            else -> {
                // Mode 29 and any other m: selects the expected list only when it is stored and
                // not already selected; with no expected id it returns null, otherwise Unit.
                result.getOrThrow()
                val expectedDisplayId = (n as Ref.ObjectRef<*>).element as String? ?: return null
                val app = (o as DisplaySelectionModel).app
                val rows = app.store().lists()
                if (rows.any { row -> row.first == expectedDisplayId }) {
                    if (app.store().selectedListId() != expectedDisplayId) app.store().selectList(expectedDisplayId)
                }
                return Unit
            }
        }
    }
}
