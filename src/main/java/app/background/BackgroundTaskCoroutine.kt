/*
 * Groups background steps that other classes hand off, each method taking its owner object as the
 * first argument: list and parental PIN checks, artwork download and downscaling, library, editor
 * and catalog database lookups, guide refresh, sync command handling, and startup launches. The
 * class keeps no state of its own. Shared state lives in the objects passed in and is guarded by
 * their locks: PinStore.lock, the ParentalLock instance with ParentalLock.stateLock, and
 * GuideSync.lock. checkParentalPin relies on a strict order: it reads under stateLock, hashes
 * outside that lock, then checks again under stateLock before anything is written.
 */
package app.background

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.backup.ChannelRow
import app.backup.SavedSource
import app.checks.FlagCheck
import app.codec.PinRecordCodec
import app.guide.GuideSync
import app.guide.GuideTask
import app.home.SourceConfig
import app.keys.SourceKeys
import app.listpin.AcceptedOutcome
import app.listpin.ContentFilters
import app.listpin.ErrorOutcome
import app.listpin.LockedCheck
import app.listpin.LockedOutcome
import app.listpin.MatchedCheck
import app.listpin.MismatchedCheck
import app.listpin.PinStore
import app.listpin.PinVerifier
import app.listpin.RejectedOutcome
import app.names.SourceNames
import ads.StartupTask
import app.sync.SyncClient
import app.sync.SyncRejectedException
import app.ui.CatalogUiState
import app.ui.CloudSyncManager
import app.ui.ContextCallback
import app.ui.DirectUpdateOffer
import app.ui.EditorViewModel
import app.ui.ImportSelection
import app.ui.LibraryViewModel
import app.util2.ObjectHolder
import app.ui.ArtworkCache
import app.ui.ProbeSettings
import app.ui.ScreenCoroutine
import app.ui.StreamProbe
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.ParentalActivity
import dev.valvitix.prototype.SeriesActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext

/**
 * Has no fields, so calls on one instance share nothing beyond the arguments they are given.
 */
class BackgroundTaskCoroutine {

