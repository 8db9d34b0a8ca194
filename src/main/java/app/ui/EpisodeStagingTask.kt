/*
 * Runs one of three background jobs behind a single suspend run() call, picked by the constructor
 * used: checking that a series entry still matches the active source and loading its programmes,
 * downloading a series' episodes and swapping them into the live catalog, or reading one page of
 * channels. Each constructor stores a variant number and three untyped slots, and run() casts the
 * slots back by variant, so the slot order in every constructor must match the casts in run(). The
 * episode job fetches from an xtream server into a staging generation. It then validates every
 * staged row and moves the rows into the live generation inside one database transaction, checking
 * for cancellation between steps.
 */
package app.ui

import android.content.ContentValues
import androidx.lifecycle.y0_2
import codec.ChannelDecoder
import app.backup.AppContainer
import app.backup.CatalogStaging
import data.ChannelIndexer
import app.backup.ChannelPage
import app.backup.EpisodeGroup
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.SeriesActivity
import kotlinx.coroutines.ensureActive
import app.home.SourceChannel
import app.home.SourceConfig
import net.HttpFetcher
import app.importstate.SourceHelper
import remote.XtreamClient
import request.XtreamQuery
import stream.StreamCallback
import app.iptv.AppUtils
import xtream.EpisodeCollector
import app.iptv.NetworkSource
import xtream.ScopeKeys
import xtream.SeriesInfoHandler
import xtream.XtreamAction
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * seriesId doubles as the page position for variant 2; subject, target and extra only make sense
 * together with variant.
 */
