/*
 * Holds three jobs behind one suspend run(), chosen by the variant number that each secondary
 * constructor fixes: checking a series entry against the repository and loading its programmes,
 * downloading an xtream series' episodes and swapping them into the live catalogue, and reading
 * one page of episodes. The constructor arguments are kept as untyped fields and cast back in
 * run(). Episode staging runs in two phases: episodes are written in batches to a staging
 * generation while the answer streams in. One database transaction then re-checks everything and
 * moves the staged rows into the live generation. fetchEpisodes, episodePage and matchesSnapshot
 * are companion functions.
 */
package app.ui

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.net.ConnectionSpecBuilder
import app.backup.AppContainer
import app.backup.CatalogStaging
import app.backup.SourceDatabase
import app.backup.ChannelPage
import app.backup.ChannelRow
import app.backup.EpisodeGroup
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.SeriesActivity
import kotlinx.coroutines.ensureActive
import app.home.SourceChannel
import app.home.SourceConfig
import app.importstate.SourceHelper
import app.iptv.AppUtils
import app.iptv.NetworkSource
import app.iptv.XtreamEndpoints
import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * The fields have no fixed meaning: variant picks the branch of run(), and subject, target and
 * extra hold that branch's arguments in constructor order. seriesId is the series id for variants
 * 0 and 1 but the page offset for variant 2.
 */