    /**
     * Read, verify and write all happen inside PinStore.lock, so two checks on the same list
     * cannot interleave. A missing record means the list has no PIN and is accepted, while a
     * record that fails to decode gives ErrorOutcome.
     */
    fun checkListPin(store: PinStore, listId: String, pin: String): Any {
        synchronized(PinStore.lock) {
            val stored = store.storage.read(PinStore.keyFor(listId)) ?: return AcceptedOutcome
            val record = PinRecordCodec.decode(stored) ?: return ErrorOutcome
            // Verification uses the store's own clock. In each branch a failed write turns the
            // result into ErrorOutcome, so a caller never sees an outcome whose counters were not
            // saved.
            return when (val check = PinVerifier.verify(record, pin, store.clock())) {
                is MatchedCheck ->
                    // A clean record needs no rewrite.
                    if (record.failedAttempts == 0 && record.blockedUntil == 0L ||
                        store.storage.write(PinStore.keyFor(listId), PinRecordCodec.encode(check.record))
                    ) AcceptedOutcome else ErrorOutcome
                is MismatchedCheck ->
                    if (store.storage.write(PinStore.keyFor(listId), PinRecordCodec.encode(check.record))) {
                        // The remaining-attempt count is passed on exactly as the verifier
                        // computed it.
                        RejectedOutcome(check.remaining)
                    } else ErrorOutcome
                is LockedCheck -> {
                    // A locked check may carry no updated record; in that case nothing is written
                    // and the result is still LockedOutcome.
                    val updated = check.record
                    if (updated == null ||
                        store.storage.write(PinStore.keyFor(listId), PinRecordCodec.encode(updated))
                    ) LockedOutcome() else ErrorOutcome
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    /**
     * Synchronizing on the lock object lets only one verification per lock run at a time. It
     * returns false before any hashing when no PIN is set or the stored block time is still in the
     * future.
     */
    fun checkParentalPin(lock: ParentalLock, pin: String, attempts: AtomicBoolean): Boolean {
        return synchronized(lock) {
            val stateLock = ParentalLock.stateLock
            // Salt and hash are read in one stateLock section so that both come from the same
            // stored PIN.
            val (salt, hash) = synchronized(stateLock) {
                if (!lock.hasPin() || System.currentTimeMillis() < lock.prefs.getLong("blocked", 0L)) {
                    return false
                }
                lock.prefs.getString("salt", "") to lock.prefs.getString("hash", "")
            }
            val saltBytes = Base64.decode(salt, Base64.NO_WRAP)
            val hashBytes = Base64.decode(hash, Base64.NO_WRAP)
            // MessageDigest.isEqual compares the arrays in full rather than stopping at the first
            // differing byte.
            val matches = MessageDigest.isEqual(hashBytes, ParentalLock.hashPin(pin, saltBytes))
            // A cleared attempts flag also discards the result, so a check the caller has
            // abandoned changes nothing.
            synchronized(stateLock) {
                // The stored PIN state may have changed while hashing; only record the attempt if it did not.
                val unchanged = attempts.get() && lock.hasPin() &&
                    System.currentTimeMillis() >= lock.prefs.getLong("blocked", 0L) &&
                    lock.prefs.getString("salt", "") == salt &&
                    lock.prefs.getString("hash", "") == hash
                if (!unchanged) return false
                if (!matches) {
                    // Example: the fifth wrong PIN raises the count from 4 to 5 and sets blocked
                    // to now plus 60000 ms, a one-minute block. Earlier failures write blocked as
                    // 0. The count is not reset here, so a sixth failure after the block blocks
                    // again.
                    val failed = lock.prefs.getInt("attempts", 0) + 1
                    lock.prefs.edit().putInt("attempts", failed)
                        .putLong("blocked", if (failed >= 5) System.currentTimeMillis() + 60000 else 0L)
                        .commit()
                    return false
                }
                // The unlocked flag is set only after the reset counters have been committed.
                if (!lock.prefs.edit().putInt("attempts", 0).putLong("blocked", 0L).commit()) return false
                ParentalLock.unlocked = true
                true
            }
        }
    }

    /**
     * Returns null for a closed cache, a scheme other than http or https, a missing host, a
     * non-2xx status, a truncated or oversized download, or an undecodable image. Any other
     * exception also becomes null, except cancellation, which is rethrown.
     */
    suspend fun loadArtwork(cache: ArtworkCache, url: String): Bitmap? {
        // The caller's context is captured so the read loop and the decode steps can stop on
        // cancellation.
        val context = coroutineContext
        if (cache.closed) return null
        val result: Result<Bitmap?> = runCatching {
            // A malformed URL makes URI throw; runCatching catches this and the method returns
            // null.
            val uri = URI(url)
            if (uri.scheme !in setOf("https", "http")) return@runCatching null
            val host = uri.host
            if (host == null || host.isBlank()) return@runCatching null
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            try {
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) return@runCatching null
                // The body is written to a temporary file in the cache directory because decoding
                // needs two passes. The finally block deletes the file whatever the outcome.
                val file = File.createTempFile("art-", ".tmp", ArtworkCache.directoryOf(cache))
                try {
                    val complete = connection.inputStream.use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(8192)
                            var total = 0
                            // reachedEnd stays false when the loop stops for size or closing, so a
                            // partly written file is never decoded.
                            var reachedEnd = false
                            while (true) {
                                context.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) {
                                    reachedEnd = true
                                    break
                                }
                                // The size is counted before writing, so the chunk that crosses
                                // the limit is not written.
                                total += read
                                // Give up on images over 8 MiB or once the cache is closed.
                                if (total > 8388608 || cache.closed) break
                                output.write(buffer, 0, read)
                            }
                            reachedEnd
                        }
                    }
                    if (!complete) return@runCatching null
                    val bounds = BitmapFactory.Options()
                    // This first pass reads only the image dimensions and allocates no pixels.
                    bounds.inJustDecodeBounds = true
                    context.ensureActive()
                    BitmapFactory.decodeFile(file.absolutePath, bounds)
                    var sampleSize = 1
                    // Doubles the sample size until both sides fit 256. Example: 1000x600 tries 1
                    // (1000), then 2 (500), then 4 (250 and 150), so the image decodes at about
                    // 250x150.
                    while (bounds.outWidth / sampleSize > 256 || bounds.outHeight / sampleSize > 256) {
                        sampleSize *= 2
                    }
                    val options = BitmapFactory.Options()
                    options.inSampleSize = sampleSize
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
                    context.ensureActive()
                    // Checking closed again stops a bitmap from entering memory after the cache
                    // closed during decoding.
                    if (cache.closed || bitmap == null) {
                        null
                    } else {
                        cache.memory.put(url, bitmap)
                        bitmap
                    }
                } finally {
                    file.delete()
                }
            } finally {
                connection.disconnect()
            }
        }
        // On success the value, which may be null, is returned as is.
        val error = result.exceptionOrNull() ?: return result.getOrNull()
        if (error is CancellationException) throw error
        return null
    }