class EpisodeStagingTask private constructor(
    private val variant: Int,
    private val seriesId: Long,
    private val subject: Any?,
    private val target: Any?,
    private val extra: Any?
) {
    /**
     * Variant 2 keeps position in the seriesId field and puts activity, key and limit in the
     * slots, where run() reads them back as SeriesActivity, String? and Int?.
     */
    constructor(activity: SeriesActivity, key: String?, position: Long, limit: Int?) :
        this(2, position, activity, key, limit)

    /**
     * Variant 1: the pair carries the live generation first and the series channel second.
     */
    constructor(request: Pair<String, SourceChannel>, activity: SeriesActivity, staging: String, seriesId: Long) :
        this(1, seriesId, request, activity, staging)

    constructor(repository: AppContainer, seriesId: Long, channel: SourceChannel, application: GrnApplication) :
        this(0, seriesId, repository, channel, application)

    /**
     * If a slot holds a type other than the one its variant expects, the cast here throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun run(): Any? {
        return when (variant) {
            0 -> loadMatch(
                subject as AppContainer,
                target as SourceChannel,
                extra as GrnApplication
            )

            1 -> {
                stageEpisodes(
                    subject as Pair<String, SourceChannel>,
                    target as SeriesActivity,
                    extra as String
                )
                // Staging reports success as Unit and failure only by throwing.
                Unit
            }

            else -> loadChannelPage(
                subject as SeriesActivity,
                target as String?,
                extra as Int?
            )
        }
    }

    /**
     * Returns the entry, source and programme list only when the stored pair still names this
     * channel, the active source's fingerprint equals channel.sourceKey, and the snapshot check
     * passes both before and after the programme query; otherwise it returns null.
     */
    private suspend fun loadMatch(
        repository: AppContainer,
        channel: SourceChannel,
        application: GrnApplication
    ): Triple<Pair<String, SourceChannel>, SourceConfig, List<*>>? {
        val context = coroutineContext
        try {
            context.ensureActive()
            val entry = repository.loadPair(seriesId)
            if (entry != null) {
                val source = repository.activeSource(false)
                if (source != null && entry.second == channel &&
                    AppUtils.sourceFingerprint(source) == channel.sourceKey &&
                    matchesSnapshot(repository, seriesId, entry, source)
                ) {
                    val store = if (application.demonstrationMode) {
                        application.auxProvider
                    } else {
                        application.sessionCache
                    }
                    // Programmes from the last seven days onwards
                    val programmes = store.getChannelProgrammes(
                        System.currentTimeMillis() - 604800000L,
                        0L,
                        channel.epgId,
                        channel.sourceKey
                    )
                    context.ensureActive()
                    // The programme query can be slow, so the snapshot is checked again; a source
                    // or generation switch during the query discards the result.
                    if (matchesSnapshot(repository, seriesId, entry, source)) {
                        // The server fallback is used only when the local store returned nothing
                        // and the source is xtream.
                        val list: List<*> = if (programmes.isEmpty() && source.type == "xtream") {
                            SourceHelper(source).fetchSimpleDataTable(channel, JobInvoker(22, context))
                        } else {
                            programmes
                        }
                        return Triple(entry, source, list)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; every other exception,
            // including one from the fallback fetch, turns into a null result.
            throw e
        } catch (e: Exception) {
            // Any other failure yields no result
        }
        return null
    }

    /**
     * Does nothing when the source is not xtream or the series belongs to another source
     * fingerprint.
     */
    private suspend fun stageEpisodes(
        request: Pair<String, SourceChannel>,
        activity: SeriesActivity,
        staging: String
    ) {
        val series = request.second
        val generation = request.first
        check(generation == activity.repository.currentGeneration())
        val source = activity.repository.activeSource(false)
            ?: throw IllegalStateException("Missing source")
        val password = source.password
        val username = source.username
        val address = source.address
        val sourceType = source.type
        if (sourceType == "xtream" && series.sourceKey == AppUtils.sourceFingerprint(source)) {
            val episodes = ArrayList<SourceChannel>(100)
            val context = coroutineContext
            val checker = JobInvoker(23, context)
            val collector = EpisodeCollector(episodes, activity, staging, source, generation, 18)
            val account = NetworkSource("xtream", address, username, password)
            val fetcher = HttpFetcher(16)
            val client = XtreamClient(account, fetcher)
            val reference = series.reference()
            val callback = StreamCallback(2, collector)
            require(reference.kind == "series")
            val identity = reference.id
            // "series:123" gives "123", and an id without a colon is kept whole; anything that is
            // not all digits then fails require with IllegalArgumentException.
            val seriesNumber = identity.substringAfter(':', identity)
            require(Regex("[0-9]+").matches(seriesNumber))
            val handler = SeriesInfoHandler(checker, client, callback, reference, 0)
            val fetched = HttpFetcher.fetch(
                fetcher,
                XtreamQuery(account, XtreamAction.SERIES_INFO, seriesNumber),
                checker,
                handler
            ) as Number
            // A zero count from the series-info fetch aborts before any database work.
            if (fetched.toLong() == 0L) {
                throw IllegalStateException("No episodes")
            }
            // Writes the collected episodes into the staging generation, outside the transaction
            // below.
            if (episodes.isNotEmpty()) {
                activity.repository.stageChannels(staging, episodes, source, generation)
            }
            context.ensureActive()
            val repository = activity.repository
            val cipher = repository.cipher
            val parentalLock = repository.parentalLock
            val writableDatabase = repository.writableDatabase
            // Any throw before setTransactionSuccessful leaves the transaction unmarked, so
            // endTransaction in finally rolls back every delete and update below.
            writableDatabase.beginTransaction()
            try {
                context.ensureActive()
                // Staging must differ from the live generation; otherwise the delete below would
                // remove the staged rows themselves.
                check(
                    staging != generation &&
                        repository.currentGeneration() == generation &&
                        repository.activeSource(false) == source
                )
                // Any one of the four pending keys blocks the swap.
                val pending = writableDatabase.rawQuery(
                    "SELECT 1 FROM metadata WHERE key IN ('pending_source','pending_repair','pending_source_target','pending_source_generation') LIMIT 1",
                    null
                ).use { it.moveToFirst() }
                if (pending) {
                    throw IllegalStateException("Another source operation is pending")
                }
                CatalogStaging.claimStaging(writableDatabase, staging)
                val updated = repository.findChannel(seriesId)
                    ?: throw IllegalStateException("Series is no longer available")
                val adult = updated.adult
                val name = updated.name
                val sourceKey = updated.sourceKey
                // The series row must be unchanged and still a series, have a non-empty source
                // key, sit in the live generation and pass the parental lock.
                check(
                    updated == series &&
                        updated.kind == "series" &&
                        sourceKey.isNotEmpty() &&
                        repository.generationOf(seriesId) == generation &&
                        parentalLock.isAllowed(name, adult)
                )
                // Episodes point at the series' parent, or at its own identity when parent is
                // empty.
                val parent = updated.parent.ifEmpty { updated.identity() }
                val scope = ScopeKeys.episodes(sourceKey)
                // Every staged row must belong to this series' episode group
                val staged = writableDatabase.rawQuery(
                    "SELECT name,category,secret,kind,scope,parent,identity FROM channels WHERE generation=? ORDER BY id",
                    arrayOf(staging)
                ).use { cursor ->
                    var count = 0L
                    while (cursor.moveToNext()) {
                        context.ensureActive()
                        // Secret columns are stored encrypted and decrypted before decoding.
                        val episode = ChannelDecoder.decode(
                            cursor.getString(0),
                            cursor.getString(1),
                            cipher.decrypt(cursor.getString(2))
                        )
                        val kind = episode.kind
                        // Both the decoded fields and the stored kind, scope, parent and identity
                        // columns are compared, so one foreign row aborts the whole swap.
                        if (kind != "episode" ||
                            episode.sourceKey != sourceKey ||
                            episode.parent != parent ||
                            cursor.getString(3) != kind ||
                            cursor.getString(4) != scope ||
                            cursor.getString(5) != parent ||
                            cursor.getString(6) != episode.identity()
                        ) {
                            throw IllegalStateException("Episode staging group changed")
                        }
                        // addExact throws ArithmeticException instead of wrapping on overflow.
                        count = Math.addExact(count, 1L)
                    }
                    count
                }
                check(staged > 0L)
                context.ensureActive()
                // Replace the live episodes of this group with the staged rows
                val deleted = writableDatabase.delete(
                    "channels",
                    "generation=? AND kind='episode' AND scope=? AND parent=?",
                    arrayOf(generation, scope, parent)
                )
                val values = ContentValues()
                values.put("generation", generation)
                val updatedRows = writableDatabase.update(
                    "channels",
                    values,
                    "generation=? AND kind='episode' AND scope=? AND parent=?",
                    arrayOf(staging, scope, parent)
                )
                // Every validated staged row must have moved; any difference aborts the
                // transaction.
                check(updatedRows.toLong() == staged)
                // Rebuilds derived data for this episode group only; observers are notified before
                // the commit.
                val result = ChannelIndexer(writableDatabase, cipher, 0)
                    .rebuild(generation, sourceType, true, EpisodeGroup(sourceKey, parent))
                repository.dispatchChanges(result, repository.observers())
                // Repairs are cleared only when something actually changed.
                if (deleted > 0 || updatedRows > 0 || result.count > 0L) {
                    AppContainer.clearRepairs(writableDatabase)
                }
                context.ensureActive()
                // The parental lock is checked again right before commit.
                check(parentalLock.isAllowed(name, adult))
                // Releases this process's claim on the staging generation inside the same
                // transaction.
                writableDatabase.delete(
                    "catalog_staging",
                    "generation=? AND process=?",
                    arrayOf(staging, CatalogStaging.processId)
                )
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
        }
    }

    private fun loadChannelPage(
        activity: SeriesActivity,
        key: String?,
        limit: Int?
    ): ChannelPage {
        val repository = activity.repository
        // channel_id falls back to -1 when the intent lacks it.
        val channelId = activity.intent.getLongExtra("channel_id", -1L)
        val position = seriesId
        // A null key returns an empty page without touching the database.
        return if (key == null) {
            ChannelPage(emptyList(), 0L, 0L)
        } else {
            val readableDatabase = repository.readableDatabase
            // The page query runs inside one transaction, ended in finally whether or not the
            // query throws.
            readableDatabase.beginTransactionNonExclusive()
            try {
                y0_2(
                    readableDatabase,
                    repository.filterSettings().current(),
                    !repository.parentalLock.isEnabled(),
                    repository.pageOptions()
                ).q(key, channelId, position, limit)
            } finally {
                readableDatabase.endTransaction()
            }
        }
    }

    companion object {
        /**
         * True only when the stored pair, the current generation and the active source all still
         * equal the snapshot values, compared with equals.
         */
        fun matchesSnapshot(
            repository: AppContainer,
            seriesId: Long,
            entry: Pair<String, SourceChannel>,
            source: SourceConfig
        ): Boolean {
            return repository.loadPair(seriesId) == entry &&
                repository.currentGeneration() == entry.first &&
                repository.activeSource(false) == source
        }
    }
}