class EpisodeStagingTask private constructor(
    private val variant: Int,
    private val seriesId: Long,
    private val subject: Any?,
    private val target: Any?,
    private val extra: Any?
) {
    /**
     * Variant 2: position is kept in the seriesId slot, and limit later reaches episodePage as its
     * season filter, not as a row count.
     */
    constructor(activity: SeriesActivity, key: String?, position: Long, limit: Int?) :
        this(2, position, activity, key, limit)

    /**
     * Variant 1: request.first is the live generation the request was made against, and staging
     * names the generation that new rows are written to first.
     */
    constructor(request: Pair<String, SourceChannel>, activity: SeriesActivity, staging: String, seriesId: Long) :
        this(1, seriesId, request, activity, staging)

    constructor(repository: AppContainer, seriesId: Long, channel: SourceChannel, application: GrnApplication) :
        this(0, seriesId, repository, channel, application)

    /**
     * Each constructor stores exactly the types its branch casts to, so the unchecked casts hold
     * for any object built through them.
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
                // The branch yields Unit, so success returns Unit, and every failure reaches the
                // caller as an exception from stageEpisodes.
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
     * Returns the entry, the source and the programme list only when the entry, channel and source
     * still agree with the repository. Any mismatch or ordinary failure gives null.
     */
    private suspend fun loadMatch(
        repository: AppContainer,
        channel: SourceChannel,
        application: GrnApplication
    ): Triple<Pair<String, SourceChannel>, SourceConfig, List<*>>? {
        // The same context serves the ensureActive checks and is handed to JobInvoker for the
        // fallback fetch.
        val context = coroutineContext
        try {
            context.ensureActive()
            val entry = repository.loadPair(seriesId)
            if (entry != null) {
                val source = repository.activeSource(false)
                // The stored pair must name this very channel, and the channel's scope must equal
                // the active source's fingerprint. Otherwise the programmes could belong to
                // another source.
                if (source != null && entry.second == channel &&
                    AppUtils.sourceFingerprint(source) == channel.scope &&
                    matchesSnapshot(repository, seriesId, entry, source)
                ) {
                    // Demonstration mode reads from the auxiliary provider; otherwise the session
                    // cache is used.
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
                        channel.scope
                    )
                    context.ensureActive()
                    // The snapshot is checked again after the programme read. A source switch or
                    // generation change during that read then yields null instead of mixing data.
                    if (matchesSnapshot(repository, seriesId, entry, source)) {
                        // The network fallback is taken only for xtream sources whose stored
                        // programme list came back empty; a non-empty list is returned as read.
                        val list: List<*> = if (programmes.isEmpty() && source.kind == "xtream") {
                            SourceHelper(source).fetchSimpleDataTable(channel, JobInvoker(22, context)::invoke)
                        } else {
                            programmes
                        }
                        return Triple(entry, source, list)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation, including the one ensureActive throws, is rethrown so it is not
            // swallowed by the catch-all below.
            throw e
        } catch (e: Exception) {
            // Any other failure yields no result
        }
        return null
    }

    private suspend fun stageEpisodes(
        request: Pair<String, SourceChannel>,
        activity: SeriesActivity,
        staging: String
    ) {
        // The pair is (generation, series), the same shape loadPair returns and loadMatch passes
        // on.
        val series = request.second
        val generation = request.first
        // If another generation became live since the request, the check throws
        // IllegalStateException before any network work.
        check(generation == activity.repository.currentGeneration())
        val source = activity.repository.activeSource(false)
            ?: throw IllegalStateException("Missing source")
        val password = source.password
        val username = source.username
        val address = source.address
        val sourceType = source.kind
        // Non-xtream sources, or a series whose scope is not the active source's fingerprint,
        // return without staging anything.
        if (sourceType == "xtream" && series.scope == AppUtils.sourceFingerprint(source)) {
            val episodes = ArrayList<SourceChannel>(100)
            val context = coroutineContext
            val checker = JobInvoker(23, context)
            // Full batches of 100 are staged while the answer is read; the rest is staged below.
            val collector = { episode: SourceChannel ->
                episodes.add(episode)
                if (episodes.size == 100) {
                    activity.repository.stageChannels(staging, episodes, source, generation)
                    episodes.clear()
                }
            }
            val account = NetworkSource("xtream", address, username, password)
            val client = XtreamEndpoints(account.address, account.username, account.password, 0)
            require(series.kind == "series")
            // The stable id ends in "series:<number>", as ContentListParser writes it.
            val identity = series.externalId.substringAfterLast('|')
            // For "…|series:42" this yields "42"; an identity without a colon is used whole. The
            // digit check below then rejects anything else with IllegalArgumentException before it
            // reaches the request URL.
            val seriesNumber = identity.substringAfter(':', identity)
            require(Regex("[0-9]+").matches(seriesNumber))
            val fetched = fetchEpisodes(client, series, seriesNumber, checker, collector)
            // A zero count means nothing was emitted, so no rows were staged either.
            if (fetched.toLong() == 0L) {
                throw IllegalStateException("No episodes")
            }
            if (episodes.isNotEmpty()) {
                activity.repository.stageChannels(staging, episodes, source, generation)
            }
            context.ensureActive()
            val repository = activity.repository
            val cipher = repository.cipher
            val parentalLock = repository.parentalLock
            val writableDatabase = repository.writableDatabase
            // All validation and the swap share one transaction. Any failed check or exception
            // skips setTransactionSuccessful, so endTransaction rolls everything back.
            writableDatabase.beginTransaction()
            try {
                context.ensureActive()
                // If staging equalled the live generation, the delete below would remove the
                // staged rows themselves.
                check(
                    staging != generation &&
                        repository.currentGeneration() == generation &&
                        repository.activeSource(false) == source
                )
                // Any pending source or repair marker in metadata stops the swap rather than
                // interleaving with that operation.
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
                val sourceKey = updated.scope
                // The series row must be unchanged since the request, still a series with a
                // non-empty scope, still in the live generation, and allowed by the parental lock.
                check(
                    updated == series &&
                        updated.kind == "series" &&
                        sourceKey.isNotEmpty() &&
                        repository.generationOf(seriesId) == generation &&
                        parentalLock.isAllowed(name, adult)
                )
                // An empty parent falls back to the series' unique key, the same rule
                // fetchEpisodes uses and episodePage's CASE expression applies.
                val parent = updated.parent.ifEmpty { updated.uniqueKey() }
                // Episodes carry the scope of their series, as AppContainer.getSeriesEpisodes pairs them.
                val scope = sourceKey
                // Every staged row must belong to this series' episode group
                val staged = writableDatabase.rawQuery(
                    "SELECT name,category,secret,kind,scope,parent,identity FROM channels WHERE generation=? ORDER BY id",
                    arrayOf(staging)
                ).use { cursor ->
                    var count = 0L
                    while (cursor.moveToNext()) {
                        context.ensureActive()
                        val episode = app.util3.AppUtils.parseChannelEntry(
                            cursor.getString(0),
                            cursor.getString(1),
                            cipher.decrypt(cursor.getString(2))
                        )
                        val kind = episode.kind
                        if (kind != "episode" ||
                            episode.scope != sourceKey ||
                            episode.parent != parent ||
                            cursor.getString(3) != kind ||
                            cursor.getString(4) != scope ||
                            cursor.getString(5) != parent ||
                            cursor.getString(6) != episode.uniqueKey()
                        ) {
                            throw IllegalStateException("Episode staging group changed")
                        }
                        // addExact throws ArithmeticException instead of wrapping if the count
                        // ever overflowed.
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
                // The update moves the staged rows into the live generation by rewriting only
                // their generation column.
                val updatedRows = writableDatabase.update(
                    "channels",
                    values,
                    "generation=? AND kind='episode' AND scope=? AND parent=?",
                    arrayOf(staging, scope, parent)
                )
                // Every staged row was checked to match the update's filter, so the count moved
                // must equal the count staged.
                check(updatedRows.toLong() == staged)
                val result = SourceDatabase(writableDatabase, cipher, 0)
                    .applyRepairItems(generation, sourceType, true, EpisodeGroup(sourceKey, parent))
                repository.dispatchChanges(result, repository.observers())
                // Repair records are cleared only when the delete, the move or applyRepairItems
                // changed at least one row.
                if (deleted > 0 || updatedRows > 0 || result.total > 0L) {
                    AppContainer.clearRepairs(writableDatabase)
                }
                context.ensureActive()
                // The lock is checked again just before commit. A state that now forbids the
                // series rolls back the whole swap.
                check(parentalLock.isAllowed(name, adult))
                // The staging claim for this process is released inside the same transaction, so
                // it is committed or rolled back together with the swap.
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

    /**
     * A null key yields an empty page without touching the database. Otherwise the key is the
     * generation, the intent's channel_id is the series (-1 when absent), and the stored position
     * is the offset.
     */
    private fun loadChannelPage(
        activity: SeriesActivity,
        key: String?,
        limit: Int?
    ): ChannelPage {
        val repository = activity.repository
        val channelId = activity.intent.getLongExtra("channel_id", -1L)
        val position = seriesId
        return if (key == null) {
            ChannelPage(emptyList(), 0L, 0L)
        } else {
            val readableDatabase = repository.readableDatabase
            // episodePage runs a count query and then a row query; the transaction keeps both
            // inside one read of the database.
            readableDatabase.beginTransactionNonExclusive()
            try {
                episodePage(ConnectionSpecBuilder(
                    readableDatabase,
                    repository.pageOptions(),
                    !repository.parentalLock.isLocked,
                    repository.filterSettings().current()
                ), key, channelId, position, limit)
            } finally {
                readableDatabase.endTransaction()
            }
        }
    }

    companion object {
        /**
         * Reads the series' get_series_info answer and hands each episode to [emit]; returns how
         * many were handed on. Only the "episodes" member is read: it maps each season number to
         * its episodes, and a season key that is not a number gives season 0. Episodes whose id is
         * missing or not all digits are dropped without being counted. The container extension
         * must be letters and digits, or "mp4" is used; a missing episode_num gives 0; a blank
         * title becomes "Episode <id>". An episode is adult whenever its series is. The request is
         * made as SourceHelper.fetchSimpleDataTable makes it.
         */
        fun fetchEpisodes(client: XtreamEndpoints, series: SourceChannel, seriesNumber: String, checker: () -> Any?, emit: (SourceChannel) -> Unit): Long {
            val url = client.buildPlayerApiUrl("get_series_info&series_id=$seriesNumber")
            // A 15-second connect timeout and a 15-second read timeout bound the request.
            val connection = URL(VpnManager.rewriteUrl(url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Redirects are not followed, so a 3xx answer fails the status check below as a failed
            // request.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "ValviTix/0.2")
            try {
                // Reading responseCode sends the request. Any status outside 200 to 299 throws
                // IOException before the body is read.
                if (connection.responseCode !in 200..299) {
                    throw IOException("Source request failed")
                }
                // Episodes belong to the series' own group, as the staging check below requires.
                val parent = series.parent.ifEmpty { series.uniqueKey() }
                var imported = 0L
                // The body is parsed as a stream, and each episode is emitted as soon as its
                // object closes, so the whole answer is never held in memory.
                JsonReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() != "episodes") {
                            reader.skipValue()
                            continue
                        }
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val season = reader.nextName().toIntOrNull() ?: 0
                            reader.beginArray()
                            while (reader.hasNext()) {
                                // The checker runs once per episode, before that episode's object
                                // is read.
                                checker()
                                val row = HashMap<String, String?>()
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    val name = reader.nextName()
                                    // Strings and numbers are kept as text, and booleans become
                                    // "true" or "false". Null values, nested objects and nested
                                    // arrays are skipped, so a null id counts as missing.
                                    when (reader.peek()) {
                                        JsonToken.STRING, JsonToken.NUMBER -> row[name] = reader.nextString()
                                        JsonToken.BOOLEAN -> row[name] = reader.nextBoolean().toString()
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                                val episodeId = row["id"]
                                // For example, id "57" is kept, while "57a", "" or a missing id
                                // skip the episode without emitting or counting it.
                                if (episodeId == null || !Regex("[0-9]+").matches(episodeId)) continue
                                val extension = (row["container_extension"] ?: "").takeIf { Regex("[a-zA-Z0-9]+").matches(it) } ?: "mp4"
                                val title = (row["title"] ?: "").ifBlank { "Episode $episodeId" }
                                val isAdult = row["is_adult"]
                                emit(
                                    SourceChannel(
                                        name = title,
                                        group = series.group,
                                        url = client.baseUrl + "/series/" + XtreamEndpoints.urlEncode(client.username) + "/" +
                                            XtreamEndpoints.urlEncode(client.password) + "/" + episodeId + "." + extension,
                                        kind = "episode",
                                        externalId = client.baseUrl + "|" + client.username + "|episode:" + episodeId,
                                        icon = series.icon,
                                        parent = parent,
                                        season = season,
                                        episode = row["episode_num"]?.toIntOrNull() ?: 0,
                                        scope = series.scope,
                                        parentName = series.name,
                                        adult = series.adult || isAdult == "1" || isAdult.equals("true", ignoreCase = true),
                                    )
                                )
                                // The count rises only after emit returns, so an exception from
                                // the collector leaves that episode uncounted.
                                imported += 1L
                            }
                            reader.endArray()
                        }
                        reader.endObject()
                    }
                    reader.endObject()
                }
                return imported
            } finally {
                // The connection is released whether parsing succeeds or throws.
                connection.disconnect()
            }
        }

        /**
         * One page of 100 episodes of the series [seriesId] in [generation], in season and episode
         * order, with the entitlement, hidden-category and adult filters of [filters] as the
         * catalogue pages apply them. [season] keeps one season (null keeps all), and an offset past
         * the end is clamped to the last page, as AppContainer's pages are.
         */
        fun episodePage(filters: ConnectionSpecBuilder, generation: String, seriesId: Long, offset: Long, season: Int?): ChannelPage {
            // The database handle is taken from the filter object, so the count and the rows use
            // the connection the caller opened its transaction on.
            val db = filters.cipherSuites as SQLiteDatabase
            val where = StringBuilder("s.id=? AND s.kind='series' AND s.generation=? AND ")
                .append(filters.buildSourceFilter("e"))
                .append(" AND (CAST(? AS INTEGER)=1 OR e.adult=0)")
            // Arguments bind by position and must follow the placeholder order of where; the
            // fourth value feeds the adult test appended above.
            val args = arrayListOf(
                seriesId.toString(),
                generation,
                if (filters.cleartextPermitted) "1" else "0",
                if (filters.allowAdult) "1" else "0",
            )
            // The season condition is appended last, so its argument follows the filter arguments
            // and precedes the offset.
            if (season != null) {
                where.append(" AND e.season=?")
                args.add(season.toString())
            }
            // Episodes join their series by generation, scope and parent, where parent is the
            // series' own parent or, when empty, its identity. The left join keeps episodes with
            // no progress row, whose progress columns are then null.
            val from = "FROM channels s JOIN channels e ON e.generation=s.generation AND e.kind='episode' AND e.scope=s.scope AND " +
                "e.parent=(CASE WHEN s.parent='' THEN s.identity ELSE s.parent END) LEFT JOIN progress p ON p.identity=e.identity WHERE $where"
            val total = db.rawQuery("SELECT COUNT(*) $from", args.toTypedArray()).use {
                it.moveToFirst()
                it.getLong(0)
            }
            // With 250 matches the last page starts at 249/100*100 = 200. An offset of 500 becomes
            // 200, -5 becomes 0, and an empty result always gives 0.
            val clamped = if (total == 0L) 0L else offset.coerceIn(0L, (total - 1L) / 100L * 100L)
            // The fifth column is 1 when the episode's identity appears in favorites. Rows are
            // ordered by season, episode and then id, so ties keep a stable order across pages.
            val rows = db.rawQuery(
                "SELECT e.id,e.name,e.category,e.adult,e.identity IN (SELECT identity FROM favorites),p.position,p.duration,p.completed,e.season,e.episode " +
                    "$from ORDER BY e.season,e.episode,e.id LIMIT 100 OFFSET ?",
                (args + clamped.toString()).toTypedArray(),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            ChannelRow(
                                id = cursor.getLong(0),
                                name = cursor.getString(1),
                                group = cursor.getString(2),
                                kind = "episode",
                                favorite = cursor.getInt(4) != 0,
                                watched = !cursor.isNull(7) && cursor.getInt(7) != 0,
                                adult = cursor.getInt(3) != 0,
                                resumePosition = if (cursor.isNull(5)) 0L else cursor.getLong(5),
                                resumeDuration = if (cursor.isNull(6)) 0L else cursor.getLong(6),
                                season = cursor.getInt(8),
                                episode = cursor.getInt(9),
                            )
                        )
                    }
                }
            }
            return ChannelPage(rows, total, clamped)
        }

        fun matchesSnapshot(
            repository: AppContainer,
            seriesId: Long,
            entry: Pair<String, SourceChannel>,
            source: SourceConfig
        ): Boolean {
            // True only when the stored pair, the live generation and the active source all still
            // equal the snapshot taken earlier.
            return repository.loadPair(seriesId) == entry &&
                repository.currentGeneration() == entry.first &&
                repository.activeSource(false) == source
        }
    }
}
