package app.ui

import android.net.Uri
import android.os.SystemClock
import app.backup.AppContainer
import app.backup.RestoreRequiredException
import app.backup.SourceEntity
import app.home.ChannelItem
import app.home.ImportCounts
import app.home.InvalidPlaylistException
import app.home.NotPlaylistException
import app.home.SourceConfig
import app.importstate.ImportStateHolder
import app.importstate.PlaylistStream
import app.importstate.SourceRequest
import app.importstate.XtreamClient
import app.net.PlaylistDownloader
import app.parser.MalformedPlaylistException
import app.parser.UnrecognizedFormatException
import app.playlist.PlaylistParser
import app.storage.LocalFileStore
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

/**
 * Runs at most one import at a time: reserve() hands out an owner token, and a running import can
 * ask the UI a question through probeSource().
 */
class AppViewModel(
    private val app: GrnApplication,
    private val catalog: AppContainer,
    private val importStateHolder: ImportStateHolder = ImportStateHolder(app),
) {
    var importJob: Job? = null
    private var activeProbe: Pair<String, CompletableDeferred<Boolean>>? = null
    private var importOwner: String? = null
    private val importScope = app.appScope
    private val lock = Any()
    val importState = MutableStateFlow(ImportState())
    val favorites = importState.asStateFlow()

    fun isBusy(): Boolean = synchronized(lock) { importState.value.running || importOwner != null }

    fun isReservedBy(owner: String): Boolean =
        synchronized(lock) { importOwner == owner && !importState.value.running }

    fun release(owner: String) {
        synchronized(lock) {
            if (importOwner == owner) {
                importOwner = null
                importState.value = importState.value.copy(reserved = false)
            }
        }
    }

    /**
     * Returns null while an import is running or reserved. Otherwise it stores a fresh token and
     * replaces the whole state, which discards the previous import's result.
     */
    fun reserve(): String? {
        return synchronized(lock) {
            if (isBusy()) return null
            UUID.randomUUID().toString().also {
                importOwner = it
                importState.value = ImportState(reserved = true)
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
        // A per-call key, so the finally block only clears activeProbe if no newer probe has taken
        // its place.
        val key = UUID.randomUUID().toString()
        val completion = CompletableDeferred<Boolean>()
        synchronized(lock) {
            // Fails with IllegalStateException unless this import is the current one and is still
            // running.
            check(importState.value.importId == importId && importState.value.running)
            activeProbe = key to completion
            importState.value =
                importState.value.copy(pendingRequest = SourceRequest(key, name, url, shouldSync))
        }
        return try {
            // A timeout counts as a "no" answer.
            withTimeoutOrNull(120_000L) { completion.await() } ?: false
        } finally {
            synchronized(lock) {
                if (activeProbe?.first == key) activeProbe = null
                // Only clears the request if the state still belongs to this import; a later
                // reserve() may have replaced it.
                if (importState.value.importId == importId) {
                    importState.value = importState.value.copy(pendingRequest = null)
                }
            }
        }
    }

    suspend fun runImport(
        importId: String,
        sourceName: String,
        sourceId: String,
        config: SourceConfig,
    ) {
        // Channels are written under this temporary id and deleted in the finally block unless
        // finishImport has completed.
        val tempId = UUID.randomUUID().toString()
        var source: SourceEntity? = null
        var completed = false
        var restored = false
        var committedLive = false
        // The previous selection is reused only for an identical config; a failure to read it just
        // means no selection.
        val savedSelection =
            runCatching {
                importStateHolder.lastTarget()?.takeIf { it.source == config }?.configuration
            }.getOrNull()
        try {
            val prepared = catalog.prepareSource(catalog.buildSource(config, sourceName, sourceId))
            source = prepared
            val existingId = catalog.findExistingSourceId(prepared)
            val context = coroutineContext
            val batchSize = if (config.type == "xtream") 500 else 100
            val batch = ArrayList<ChannelItem>(batchSize)
            var imported = 0L
            var lastProgress = 0L
            var hlsUrl = if (config.type == "m3u") config.url else null

            // Writes the pending batch and reports progress at most every 500 ms.
            fun flush() {
                // Each batch boundary is a cancellation point, so a cancelled import stops before
                // writing the next batch.
                context.ensureActive()
                if (batch.isNotEmpty()) {
                    catalog.insertChannels(tempId, batch, source = checkNotNull(source))
                    imported += batch.size.toLong()
                    batch.clear()
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    // The first report goes out when the count reaches exactly 100; after that,
                    // reports come at most every 500 ms.
                    if (imported == 100L || elapsedRealtime - lastProgress >= 500L) {
                        lastProgress = elapsedRealtime
                        updateState(importId) { it.copy(imported = imported) }
                    }
                }
            }

            val emit: (ChannelItem) -> Unit = { item ->
                batch.add(item)
                if (batch.size >= batchSize) flush()
            }

            val counts =
                try {
                    if (config.type == "xtream") {
                        val client = XtreamClient(config)

                        // Imports one category; on I/O or state errors the previous channels of that type are copied back.
                        fun importCategory(type: String): ImportCounts {
                            try {
                                val categoryCounts = client.fetchCategory(type, { context.ensureActive() }, emit)
                                flush()
                                // Once live channels have been committed over an existing source,
                                // that source's earlier rows are found under the committed id.
                                val previousId =
                                    if (committedLive && existingId != null) source?.id else existingId
                                if (previousId != null && catalog.shouldRestore(previousId, tempId, type)) {
                                    catalog.deleteChannels(tempId, type)
                                    catalog.copyChannels(previousId, tempId, type)
                                    restored = true
                                }
                                return categoryCounts
                            } catch (e: Exception) {
                                // java.util.concurrent.CancellationException is an
                                // IllegalStateException, so it must be rethrown before the I/O and
                                // state cases are handled.
                                if (e is CancellationException || (e !is IOException && e !is IllegalStateException)) {
                                    throw e
                                }
                                // Drops the partial batch and this category's new rows, then
                                // copies the previous ones back. The category then counts as zero
                                // added.
                                batch.clear()
                                catalog.deleteChannels(tempId, type)
                                val previousId = if (committedLive) checkNotNull(source?.id) else sourceId
                                catalog.copyChannels(previousId, tempId, type)
                                restored = true
                                return ImportCounts(0L, 0L)
                            }
                        }

                        val liveCounts = client.fetchLive({ context.ensureActive() }, emit)
                        flush()
                        if (existingId != null && catalog.shouldRestore(existingId, tempId, "live")) {
                            throw RestoreRequiredException()
                        }
                        // Commits only when at least one live channel was added. NonCancellable
                        // keeps the commit and committedLive from being split.
                        if (liveCounts.added > 0L) {
                            withContext(NonCancellable) {
                                source = catalog.commitLive(tempId, prepared)
                                committedLive = true
                            }
                        }
                        updateState(importId) { it.copy(category = "movie") }
                        val movieCounts = importCategory("movie")
                        flush()
                        updateState(importId) { it.copy(category = "series") }
                        val seriesCounts = importCategory("series")
                        ImportCounts(
                            liveCounts.added + movieCounts.added + seriesCounts.added,
                            liveCounts.skipped + movieCounts.skipped + seriesCounts.skipped,
                        )
                    } else {
                        val playlist =
                            when (config.type) {
                                "file" -> {
                                    val stream =
                                        app.contentResolver.openInputStream(Uri.parse(config.url))
                                            ?: throw IOException()
                                    PlaylistStream(stream.bufferedReader(), null)
                                }
                                "local" ->
                                    PlaylistStream(LocalFileStore(app, 1).open(config.url).bufferedReader(), null)
                                else ->
                                    PlaylistDownloader(9).download(config.url) { downloaded ->
                                        updateState(importId) { it.copy(downloaded = downloaded) }
                                    }
                            }
                        // For every non-xtream type, this replaces the m3u URL with the stream's
                        // URL.
                        hlsUrl = playlist.url
                        playlist.reader.use { reader ->
                            val result =
                                try {
                                    PlaylistParser.parse(reader, hlsUrl, { context.ensureActive() }) { emit(it) }
                                } catch (e: UnrecognizedFormatException) {
                                    // Rethrown as NotPlaylistException so the outer handler can
                                    // fall back to a single stream.
                                    throw NotPlaylistException()
                                } catch (e: MalformedPlaylistException) {
                                    throw InvalidPlaylistException(e.partial)
                                }
                            ImportCounts(result.added, result.skipped)
                        }
                    }
                } catch (e: NotPlaylistException) {
                    // Not a playlist: keep the URL as a single HLS stream.
                    val url = hlsUrl ?: throw e
                    batch.clear()
                    // Removes anything already parsed. The single HLS entry is written by the
                    // flush below.
                    catalog.clearChannels(tempId)
                    imported = 0L
                    batch.add(ChannelItem("HLS", "", url))
                    ImportCounts(1L, 0L)
                }
            flush()
            // An empty result is reported as an error, so nothing is committed.
            if (counts.added == 0L) throw NoChannelsException()
            // A null type asks for the restore check across all channels of the source.
            if (config.type == "m3u" && existingId != null && catalog.shouldRestore(existingId, tempId, null)) {
                throw RestoreRequiredException()
            }
            // The last cancellation point; after this, the finish step runs to completion.
            context.ensureActive()
            withContext(NonCancellable) {
                catalog.finishImport(tempId, checkNotNull(source), committedLive, restored, savedSelection)
                completed = true
                updateState(importId) { it.copy(imported = counts.added) }
            }
        } catch (e: Exception) {
            // Every failure is stored in the state rather than rethrown.
            updateState(importId) { it.copy(error = e) }
        } finally {
            withContext(NonCancellable) {
                if (!completed) catalog.clearChannels(tempId)
                updateState(importId) { it.copy(running = false) }
            }
        }
    }

    private fun updateState(
        importId: String,
        transform: (ImportState) -> ImportState,
    ) {
        synchronized(lock) {
            // Updates for an import that is no longer current are dropped.
            if (importState.value.importId == importId) importState.value = transform(importState.value)
        }
    }
}
