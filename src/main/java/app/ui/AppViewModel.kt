/*
 * Coordinates one playlist import at a time and publishes its progress through a single state flow
 * guarded by one lock. A caller can reserve the manager with an owner token and later release it.
 * runCurrentImport marks an import as current, and runImport stages channels under a temporary id
 * and then either finishes them into the catalog or clears them. While an import runs, probeSource
 * can post a question to the screens and suspend until it is answered. Every state change for an
 * import goes through updateState, so an import that is no longer current cannot overwrite the
 * state.
 */
package app.ui

import android.net.Uri
import android.os.SystemClock
import app.backup.AppContainer
import app.backup.CatalogIncompleteException
import app.backup.SavedImportTarget
import app.home.ChannelInvokeAdapter
import app.home.SourceChannel
import app.iptv.HlsPlaylistException
import app.iptv.ParseResult
import app.home.SourceConfig
import app.importstate.ImportStateHolder
import app.importstate.PlaylistStream
import app.importstate.SourceHelper
import app.importstate.SourceRequest
import app.listeners.CallbackDispatcher
import app.net.PlaylistDownloader
import app.background.DeviceStore
import app.util3.AppUtils
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel(
    private val app: GrnApplication,
    private val catalog: AppContainer,
    private val importStateHolder: ImportStateHolder = ImportStateHolder(app),
) {
    /**
     * Set to the Job of the coroutine that calls runCurrentImport, so that coroutine can be
     * cancelled from outside.
     */
    var importJob: Job? = null
    /**
     * Pairs the current probe's key with the deferred that answers it; only the newest probe is
     * held here.
     */
    var activeProbe: Pair<String, CompletableDeferred<Boolean>>? = null
        private set
    /**
     * Token returned by reserve; a non-null value counts as busy even when no import is running.
     */
    private var importOwner: String? = null
    private val importScope = app.appScope
    /**
     * Every read-modify-write of importState, importOwner, activeProbe and importJob runs inside
     * this monitor.
     */
    val lock = Any()
    val importState = MutableStateFlow(ImportState())
    val importStateFlow = importState.asStateFlow()

    /**
     * Busy while an import runs or while a reservation is held.
     */
    fun isBusy(): Boolean = synchronized(lock) { importState.value.running || importOwner != null }

    /**
     * True only for the current token holder, and only while its reserved import has not started
     * running.
     */
    fun isReservedBy(owner: String): Boolean =
        synchronized(lock) { importOwner == owner && !importState.value.running }

    /**
     * Does nothing for a stale or unknown token, so a late release cannot clear a newer
     * reservation.
     */
    fun release(owner: String) {
        synchronized(lock) {
            if (importOwner == owner) {
                importOwner = null
                importState.value = importState.value.copy(legacyBusy = false)
            }
        }
    }

    /**
     * Returns a fresh token, or null when busy; the nested isBusy call takes the same reentrant
     * monitor again.
     */
    fun reserve(): String? {
        return synchronized(lock) {
            if (isBusy()) return null
            UUID.randomUUID().toString().also {
                importOwner = it
                // Resets any previous import's state so screens see only the reservation.
                importState.value = ImportState(legacyBusy = true)
            }
        }
    }

    /** Publishes a request for the running import and waits up to two minutes for its answer. */
    suspend fun probeSource(
        importId: String,
        name: String,
        url: String,
        shouldSync: Boolean,
    ): Boolean {
        // A unique key lets the answer and the cleanup match this probe rather than a later one.
        val key = UUID.randomUUID().toString()
        val completion = CompletableDeferred<Boolean>()
        synchronized(lock) {
            // Throws IllegalStateException unless this import is the one currently running.
            check(importState.value.operation == importId && importState.value.running)
            activeProbe = key to completion
            importState.value =
                importState.value.copy(prompt = SourceRequest(key, name, url, shouldSync))
        }
        return try {
            // 120,000 ms is two minutes; a timeout yields null and counts as a refusal.
            withTimeoutOrNull(120_000L) { completion.await() } ?: false
        } finally {
            synchronized(lock) {
                // Clears the slot only if no newer probe has replaced it.
                if (activeProbe?.first == key) activeProbe = null
                // Removes the prompt only while this import still owns the state.
                if (importState.value.operation == importId) {
                    importState.value = importState.value.copy(prompt = null)
                }
            }
        }
    }

    /**
     * Runs runImport in the caller's coroutine as this manager's import: the state names it, its
     * list and the generation it builds on, so its progress and result reach the screens that
     * collect importState (Home's refresh status, the catalogue), and importJob can cancel it.
     * Returns the failure message, or null once the import is finished.
     */
    suspend fun runCurrentImport(
        importId: String,
        sourceName: String,
        sourceId: String,
        generation: String?,
        config: SourceConfig,
    ): Int? {
        synchronized(lock) {
            importJob = coroutineContext[Job]
            // Starts a fresh running state; legacyBusy records whether a reservation is held.
            importState.value = ImportState(importId, sourceId, true, message = R.string.importing, legacyBusy = importOwner != null, baseGeneration = generation)
        }
        // On failure the message is the string resource that runImport stored in the state.
        return if (runImport(importId, sourceName, sourceId, config)) null else importState.value.message
    }

    suspend fun runImport(
        importId: String,
        sourceName: String,
        sourceId: String,
        config: SourceConfig,
    ): Boolean {
        // New channels are staged under this id and become part of the catalog only through
        // finishImport.
        val tempId = UUID.randomUUID().toString()
        var source: SavedImportTarget? = null
        var completed = false
        var restored = false
        var committedLive = false
        // Restores the last selection only when the saved target used the same config; any failure
        // reading it gives null.
        val savedSelection =
            runCatching {
                importStateHolder.lastTarget()?.takeIf { it.source == config }?.configuration
            }.getOrNull()
        try {
            val prepared = catalog.prepareSource(catalog.buildSource(config, sourceName, sourceId))
            source = prepared
            val existingId = catalog.findExistingSourceId(prepared)
            val context = coroutineContext
            // Xtream sources write in batches of 500 channels, all other kinds in batches of 100.
            val batchSize = if (config.kind == "xtream") 500 else 100
            val batch = ArrayList<SourceChannel>(batchSize)
            var imported = 0L
            var lastProgress = 0L
            var hlsUrl = if (config.kind == "m3u") config.address else null

            // Writes the pending batch and reports progress at most every 500 ms.
            fun flush() {
                // Checks for cancellation before every write, including when the batch is empty.
                context.ensureActive()
                if (batch.isNotEmpty()) {
                    catalog.insertChannels(tempId, batch, source = checkNotNull(source))
                    imported += batch.size.toLong()
                    batch.clear()
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    // The first write of exactly 100 channels reports at once; because
                    // lastProgress starts at 0, the first write also reports once 500 ms have
                    // passed since boot.
                    if (imported == 100L || elapsedRealtime - lastProgress >= 500L) {
                        lastProgress = elapsedRealtime
                        updateState(importId) { it.copy(imported = imported) }
                    }
                }
            }

            // Each parsed item must be a SourceChannel; a full batch is written straight away.
            val emit: (Any?) -> Unit = { item ->
                batch.add(item as SourceChannel)
                if (batch.size >= batchSize) flush()
            }

            val counts =
                try {
                    if (config.kind == "xtream") {
                        val client = SourceHelper(config)

                        // Imports one category; on I/O or state errors the previous channels of that type are copied back.
                        fun importCategory(type: String): ParseResult {
                            try {
                                // Channels of this type stream through emit; cancellation is
                                // checked through the callback.
                                val categoryCounts = client.loadCategoryStreams(type, { context.ensureActive() }, emit)
                                flush()
                                val previousId =
                                    if (committedLive && existingId != null) source?.sourceId else existingId
                                // When shouldRestore approves, the staged channels of this type
                                // are swapped for a copy of the previous ones.
                                if (previousId != null && catalog.shouldRestore(previousId, tempId, type)) {
                                    catalog.deleteChannels(tempId, type)
                                    catalog.copyChannels(previousId, tempId, type)
                                    restored = true
                                }
                                return categoryCounts
                            } catch (e: Exception) {
                                // Only I/O and state errors are recovered; cancellation and every
                                // other exception propagate.
                                if (e is CancellationException || (e !is IOException && e !is IllegalStateException)) {
                                    throw e
                                }
                                // Drops the unwritten channels and the partly staged rows of this
                                // type before copying the old ones back.
                                batch.clear()
                                catalog.deleteChannels(tempId, type)
                                val previousId = if (committedLive) checkNotNull(source?.sourceId) else sourceId
                                catalog.copyChannels(previousId, tempId, type)
                                restored = true
                                // A recovered category adds nothing to the totals.
                                return ParseResult(0L, 0L)
                            }
                        }

                        // Authentication also streams the live channels.
                        val liveCounts = client.authenticate({ context.ensureActive() }, emit)
                        flush()
                        // If the live list must be restored, the import fails instead of replacing
                        // existing live channels.
                        if (existingId != null && catalog.shouldRestore(existingId, tempId, "live")) {
                            throw CatalogIncompleteException()
                        }
                        if (liveCounts.valid > 0L) {
                            // Runs without cancellation so that source and committedLive always
                            // change together.
                            withContext(NonCancellable) {
                                source = catalog.commitLive(tempId, prepared)
                                committedLive = true
                            }
                        }
                        updateState(importId) { it.copy(message = R.string.loading_movies) }
                        val movieCounts = importCategory("movie")
                        flush()
                        updateState(importId) { it.copy(message = R.string.loading_series) }
                        val seriesCounts = importCategory("series")
                        ParseResult(
                            liveCounts.valid + movieCounts.valid + seriesCounts.valid,
                            liveCounts.invalid + movieCounts.invalid + seriesCounts.invalid,
                        )
                    } else {
                        // A file opens through the content resolver, where a null stream counts as
                        // an I/O error; local opens a device file; any other kind is downloaded.
                        val playlist =
                            when (config.kind) {
                                "file" -> {
                                    val stream =
                                        app.contentResolver.openInputStream(Uri.parse(config.address))
                                            ?: throw IOException()
                                    PlaylistStream(stream.bufferedReader(), null)
                                }
                                "local" ->
                                    PlaylistStream(DeviceStore(app, 1).openProtectedFile(config.address).bufferedReader(), null)
                                else ->
                                    PlaylistDownloader().download(config.address)
                            }
                        // Only a downloaded playlist can set this URL; file and local streams
                        // clear it.
                        hlsUrl = playlist.url
                        // The reader is closed after parsing, even when parsing throws.
                        playlist.reader.use { reader ->
                            // An HLS playlist throws HlsPlaylistException, which the outer handler
                            // turns into a single stream.
                            val toChannel = ChannelInvokeAdapter(emit, 0)
                            val result = AppUtils.parsePlaylist(reader, hlsUrl, { context.ensureActive() }) { toChannel(it) }
                            ParseResult(result.valid, result.invalid)
                        }
                    }
                } catch (e: HlsPlaylistException) {
                    // Not a playlist: keep the URL as a single HLS stream.
                    val url = hlsUrl ?: throw e
                    batch.clear()
                    // Discards anything already staged, so the import holds exactly one channel.
                    catalog.clearChannels(tempId)
                    imported = 0L
                    batch.add(SourceChannel("HLS", "", url))
                    ParseResult(1L, 0L)
                }
            // Writes the last partial batch, or the single HLS channel.
            flush()
            // An import with no valid channels always fails.
            if (counts.valid == 0L) throw EmptyPlaylistException()
            // For m3u sources with earlier data, an incomplete result fails rather than replacing
            // that data.
            if (config.kind == "m3u" && existingId != null && catalog.shouldRestore(existingId, tempId, null)) {
                throw CatalogIncompleteException()
            }
            // Last cancellation point; after it the finish runs to the end.
            context.ensureActive()
            withContext(NonCancellable) {
                // Runs without cancellation so that finishing and completed = true cannot come
                // apart.
                catalog.finishImport(tempId, checkNotNull(source), committedLive, restored, savedSelection)
                completed = true
                updateState(importId) { it.copy(imported = counts.valid) }
            }
        } catch (e: Exception) {
            // The exception is handed to the dispatcher, which returns the state that records this
            // failure.
            updateState(importId) { CallbackDispatcher(selector = 7, target = e)(it) as ImportState }
        } finally {
            withContext(NonCancellable) {
                // Removes staged rows of any import that did not finish; this runs even under
                // cancellation.
                if (!completed) catalog.clearChannels(tempId)
                updateState(importId) { it.copy(running = false) }
            }
        }
        return completed
    }

    private fun updateState(
        importId: String,
        transform: (ImportState) -> ImportState,
    ) {
        synchronized(lock) {
            // Updates from an import that is no longer current are dropped.
            if (importState.value.operation == importId) importState.value = transform(importState.value)
        }
    }
}