    /**
     * The view model and its UI state are cleared only if the active request is still this one, so
     * a newer request is left alone. The job is cancelled in either case.
     */
    fun clearActiveRequest(viewModel: LibraryViewModel, requestId: String, job: Job) {
        if (viewModel.activeRequest?.first == requestId) {
            viewModel.activeRequest = null
            val state = viewModel.uiState
            state.value = state.value.copy(activeRequest = null)
        }
        job.cancel()
    }

    /**
     * The stored file is deleted only when the repository reports the address as no longer in use.
     * Any failure, including an IOException when the directory cannot be created, comes back as a
     * failed Result.
     */
    fun deletePairedList(viewModel: LibraryViewModel, source: SourceConfig): Result<Unit> = runCatching {
        if (!viewModel.repository.isAddressInUse(source.address)) {
            val applicationContext = viewModel.getApplication<Application>().applicationContext
            applicationContext.applicationContext
            val filesDir = applicationContext.applicationContext.filesDir
            val directory = File(filesDir, "paired-lists")
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Private storage unavailable")
            }
            PairedListStore()
            val name = source.address
            // require throws IllegalArgumentException for names that SourceNames rejects, before
            // any path is built from the address.
            require(SourceNames.isValidFileName(name))
            File(directory, name + "").delete()
        }
    }

    fun applyDirectUpdate(activity: DirectUpdateActivity, file: File, offer: DirectUpdateOffer) {
        DirectUpdateActivity.installUpdate(activity, file, offer)
    }

    /**
     * Any exception from the data store gives false instead of being thrown.
     */
    fun saveSource(viewModel: EditorViewModel, source: SavedSource): Boolean = runCatching {
        viewModel.getApplication<GrnApplication>().getDataStore().saveSource(source)
    }.isSuccess

    /**
     * Cancellation is rethrown so the surrounding coroutine stops; any other exception leaves
     * playable false.
     */
    fun probeStream(probe: StreamProbe, row: ChannelRow, settings: ProbeSettings): Boolean {
        var playable = false
        try {
            playable = probe.isPlayable(row, settings)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure counts as not playable.
        }
        return playable
    }

    /**
     * A category name matching the adult pattern returns true without a query. Otherwise it needs
     * a channel row flagged adult in this generation, kind and category. That generation must be
     * the selected source's current one, and either the adult access flag casts to 1 or the
     * selected source is the free one.
     */
    fun isAdultCategory(activity: MainActivity, state: CatalogUiState, category: String): Boolean {
        val db = (activity.application as GrnApplication).getDataStore()
        val generation = state.generation
        val kind = state.kind
        if (ContentFilters.adultCategory.containsMatchIn(category)) return true
        return db.getReadableDatabase().rawQuery(
            "SELECT 1 FROM channels WHERE generation=? AND kind=? AND category=? AND adult=1 AND generation IN (SELECT current_generation FROM saved_sources WHERE id=(SELECT value FROM metadata WHERE key='selected_source') AND (CAST(? AS INTEGER)=1 OR id=(SELECT value FROM metadata WHERE key='free_source'))) LIMIT 1",
            arrayOf(generation ?: "", kind, category, db.adultAccessFlag()),
        ).use { it.moveToFirst() }
    }

    /**
     * Any exception makes the whole result null. Otherwise the title is paired with the position.
     */
    fun findListPosition(activity: MainActivity, listId: String): Pair<String?, Int?>? = runCatching {
        val db = (activity.application as GrnApplication).getDataStore()
        val index = db.savedLists().indexOfFirst { it.first == listId }
        // Positions are 1-based; lists that are not saved have none.
        val position = index.takeIf { it >= 0 }?.plus(1)
        db.listTitle(listId) to position
    }.getOrNull()

    fun importSelection(app: GrnApplication, source: SourceConfig, selection: ImportSelection): Any? {
        val db = app.getDataStore()
        // checkNotNull throws IllegalStateException when the selection has no source id.
        val sourceId = checkNotNull(selection.sourceId)
        return db.importSource(source, sourceId, selection.generation, null, null)
    }

    /**
     * Returns false unless the last refresh record's first and third parts match the expected
     * values. The lookup, the due check and the refresh run under GuideSync.lock. The result is
     * true only when a refresh was started.
     */
    suspend fun refreshIfDue(app: GrnApplication, expectedThird: String, expectedFirst: String): Boolean {
        val context = coroutineContext
        val pending = app.getDataStore().lastRefresh() ?: return false
        if (pending.third != expectedThird || pending.first != expectedFirst) return false
        val sync = app.getGuideSync()
        val check = ContextCallback(21, context)
        var refreshed = false
        synchronized(GuideSync.lock) {
            val source = pending.second
            if (source != null) {
                val key = SourceKeys.keyOf(source)
                val task = GuideTask(check, sync, key, pending, 0)
                task.invoke()
                val cached = sync.lookup(key, task).url
                // A blank cached URL falls back to the one SourceNames derives from the source,
                // and a null fallback means no refresh.
                val url = if (!cached.isBlank()) cached else SourceNames.fallbackUrl(source)
                if (url != null && sync.schedule.isDue(url, key, System.currentTimeMillis())) {
                    sync.schedule.refresh(url, check, key, task)
                    task.invoke()
                    refreshed = true
                }
            }
        }
        return refreshed
    }

    /**
     * The command is saved before it is handled, so a stored copy exists even if handling throws.
     */
    fun storeCommand(holder: ObjectHolder, json: JSONObject, client: SyncClient) {
        holder.commandStore.save(json)
        ObjectHolder.handleCommand(holder, client, json, holder.session.current())
    }

    fun readListState(
        sourceMeta: ObjectHolder,
        listName: String,
    ): Pair<Boolean, Long?> {
        // Any throwable makes the list count as allowed with no revision.
        return try {
            val allowed = sourceMeta.prefs.value.isAllowed(listName)
            // The revision is read under PinStore.lock, the same lock checkListPin holds while it
            // writes.
            val stamped = synchronized(PinStore.lock) {
                sourceMeta.prefs.value.readRevision(listName)
            }
            allowed to stamped
        } catch (t: Throwable) {
            true to null
        }
    }

    /**
     * Sends the device key, a fixed version string and the snapshot. A null snapshot throws
     * instead of posting.
     */
    fun enroll(client: SyncClient, deviceKey: DeviceKey, snapshot: () -> JSONObject?): Any? {
        val body = JSONObject().put("key", deviceKey.key).put("version", "1.2.0-web")
        val value = snapshot()
            ?: throw UninitializedPropertyAccessException("lateinit property snapshot has not been initialized")
        return client.post("enroll", body.put("snapshot", value))
    }

    /**
     * The blocked flag is committed outside runCatching, so it stays set even if the rest fails.
     * Any later failure, such as a missing id or lease, comes back as a failed Result.
     */
    fun finishAfterFailure(holder: ObjectHolder, error: Exception): Result<Unit> {
        val store = holder.commandStore
        holder.statePrefs.edit().putBoolean("blocked", true).commit()
        return runCatching {
            val command = store.load()
            if (command != null) {
                val client = holder.client
                if (client != null) {
                    val finish = JSONObject().put("id", command.getString("id"))
                        .put("lease", command.getString("lease"))
                    client.post("finish", finish)
                    // The terminal copy is built from the command's text, so the loaded object
                    // itself is not modified.
                    val terminal = JSONObject(command.toString()).put("state", "terminal").put("ack", true)
                    store.save(terminal)
                }
            }
            // Enrolling again is tried after a rejected sync or whenever a stored command was
            // found, but only when a client exists.
            if (error is SyncRejectedException || command != null) {
                val client = holder.client
                if (client != null) {
                    val enrollment = ObjectHolder.enroll(holder, client)
                    if (enrollment != null) {
                        ObjectHolder.applyEnrollment(holder, enrollment)
                    }
                }
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun verifyPin(parental: ParentalActivity, listId: String, attempts: AtomicBoolean): Boolean {
        // Delegates to the parental settings, passing the attempts flag wrapped in a FlagCheck.
        val lock = parental.getParentalSettings()
        return lock.isAllowed(listId, FlagCheck(17, attempts))
    }

    @Throws(JSONException::class)
    fun saveEntry(dc: CloudSyncManager, json: JSONObject, ts: Long?) {
        dc.validateCommand(json, ts)
    }

    /**
     * Returns true only when the stored source equals the given one, a selected generation exists
     * and differs from the selection's, and that generation has at least one channel row.
     */
    fun hasChannelsForGeneration(
        dc: CloudSyncManager,
        source: SourceConfig,
        selection: ImportSelection,
    ): Boolean {
        val app = dc.app
        val generation: String? = app.getDataStore().getSelectedGeneration()
        if (app.getDataStore().getSource(false) != source || generation == null ||
            generation == selection.generation
        ) return false
        return app.getDataStore().getReadableDatabase().rawQuery(
            "SELECT 1 FROM channels WHERE generation=? LIMIT 1",
            arrayOf(generation),
        ).use { it.moveToFirst() }
    }

    @Throws(JSONException::class)
    fun resolveSource(dc: CloudSyncManager, command: String, json: JSONObject): SourceConfig {
        val base = if (command == "refresh") {
            checkNotNull(dc.app.getDataStore().getSource(false))
        } else CloudSyncManager.parseSource(json)
        return if (base.kind == "xtream") base.copy(address = base.address.trimEnd('/')) else base
    }

    /**
     * The name is trimmed before renaming. The result is false when no list is selected, the name
     * key is missing, or the rename throws.
     */
    fun renameSource(
        dc: CloudSyncManager,
        json: JSONObject,
    ): Boolean = runCatching {
        val meta = checkNotNull(dc.app.getDataStore().getSelectedList())
        dc.app.getDataStore().renameList(
            meta.sourceId,
            meta.generation,
            json.getString("name").trim(),
        )
    }.isSuccess

    fun applySeriesChange(
        activity: SeriesActivity,
        seriesId: String,
    ): Result<Unit> = runCatching {
        activity.getRepository().selectSeries(seriesId)
    }

    /**
     * Launches five coroutines in the given scope that run concurrently without waiting for each
     * other: four StartupTask blocks that differ only in their last argument, and one
     * ScreenCoroutine.
     */
    fun launchStartup(scope: CoroutineScope, app: GrnApplication, onReady: () -> Unit) {
        scope.launch(block = StartupTask(app, onReady, null, 0))
        scope.launch(block = StartupTask(app, onReady, null, 1))
        scope.launch(block = StartupTask(app, onReady, null, 2))
        scope.launch(block = StartupTask(app, onReady, null, 3))
        scope.launch(block = ScreenCoroutine(app, null, 9))
    }
}
