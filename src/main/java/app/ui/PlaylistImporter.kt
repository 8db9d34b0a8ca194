/*
 * Runs one playlist import as a suspend function of a CoroutineScope. It first resolves the saved
 * import target, then either streams a fetched playlist through parsePlaylist or, for "xtream"
 * sources, loads live, movie and series streams through SourceHelper. Parsed channels collect in
 * one shared batch list, which flushBatch writes into the current generation while it adds to a
 * shared item count and throttles progress updates. Target, generation id and the authorized and
 * written flags travel in Ref holders, so the sinks, flushBatch and the caller all read and change
 * the same values. An empty import, or one where shouldKeepPrevious favours the previous
 * generation, ends in an exception.
 */
package app.ui

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import app.backup.BackupException
import app.backup.SavedImportTarget
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m3u.PlaylistParseException
import m3u.UnsupportedPlaylistException
import parser.parsePlaylist
import app.importstate.SourceHelper
import app.home.ChannelItem
import source.EntryCallback
import source.ParseFailedException
import app.home.RetryableException
import app.home.SourceChannel
import app.home.SourceConfig

/**
 * Each Ref parameter is the caller's own holder, so any target, generation or flag change made
 * during invoke stays visible to the caller after invoke returns or throws.
 */
class PlaylistImporter(
    private val source: ImportSelection?,
    private val resumeFromCurrent: Boolean,
    private val viewModel: LibraryViewModel,
    private val config: SourceConfig,
    private val defaultId: String,
    private val targetRef: Ref.ObjectRef<SavedImportTarget?>,
    private val generationRef: Ref.ObjectRef<String>,
    private val fetchStep: FetchPlaylistCoroutine,
    private val authorizedFlag: Ref.BooleanRef,
    private val payload: Any,
    private val writtenFlag: Ref.BooleanRef,
    private val restoreGeneration: String?
) : suspend (CoroutineScope) -> ChannelItem {

    /**
     * Returns the imported and skipped totals reported by the parsers, not the count of rows
     * written. It can throw MissingTargetException, EmptyImportException or BackupException(0)
     * besides parser and network failures.
     */
    override suspend fun invoke(scope: CoroutineScope): ChannelItem {
        val database = viewModel.database
        val target: SavedImportTarget
        // Without a selected source, the target comes straight from config: the current one when
        // resuming, otherwise the one keyed by defaultId.
        if (this.source == null) {
            target = if (this.resumeFromCurrent) {
                database.currentTarget(this.config)
            } else {
                database.targetFor(this.config, this.defaultId)
            }
        } else {
            val sourceId = this.source.sourceId
            val sourceGeneration = this.source.generation
            val writableDatabase: SQLiteDatabase = database.writableDatabase
            writableDatabase.beginTransaction()
            // The target is only resolved while the selected source and generation are still the active ones
            val resolved: SavedImportTarget? = try {
                // If another source or generation became active meanwhile, nothing has been
                // written, so the transaction is still marked successful and the null result
                // becomes MissingTargetException below.
                if (database.activeSourceId() != sourceId || database.activeGeneration() != sourceGeneration) {
                    writableDatabase.setTransactionSuccessful()
                    null
                } else {
                    val found = if (this.resumeFromCurrent) {
                        database.currentTarget(this.config)
                    } else {
                        database.targetFor(this.config, sourceId)
                    }
                    writableDatabase.setTransactionSuccessful()
                    found
                }
            } finally {
                // Runs even when a lookup throws; setTransactionSuccessful was not reached in that
                // case, so the transaction is rolled back.
                writableDatabase.endTransaction()
            }
            target = resolved ?: throw MissingTargetException()
        }
        // This must be set before any flush, because flushBatch fails its checkNotNull on an empty
        // targetRef.
        this.targetRef.element = target
        // Read once, before this import writes anything, so every later shouldKeepPrevious check
        // compares against the same earlier generation.
        val previous = database.previousGeneration(target)
        if (this.source != null && this.config.kind == "file") {
            // runCatching swallows any failure, so a URI whose permission cannot be persisted does
            // not stop the import.
            runCatching {
                this.viewModel.appContext().contentResolver.takePersistableUriPermission(Uri.parse(this.config.address), 1)
            }
        }
        this.viewModel.importError.value = null
        // Holds the URL for the HLS fallback: the configured address for "m3u", replaced by the
        // fetched URL once the fetch succeeds. It is null for other kinds, so the fallback
        // rethrows.
        val manualMode = Ref.ObjectRef<String?>()
        manualMode.element = if (this.config.kind == "m3u") {
            this.config.address
        } else {
            null
        }
        val batchSize = if (this.config.kind == "xtream") 500 else 100
        val batch = ArrayList<SourceChannel>(batchSize)
        val itemCount = Ref.LongRef()
        val lastEmitTime = Ref.LongRef()
        // Captured so that the sinks and flushBatch can check for cancellation between batches.
        val context = coroutineContext
        val result: ChannelItem = try {
            if (this.config.kind != "xtream") {
                val fetched = this.fetchStep()
                // use closes the reader whether parsing finishes or throws.
                fetched.reader.use { reader ->
                    manualMode.element = fetched.url
                    val progress = ChannelInvokeAdapter(11, context)
                    val sink = PlaylistEntrySink(
                        batch,
                        context,
                        this.viewModel,
                        this.generationRef,
                        this.targetRef,
                        itemCount,
                        this.config,
                        this.authorizedFlag,
                        target,
                        lastEmitTime,
                        this.payload
                    )
                    // An unsupported format turns into RetryableException, which the HLS fallback
                    // below catches. Other parse errors become ParseFailedException, which keeps
                    // the recoverable flag.
                    val parseResult = try {
                        parsePlaylist(reader, fetched.url, progress, EntryCallback(sink, 0))
                    } catch (unsupported: UnsupportedPlaylistException) {
                        throw RetryableException()
                    } catch (failure: PlaylistParseException) {
                        throw ParseFailedException(failure.recoverable)
                    }
                    ChannelItem(parseResult.imported, parseResult.skipped)
                }
            } else {
                val container = SourceHelper(this.config)
                val liveSink = ImportStateUpdate(
                    batch,
                    batchSize,
                    context,
                    this.viewModel,
                    this.generationRef,
                    this.targetRef,
                    itemCount,
                    this.config,
                    this.authorizedFlag,
                    target,
                    lastEmitTime,
                    this.payload
                )
                val parseResult = container.authenticate(ChannelInvokeAdapter(10, context), liveSink)
                // Writes the remaining live channels so that the shouldKeepPrevious comparison
                // sees the whole live category.
                flushBatch(
                    batch,
                    context,
                    this.viewModel,
                    this.generationRef,
                    this.targetRef,
                    itemCount,
                    this.config,
                    this.authorizedFlag,
                    target,
                    lastEmitTime,
                    this.payload
                )
                if (previous != null && database.shouldKeepPrevious(previous, this.generationRef.element, "live")) {
                    throw BackupException(0)
                }
                // Promotion runs under NonCancellable so that a cancellation cannot stop it
                // halfway. It is skipped when no live channel was imported.
                if (parseResult.imported > 0L) {
                    val newGeneration = UUID.randomUUID().toString()
                    withContext(
                        NonCancellable,
                        PromoteGenerationTask(
                            this.viewModel,
                            this.generationRef,
                            newGeneration,
                            target,
                            this.targetRef,
                            this.authorizedFlag,
                            null
                        )
                    )
                }
                // Phase updates are launched on viewModelScope and are not awaited, so the import
                // continues at once.
                this.viewModel.viewModelScope.launch(block = ImportPhaseUpdate(this.viewModel, this.payload, null, 2))
                // A failing movie or series category returns zero totals instead of throwing when
                // the error is I/O or IllegalStateException, so one category cannot end the whole
                // import.
                val movies = importCategory(
                    container, liveSink, this.authorizedFlag, previous, this.targetRef, this.viewModel,
                    this.generationRef, this.writtenFlag, this.restoreGeneration, this.config, batch, context,
                    itemCount, target, lastEmitTime, this.payload, "movie"
                )
                flushBatch(
                    batch,
                    context,
                    this.viewModel,
                    this.generationRef,
                    this.targetRef,
                    itemCount,
                    this.config,
                    this.authorizedFlag,
                    target,
                    lastEmitTime,
                    this.payload
                )
                this.viewModel.viewModelScope.launch(block = ImportPhaseUpdate(this.viewModel, this.payload, null, 3))
                val series = importCategory(
                    container, liveSink, this.authorizedFlag, previous, this.targetRef, this.viewModel,
                    this.generationRef, this.writtenFlag, this.restoreGeneration, this.config, batch, context,
                    itemCount, target, lastEmitTime, this.payload, "series"
                )
                ChannelItem(
                    parseResult.imported + movies.imported + series.imported,
                    parseResult.skipped + movies.skipped + series.skipped
                )
            }
        } catch (fallback: RetryableException) {
            // An unreadable m3u source is kept as a single HLS stream
            if (this.authorizedFlag.element) {
                // Once authorized, the batches already live in a forked generation under a
                // replaced target, so the partial catalogue is not swapped for a single stream.
                throw IllegalStateException("Cannot reinterpret an authorized catalogue as HLS")
            }
            // Sources without a fallback URL, which includes every non-m3u source that failed
            // before a fetch, rethrow the original exception.
            val hlsUrl: String = manualMode.element ?: throw fallback
            // Drops unflushed items and rows already written to this generation, and resets the
            // count so that the next flush counts only the one HLS channel.
            batch.clear()
            database.clearGeneration(this.generationRef.element)
            itemCount.element = 0L
            batch.add(SourceChannel("HLS", "", hlsUrl))
            ChannelItem(1L, 0L)
        }

        // Writes whatever is still batched, including the single HLS channel from the fallback.
        flushBatch(
            batch,
            context,
            this.viewModel,
            this.generationRef,
            this.targetRef,
            itemCount,
            this.config,
            this.authorizedFlag,
            target,
            lastEmitTime,
            this.payload
        )

        // Uses the parser totals, so a source that parsed but produced no entries fails here even
        // when nothing was skipped.
        if (result.imported == 0L) {
            throw EmptyImportException()
        }

        // Only m3u imports that never forked compare the whole generation, with a null category,
        // against the previous one.
        if (this.config.kind == "m3u" && previous != null && !this.authorizedFlag.element) {
            if (database.shouldKeepPrevious(previous, this.generationRef.element, null)) {
                throw BackupException(0)
            }
        }
        // A cancelled import throws here instead of returning a result.
        context.ensureActive()
        return result
    }

    companion object {
        /**
         * Loads one category, writes it, and then decides whether to keep it or copy the category
         * back from an earlier generation; writtenFlag records any such copy.
         */
        private fun importCategory(
            container: SourceHelper,
            loader: Function1<*, *>,
            authorizedFlag: Ref.BooleanRef,
            previous: String?,
            targetRef: Ref.ObjectRef<SavedImportTarget?>,
            viewModel: LibraryViewModel,
            generationRef: Ref.ObjectRef<String>,
            writtenFlag: Ref.BooleanRef,
            restoreGeneration: String?,
            config: SourceConfig,
            list: ArrayList<SourceChannel>,
            context: CoroutineContext,
            itemCount: Ref.LongRef,
            target: SavedImportTarget,
            lastEmitTime: Ref.LongRef,
            payload: Any,
            category: String
        ): ChannelItem {
            val database = viewModel.database
            try {
                val totals = container.loadCategoryStreams(category, ChannelInvokeAdapter(12, context), loader)

                flushBatch(
                    list, context, viewModel, generationRef, targetRef, itemCount, config, authorizedFlag, target, lastEmitTime, payload
                )
                // After a fork the comparison uses the target's base generation instead of
                // previous. If that base is null, the check is skipped.
                val keepFrom: String? = if (authorizedFlag.element && previous != null) {
                    targetRef.element?.baseGeneration
                } else {
                    previous
                }
                // A category that came back worse than before is restored from the previous generation
                if (keepFrom != null && database.shouldKeepPrevious(keepFrom, generationRef.element, category)) {
                    database.clearCategory(generationRef.element, category)
                    database.restoreCategory(keepFrom, generationRef.element, category)
                    writtenFlag.element = true
                }
                return totals
            } catch (e: Exception) {
                // java.util.concurrent.CancellationException extends IllegalStateException, so
                // cancellation has to be tested first or it would be swallowed. Only I/O and other
                // IllegalStateException failures are handled, and only while the active config is
                // still this one when restoring.
                if (e is CancellationException ||
                    (e !is IOException && e !is IllegalStateException) ||
                    (restoreGeneration != null && viewModel.activeConfig != config)
                ) {
                    throw e
                }

                // Discards unflushed items and any rows of this category already written, so a
                // half-loaded category never stays in the generation.
                list.clear()
                database.clearCategory(generationRef.element, category)

                if (restoreGeneration != null) {
                    // A missing base generation after a fork throws from inside this handler, so
                    // that case still fails the import.
                    val keepFrom: String = if (authorizedFlag.element) {
                        targetRef.element?.baseGeneration
                            ?: throw IllegalStateException("Required value was null.")
                    } else {
                        restoreGeneration
                    }

                    database.restoreCategory(keepFrom, generationRef.element, category)
                }

                writtenFlag.element = true

                // Zero totals keep the failed category out of the final sum.
                return ChannelItem(0L, 0L)
            }
        }

        /**
         * Does nothing for an empty list, so progress updates also come only from non-empty
         * flushes.
         */
        internal fun flushBatch(
            list: ArrayList<SourceChannel>,
            context: CoroutineContext,
            viewModel: LibraryViewModel,
            generationRef: Ref.ObjectRef<String>,
            targetRef: Ref.ObjectRef<SavedImportTarget?>,
            itemCount: Ref.LongRef,
            config: SourceConfig,
            authorizedFlag: Ref.BooleanRef,
            target: SavedImportTarget,
            lastEmitTime: Ref.LongRef,
            payload: Any
        ) {
            if (!list.isEmpty()) {
                // Checked before inserting, so a cancelled import writes no further rows.
                context.ensureActive()
                val database = viewModel.database
                val generation = generationRef.element
                database.insertChannels(generation, list, target = checkNotNull(targetRef.element))
                itemCount.element += list.size.toLong()
                list.clear()
                // Only non-xtream imports fork here; xtream promotion is done by invoke. An
                // authorized import refreshes its target on every flush.
                if (config.kind != "xtream") {
                    if (authorizedFlag.element) {
                        database.refreshTarget(generationRef.element, checkNotNull(targetRef.element), false)
                    } else if (itemCount.element >= 100L) {
                        // After the first hundred items the import moves to a fresh generation
                        val newGeneration = UUID.randomUUID().toString()
                        // The fork happens once, at the first flush that takes the count to 100 or
                        // more; with batches of 60 that is the second flush, at 120. A null result
                        // keeps the old generation, and the next flush tries again.
                        val replaced = database.forkGeneration(generationRef.element, newGeneration, target, false, false, false)
                        if (replaced != null) {
                            targetRef.element = replaced
                            generationRef.element = newGeneration
                            authorizedFlag.element = true
                        }
                    }
                }
                val now = SystemClock.elapsedRealtime()
                // Emits when the count is exactly 100 or at least 500 ms have passed since the
                // last emit. A count that jumps from 60 to 120 relies on the timer alone.
                if (itemCount.element == 100L || now - lastEmitTime.element >= 500L) {
                    lastEmitTime.element = now
                    val count = itemCount.element
                    // A database snapshot is sent only for authorized non-xtream imports;
                    // otherwise the update carries null.
                    val snapshot = if (authorizedFlag.element && config.kind != "xtream") {
                        database.progressSnapshot()
                    } else null
                    viewModel.viewModelScope.launch(
                        block = ImportProgressUpdate(viewModel, payload, count, snapshot, config, null)
                    )
                }
            }
        }
    }
}
