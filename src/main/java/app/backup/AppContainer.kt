package app.backup

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.media3.common.MediaItem
import app.background.KeyStoreCipher
import app.background.ParentalLock
import app.background.PrefStore
import app.config.RemoteConfigFetcher
import app.guide.GuideConfig
import app.home.SourceChannel
import app.home.SourceConfig
import app.license.EntitlementDecision
import app.license.EntitlementState
import app.license.LicenseRepository
import app.net.ConnectionSpecBuilder
import app.storage.PrefixedContext
import app.ui.ImportSelection
import app.ui.LoadRequest
import app.ui.categories.TaggedHolder
import app.util3.AppUtils
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * The catalogue store: saved sources, their channels, favorites, progress and the metadata keys
 * that SourceDatabase and EncryptedCatalogue read and write. Built from a PrefixedContext it is the
 * demonstration copy, kept in demonstration_catalog.db.
 *
 * Every channel read goes through the same filter as the rest of the tree: only the selected
 * source's current generation, and without premium only while that source is the free source.
 */
class AppContainer(context: Context) : SQLiteOpenHelper(context.applicationContext, "catalog.db", null, 1) {
    // PrefixedContext answers applicationContext with itself, so preferences stay prefixed too.
    private val storage: Context = context.applicationContext

    // The licence and the remote policy belong to the device, not to the profile, so they are
    // read through the Application behind any wrapper.
    private val application: Context =
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Application } ?: storage

    internal val cipher = KeyStoreCipher()

    /**
     * Read by PremiumCheck beside the licence tier. No store unlocks premium by itself, the
     * demonstration copy included; only the licence does.
     */
    @JvmField
    val premiumUnlocked: Boolean = false

    val parentalLock = ParentalLock(storage)

    @JvmField
    val settings: ParentalLock = parentalLock

    val filters: ParentalLock
        get() = parentalLock

    // Hidden categories per source and kind, keyed by PrefStore.hashKey.
    val prefStore = PrefStore(storage, "v1")

    val hiddenItems = CategoryFilter()

    val catalogFilter: CategoryFilter
        get() = hiddenItems

    val sortOrder: Boolean
        get() = pageOptions()

    // One instance keeps the trusted-time rule of LicenseRepository for the life of the store.
    private val licence by lazy { LicenseRepository(application) }

    // Names given to imports between prepareSource and finishImport, by source id.
    private val pendingNames = ConcurrentHashMap<String, String>()

    // After commitLive, the generation that the import replaced, by the import's generation.
    private val replacedGenerations = ConcurrentHashMap<String, String>()

    private val changeObservers = CopyOnWriteArrayList<(Any?) -> Unit>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE metadata(key TEXT PRIMARY KEY,value TEXT)")
        db.execSQL("CREATE TABLE saved_sources(id TEXT PRIMARY KEY,config TEXT NOT NULL,current_generation TEXT NOT NULL,local_file TEXT,revision INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE channels(id INTEGER PRIMARY KEY,generation TEXT NOT NULL,name TEXT NOT NULL,category TEXT NOT NULL,secret TEXT NOT NULL,kind TEXT NOT NULL,identity TEXT NOT NULL,parent TEXT NOT NULL DEFAULT '',season INTEGER NOT NULL DEFAULT 0,episode INTEGER NOT NULL DEFAULT 0,scope TEXT NOT NULL DEFAULT '',adult INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE favorites(identity TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE progress(identity TEXT PRIMARY KEY,position INTEGER NOT NULL,duration INTEGER NOT NULL,completed INTEGER NOT NULL,updated INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE repair_items(target TEXT NOT NULL,match TEXT NOT NULL,secret TEXT NOT NULL)")
        db.execSQL("CREATE TABLE catalog_staging(generation TEXT PRIMARY KEY,process TEXT NOT NULL)")
        db.execSQL("CREATE TABLE backup_quarantine(namespace TEXT NOT NULL,original_key TEXT NOT NULL,record_kind INTEGER NOT NULL,secret TEXT NOT NULL)")
        db.execSQL("CREATE TABLE backup_quarantine_parts(namespace TEXT NOT NULL,original_key TEXT NOT NULL,record_kind INTEGER NOT NULL,part INTEGER NOT NULL,secret BLOB NOT NULL)")
        db.execSQL("CREATE TABLE backup_snapshot_sources(operation TEXT NOT NULL,source INTEGER NOT NULL,list_id TEXT NOT NULL,generation TEXT NOT NULL)")
        db.execSQL("CREATE TABLE backup_snapshot_channels(operation TEXT NOT NULL,source INTEGER NOT NULL,identity TEXT NOT NULL,ref INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE backup_snapshot_refs(operation TEXT NOT NULL)")
        // The user's own order of a generation's live channels (ChannelOrderActivity); channels
        // without a row keep their import order.
        db.execSQL("CREATE TABLE live_order(generation TEXT NOT NULL,channel INTEGER NOT NULL,position INTEGER NOT NULL,PRIMARY KEY(generation,channel))")
        // SourceDatabase creates these itself before a scan; the same statements here let
        // clearRepairScan run before any scan has.
        db.execSQL("CREATE TABLE IF NOT EXISTS repair_scan_parents(identity TEXT PRIMARY KEY,secret TEXT NOT NULL,n INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS repair_scan_matches(match TEXT PRIMARY KEY,identity TEXT NOT NULL,kind TEXT NOT NULL,n INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS repair_scan_actions(match TEXT PRIMARY KEY,identity TEXT NOT NULL,secret TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the only schema so far.
    }

    /**
     * A premium licence has no list limit. A free licence, or none, takes its limit from the
     * remote policy (2 until one is fetched).
     */
    fun apiClient(): EntitlementDecision {
        val limit = ((application as? GrnApplication)?.updater ?: RemoteConfigFetcher(application))
            .configRepository.value.policy.freeListLimit
        val decision = licence.getEntitlement()
        return when {
            decision == null -> EntitlementDecision(EntitlementState.FREE, configuredFreeListLimit = limit)
            decision.isPremium -> decision
            else -> decision.copy(configuredFreeListLimit = limit)
        }
    }

    /**
     * The value bound to the tree's `CAST(? AS INTEGER)=1` placeholders: "1" with premium, else
     * "0", which keeps only the free source readable.
     */
    fun adultFilterFlag(): String = if (apiClient().isPremium) "1" else "0"

    fun accessFlag(): String = adultFilterFlag()

    fun adultAccessFlag(): String = adultFilterFlag()

    fun pageOptions(): Boolean = apiClient().isPremium

    fun filterSettings(): CategoryFilter = hiddenItems

    fun activeProfile(): CategoryFilter = hiddenItems

    fun hiddenGroups(): Boolean = pageOptions()

    // ---- Selection -------------------------------------------------------------------------

    /**
     * The metadata that names the selection: active generation, decrypted source and selected
     * id. Null when none of the three is stored. No entitlement check.
     */
    fun loadSelection(): Triple<String?, SourceConfig?, String?>? = read { db ->
        val metadata = meta(db)
        val generation = metadata.readMetadata("active")
        val selected = metadata.readMetadata("selected_source")
        val source = metadata.readMetadata("source")?.let(::decodeConfig)
        if (generation == null && source == null && selected == null) null else Triple(generation, source, selected)
    }

    /**
     * With evenIfLocked false the selection counts only while SourceDatabase.isCurrentSelected
     * holds for it, so a locked list reads as no selection.
     */
    private fun selection(evenIfLocked: Boolean): Triple<String?, SourceConfig?, String?>? = read { db ->
        val loaded = loadSelection() ?: return@read null
        val generation = loaded.first ?: return@read null
        if (evenIfLocked || meta(db).isCurrentSelected(generation, apiClient())) loaded else null
    }

    fun activeSource(evenIfLocked: Boolean = false): SourceConfig? = selection(evenIfLocked)?.second

    fun source(): SourceConfig? = activeSource(false)

    fun loadResult(): SourceConfig? = activeSource(false)

    /**
     * The config saved in the selected source's row, as opposed to the copy in metadata that
     * activeSource reads; the two differ only while a change is half written.
     */
    fun selectedSource(): SourceConfig? = read { db ->
        val id = selection(false)?.third ?: return@read null
        savedSource(db, id)?.second
    }

    fun currentGeneration(): String? = selection(false)?.first

    /**
     * The readable selection as one value (generation, source, list id), so a screen can check
     * that the catalogue it was opened from is still the one shown (TitleDetailsActivity).
     */
    fun currentSnapshot(): Snapshot = selection(false).let { Snapshot(it?.first, it?.second, it?.third) }

    data class Snapshot(val generation: String?, val source: SourceConfig?, val sourceId: String?)

    /**
     * The active list as a backup snapshot prepares it (SourceActions kind 4): its generation and
     * config, and its id with the digest of the saved sources (BackupDigest), read in one
     * transaction so the export can tell whether they changed since.
     */
    fun loadActiveSource(): Triple<String?, SourceConfig?, Pair<String?, ByteArray>> = read { db ->
        val loaded = loadSelection()
        Triple(loaded?.first, loaded?.second, loaded?.third to BackupDigest.computeDigest(db, cipher))
    }

    fun activeGeneration(): String? = currentGeneration()

    fun currentSourceId(): String? = read { meta(it).readMetadata("selected_source") }

    fun latestId(): String? = currentSourceId()

    /**
     * canOpen needs the list to pass SourceDatabase.isCurrentSelected. A list still marked
     * connection_unloaded (saveSource, updateGeneration) opens too: the catalogue's update loads it.
     */
    fun selectedListMetadata(): SelectedListMetadata? = read { db ->
        val metadata = meta(db)
        val id = metadata.readMetadata("selected_source") ?: return@read null
        val (generation, config) = savedSource(db, id) ?: return@read null
        val canOpen = metadata.isCurrentSelected(generation, apiClient())
        SelectedListMetadata(id, generation, formatOf(config.kind), canOpen)
    }

    fun currentSelection(): SelectedListMetadata? = selectedListMetadata()

    fun getSelected(evenIfLocked: Boolean): SelectedListMetadata? =
        selectedListMetadata()?.takeIf { evenIfLocked || it.canOpen }

    fun findActive(evenIfLocked: Boolean): SelectedListMetadata? = getSelected(evenIfLocked)

    fun selectSource(sourceId: String) {
        // Without premium the selected source also becomes the free source.
        write { db -> meta(db).selectSource(sourceId, apiClient()) }
    }

    fun selectList(sourceId: String) = selectSource(sourceId)

    fun selectedListId(): String? = currentSourceId()

    fun getSelectedList(): SelectedListMetadata? = selectedListMetadata()

    // Generation, source and id of the readable selection, as a live handoff records it.
    fun liveSession(): Triple<String?, SourceConfig?, String?>? = selection(false)

    // Progress is recorded for the selected source only, so its id is the token.
    fun newHistoryToken(): String? = currentSourceId()

    // ---- Saved sources ---------------------------------------------------------------------

    fun countSources(): Long = read { meta(it).countSavedSources() }

    // One saved_sources row with its revision and current generation; null when it is gone.
    fun getSavedSource(sourceId: String): app.sources.SavedSource? = read { meta(it).getSavedSource(sourceId) }

    fun stats(): Stats = Stats(countSources())

    /**
     * Generation, config and id of every saved source, in id order as BackupDigest and the
     * snapshot export read them.
     */
    fun listSources(): List<Triple<String, SourceConfig, String>> = read { db ->
        db.rawQuery("SELECT id,current_generation,config FROM saved_sources ORDER BY id", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(Triple(cursor.getString(1), decodeConfig(cursor.getString(2)), cursor.getString(0)))
            }
        }
    }

    fun snapshot(): List<Triple<String, SourceConfig, String>> = listSources()

    fun programmeList(): List<Pair<String, SourceType>> = listSources().map { it.third to formatOf(it.second.kind) }

    fun lists(): List<Pair<String, SourceType>> = programmeList()

    fun savedLists(): List<Pair<String, SourceType>> = programmeList()

    fun getItems(): List<Pair<String, SourceType>> = programmeList()

    fun sourceList(): List<Pair<String, SourceType>> = programmeList()

    // The name PlanStep stores encrypted under list_name:<id>; null when the list has none.
    fun loadEntries(sourceId: String): String? = read { meta(it).readMetadata("list_name:$sourceId")?.let(cipher::decrypt) }

    fun lookupSourceName(sourceId: String): String? = loadEntries(sourceId)

    fun listTitle(sourceId: String): String? = loadEntries(sourceId)

    fun isAddressInUse(address: String): Boolean = read { db ->
        db.rawQuery("SELECT 1 FROM saved_sources WHERE local_file=? LIMIT 1", arrayOf(address)).use { it.moveToFirst() }
    }

    fun isLocalFileReferenced(address: String): Boolean = isAddressInUse(address)

    fun renameList(sourceId: String, generation: String, name: String) = renameGeneration(sourceId, generation, name)

    fun renameGeneration(sourceId: String, generation: String, name: String) {
        write { db ->
            check(savedSource(db, sourceId)?.first == generation) { "Saved source changed" }
            writeName(db, sourceId, name)
        }
    }

    /**
     * Marks the list for reloading. The marker keeps canOpen false until an import of the list
     * finishes.
     */
    fun updateGeneration(sourceId: String, generation: String) {
        write { db ->
            check(savedSource(db, sourceId)?.first == generation) { "Saved source changed" }
            meta(db).putMetadata("connection_unloaded:$sourceId", generation)
        }
    }

    /**
     * Saves a source without its channels through SourceDatabase's import steps, so the list
     * limit and the free_source rule apply. A new source gets an empty generation marked
     * connection_unloaded; an existing one must still be at [generation].
     */
    fun saveSource(config: SourceConfig, sourceId: String?, generation: String?, name: String?, localFile: String?) {
        write { db ->
            val metadata = meta(db)
            val entitlement = apiClient()
            if (sourceId != null) check(savedSource(db, sourceId)?.first == generation) { "Saved source changed" }
            val target = metadata.beginImport(config, entitlement, sourceId)
            val staged = UUID.randomUUID().toString()
            metadata.checkImportGeneration(staged, target)
            metadata.finishImport(target, staged, entitlement, false)
            val id = checkNotNull(target.sourceId)
            // The replaced generation's channels go with it.
            target.listName?.let { db.delete("channels", "generation=?", arrayOf(it)) }
            metadata.putMetadata("connection_unloaded:$id", staged)
            if (name != null) writeName(db, id, name)
        }
    }

    /**
     * Removes a saved source with its channels and per-list metadata. A removed selection passes
     * to the first remaining source, or the selection keys go when none is left.
     */
    fun removeSource(sourceId: String) {
        write { db ->
            ensureNoPendingOperation(db)
            val metadata = meta(db)
            val (generation, _) = savedSource(db, sourceId) ?: return@write
            db.delete("saved_sources", "id=?", arrayOf(sourceId))
            db.delete("channels", "generation=?", arrayOf(generation))
            db.delete(
                "metadata",
                "key=? OR key=? OR key=? OR key GLOB ?",
                arrayOf("list_name:$sourceId", "repair_summary:$sourceId", "connection_unloaded:$sourceId", "guide_configuration:$sourceId:*"),
            )
            if (metadata.readMetadata("free_source") == sourceId) db.delete("metadata", "key='free_source'", null)
            if (metadata.readMetadata("selected_source") == sourceId) {
                val next = db.rawQuery("SELECT id FROM saved_sources ORDER BY id LIMIT 1", null).use { if (it.moveToFirst()) it.getString(0) else null }
                if (next != null) {
                    metadata.selectSource(next, apiClient())
                } else {
                    db.delete("metadata", "key IN ('selected_source','active','source','repair_summary')", null)
                }
            }
        }
    }

    // ---- Channels --------------------------------------------------------------------------

    /**
     * Generation and channel for a channel id. Null for ids outside the readable selection.
     */
    fun loadPair(id: Long): Pair<String, SourceChannel>? = read { db ->
        db.rawQuery(
            "SELECT generation,name,category,secret FROM channels WHERE id=? AND ${entitled("channels")}",
            arrayOf(id.toString(), adultFilterFlag()),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) to decodeChannel(cursor.getString(1), cursor.getString(2), cursor.getString(3)) else null
        }
    }

    fun findChannel(id: Long): SourceChannel? = loadPair(id)?.second

    fun generationOf(id: Long): String? = loadPair(id)?.first

    /**
     * The channel [offset] places after (or, when negative, before) [channelId] in id order,
     * within its generation and kind and, when given, its category. Null past either end.
     */
    fun neighborChannel(offset: Int, channelId: Long, category: String?): Long? = read { db ->
        val (generation, kind) = db.rawQuery(
            "SELECT generation,kind FROM channels WHERE id=? AND ${entitled("channels")}",
            arrayOf(channelId.toString(), adultFilterFlag()),
        ).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null } ?: return@read null
        if (offset == 0) return@read channelId
        val forward = offset > 0
        val where = "generation=? AND kind=? AND id" + (if (forward) ">" else "<") + "?" + (if (category != null) " AND category=?" else "")
        val args = listOfNotNull(generation, kind, channelId.toString(), category) + (abs(offset) - 1).toString()
        db.rawQuery(
            "SELECT id FROM channels WHERE $where ORDER BY id " + (if (forward) "ASC" else "DESC") + " LIMIT 1 OFFSET ?",
            args.toTypedArray(),
        ).use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    /**
     * The owner of an episode: the lowest-id series of its scope whose parent, or identity when
     * the parent is empty, is the episode's parent, as ConnectionSpecBuilder pairs them.
     */
    fun seriesForChannel(channelId: Long): Pair<Long, SourceChannel>? = read { db ->
        db.rawQuery(
            "SELECT s.id,s.name,s.category,s.secret FROM channels e JOIN channels s ON s.generation=e.generation AND s.kind='series' AND s.scope=e.scope AND (CASE WHEN s.parent='' THEN s.identity ELSE s.parent END)=e.parent WHERE e.id=? AND e.kind='episode' AND ${entitled("e")} ORDER BY s.id LIMIT 1",
            arrayOf(channelId.toString(), adultFilterFlag()),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) to decodeChannel(cursor.getString(1), cursor.getString(2), cursor.getString(3)) else null
        }
    }

    fun getSeriesEpisodes(seriesId: Long): List<Pair<Long, SourceChannel>> = read { db ->
        db.rawQuery(
            "SELECT e.id,e.name,e.category,e.secret FROM channels s JOIN channels e ON e.generation=s.generation AND e.kind='episode' AND e.scope=s.scope AND e.parent=(CASE WHEN s.parent='' THEN s.identity ELSE s.parent END) WHERE s.id=? AND s.kind='series' AND ${entitled("s")} ORDER BY e.season,e.episode,e.id",
            arrayOf(seriesId.toString(), adultFilterFlag()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getLong(0) to decodeChannel(cursor.getString(1), cursor.getString(2), cursor.getString(3)))
            }
        }
    }

    fun isFavorite(channelId: Long): Boolean = read { db ->
        val identity = identityOf(db, channelId) ?: return@read false
        db.rawQuery("SELECT 1 FROM favorites WHERE identity=?", arrayOf(identity)).use { it.moveToFirst() }
    }

    /**
     * Flips the favorite mark of the channel; an id outside the readable selection is left alone.
     */
    fun toggleFavorite(channelId: Long) {
        write { db ->
            val identity = identityOf(db, channelId) ?: return@write
            if (db.delete("favorites", "identity=?", arrayOf(identity)) == 0) {
                db.insertOrThrow("favorites", null, ContentValues().apply { put("identity", identity) })
            }
        }
    }

    fun progressOf(channel: SourceChannel): WatchProgress? = read { db ->
        db.rawQuery("SELECT position,duration,completed FROM progress WHERE identity=?", arrayOf(channel.uniqueKey())).use {
            if (it.moveToFirst()) WatchProgress(it.getLong(0), it.getLong(1), it.getInt(2) != 0) else null
        }
    }

    /**
     * The receipt of a live channel that began playing at [startedAt] (PersistSettingsJob, from
     * PlayerEventListener): a progress row with [startedAt] as its update time, which the live
     * "recent" filter lists newest first. Written only while [sourceId] with [config] is still the
     * selection, [token] (the history token) is still the selected source, and the channel is in
     * that source's current generation, as ProgressSyncJob checks.
     */
    fun persistSettings(sourceId: String, config: SourceConfig, channel: SourceChannel, startedAt: Long, token: String): Unit = write { db ->
        val (_, source, selected) = selection(false) ?: return@write
        if (selected != sourceId || source != config || currentSourceId() != token) return@write
        val known = db.rawQuery(
            "SELECT 1 FROM channels WHERE identity=? AND ${entitled("channels")} LIMIT 1",
            arrayOf(channel.uniqueKey(), adultFilterFlag()),
        ).use { it.moveToFirst() }
        if (!known) return@write
        val values = ContentValues()
        values.put("identity", channel.uniqueKey())
        values.put("position", 0L)
        values.put("duration", 0L)
        values.put("completed", 0)
        values.put("updated", startedAt)
        db.insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Progress is stored by identity, so the URL is matched against the decrypted channels that
     * have a progress row, newest first.
     */
    fun findProgress(url: String?): WatchProgress? {
        if (url == null) return null
        return read { db ->
            db.rawQuery(
                "SELECT c.name,c.category,c.secret,p.position,p.duration,p.completed FROM channels c JOIN progress p ON p.identity=c.identity WHERE ${entitled("c")} ORDER BY p.updated DESC",
                arrayOf(adultFilterFlag()),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    if (decodeChannel(cursor.getString(0), cursor.getString(1), cursor.getString(2)).url == url) {
                        return@read WatchProgress(cursor.getLong(3), cursor.getLong(4), cursor.getInt(5) != 0)
                    }
                }
                null
            }
        }
    }

    /**
     * Writes episodes under [staging] after claiming it through CatalogStaging, while the
     * selection is still [generation] of [source]. EpisodeStagingTask then swaps them in.
     */
    fun stageChannels(staging: String, episodes: List<SourceChannel>, source: SourceConfig, generation: String) {
        write { db ->
            check(staging != generation && currentGeneration() == generation && activeSource(false) == source) { "Check failed." }
            CatalogStaging.claimStaging(db, staging)
            episodes.forEach { insertChannel(db, staging, it) }
        }
    }

    fun observers(): List<(Any?) -> Unit> = changeObservers.toList()

    fun dispatchChanges(result: Any?, observers: List<(Any?) -> Unit>) {
        observers.forEach { it(result) }
    }

    // ---- Pages -----------------------------------------------------------------------------

    /**
     * Filter "all", "favorites", "recent" or "continue" (movies and series, through
     * ConnectionSpecBuilder.searchPage); any other value is a category name. The page is empty
     * unless [sourceId], [config] and [generation] are still the readable selection.
     */
    suspend fun loadPage(
        sourceId: String?,
        config: SourceConfig?,
        kind: String,
        filter: String,
        generation: String?,
        query: String,
        lastPlayed: String?,
        offset: Long,
        restricted: Boolean,
        showAll: Boolean,
    ): ChannelPage = withContext(Dispatchers.IO) {
        read { db ->
            val empty = ChannelPage(emptyList(), 0L, 0L)
            val (current, source, selected) = selection(false) ?: return@read empty
            if (sourceId == null || selected != sourceId || current == null || current != generation || source != config) return@read empty
            val premium = apiClient().isPremium
            // With showAll the hidden categories are shown too.
            val hidden = if (showAll) hiddenFilter(emptySet(), emptySet(), emptySet()) else hiddenItems.filterFor(sourceId)
            if (filter == "continue") {
                if (kind == "live") return@read empty
                val page = ConnectionSpecBuilder(db, premium, !restricted, hidden)
                    .searchPage(current, if (kind == "movie") ItemKind.MOVIES else ItemKind.SERIES, offset, query, null)
                ChannelPage(
                    page.rows.map {
                        ChannelRow(it.displayId, it.name, it.group, kind, it.favorite, false, false, it.resumePosition, it.playbackId, it.episodeName, it.season, it.episode, resumeDuration = it.duration)
                    },
                    page.total,
                    page.offset,
                )
            } else {
                browse(db, current, kind, filter, query, offset, premium, !restricted, hidden)
            }
        }
    }

    /**
     * A page of live channels of the selection for the channel order screen, in the own order
     * (moveChannel) where one is stored; customized says whether one is.
     */
    fun fetchChannel(position: Long, category: String?): LiveOrderPage? = read { db ->
        val (generation, _, id) = selection(false) ?: return@read null
        if (generation == null || id == null) return@read null
        val premium = apiClient().isPremium
        val hidden = hiddenItems.filterFor(id)
        val allowAdult = !parentalLock.isLocked
        val categories = db.rawQuery(
            "SELECT DISTINCT c.category FROM channels c WHERE c.generation=? AND c.kind='live' AND c.category<>'' AND " +
                ConnectionSpecBuilder(db, premium, allowAdult, hidden).buildSourceFilter("c") +
                " AND (CAST(? AS INTEGER)=1 OR c.adult=0) ORDER BY c.category COLLATE NOCASE,c.category",
            arrayOf(generation, if (premium) "1" else "0", if (allowAdult) "1" else "0"),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        val page = browse(db, generation, "live", category ?: "all", "", position, premium, allowAdult, hidden)
        LiveOrderPage(id, generation, loadEntries(id), category, categories, page, isCustomOrder(db, generation))
    }

    suspend fun previewRequest(row: ChannelRow, requestKey: String?): LoadRequest? = withContext(Dispatchers.IO) {
        read {
            val launcher = selection(false) ?: return@read null
            val entry = loadPair(row.id) ?: return@read null
            LoadRequest(launcher, entry, requestKey.orEmpty())
        }
    }

    // Null once the row no longer reads as the channel the request holds.
    fun resolvePreview(row: ChannelRow, request: LoadRequest): MediaItem? {
        val entry = loadPair(row.id) ?: return null
        if (entry != request.channels) return null
        return MediaItem.fromUri(entry.second.url)
    }

    // ---- Guide configuration ---------------------------------------------------------------

    fun findGuideConfig(scope: String): GuideConfig? = read { db ->
        val metadata = meta(db)
        val listId = metadata.readMetadata("selected_source") ?: return@read null
        metadata.getGuideConfiguration(listId, scope)
    }

    /**
     * Stores a pending guide configuration for the selected list with a fresh revision, as
     * PlanStep does, while the active generation is still [generation].
     */
    fun createGuideConfig(generation: String, scope: String, url: String, invalidateCache: Boolean): GuideConfig = write { db ->
        val metadata = meta(db)
        check(metadata.readMetadata("active") == generation) { "Selection changed" }
        val listId = checkNotNull(metadata.readMetadata("selected_source"))
        GuideConfig(scope, url, UUID.randomUUID().toString(), true, invalidateCache, listId).also(metadata::putGuideConfiguration)
    }

    // ---- Import (AppViewModel) -------------------------------------------------------------

    fun buildSource(config: SourceConfig, name: String, sourceId: String?): Triple<SourceConfig, String, String?> =
        Triple(config, name.trim(), sourceId)

    /**
     * Starts SourceDatabase's import for the request: the list limit applies to a new source, and
     * replacing one needs premium or that source being the free one.
     */
    fun prepareSource(request: Triple<SourceConfig, String, String?>): SavedImportTarget = write { db ->
        val existing = request.third?.takeIf { savedSource(db, it) != null }
        meta(db).beginImport(request.first, apiClient(), existing).also { target ->
            pendingNames[checkNotNull(target.sourceId)] = request.second
        }
    }

    // beginImport leaves the revision null for a new source.
    fun findExistingSourceId(target: SavedImportTarget): String? = if (target.revision != null) target.sourceId else null

    fun insertChannels(generation: String, batch: List<SourceChannel>, source: SavedImportTarget) {
        write { db ->
            // The first batch reserves the generation; after commitLive it is already current.
            if (savedSource(db, checkNotNull(source.sourceId))?.first != generation) meta(db).checkImportGeneration(generation, source)
            // A list's channels carry its fingerprint as their scope, which the guide, the series
            // loader and a backup's restore (RestoreDatabase.bindNamespace) match them by.
            val scope = app.iptv.AppUtils.sourceFingerprint(source.source)
            batch.forEach { insertChannel(db, generation, if (it.scope.isEmpty()) it.copy(scope = scope) else it) }
        }
    }

    /**
     * True when the saved source had channels of [type] (all kinds when null) and [generation]
     * has none, so the previous ones should be kept.
     */
    fun shouldRestore(previousId: String, generation: String, type: String?): Boolean = read { db ->
        val previous = previousGeneration(db, previousId, generation) ?: return@read false
        countChannels(db, previous, type) > 0L && countChannels(db, generation, type) == 0L
    }

    fun deleteChannels(generation: String, type: String) {
        write { db -> db.delete("channels", "generation=? AND " + kindClause(type), arrayOf(generation)) }
    }

    fun copyChannels(previousId: String, generation: String, type: String) {
        write { db ->
            val previous = previousGeneration(db, previousId, generation) ?: return@write
            db.execSQL(
                "INSERT INTO channels(generation,name,category,secret,kind,identity,parent,season,episode,scope,adult) SELECT ?,name,category,secret,kind,identity,parent,season,episode,scope,adult FROM channels WHERE generation=? AND " + kindClause(type),
                arrayOf(generation, previous),
            )
        }
    }

    /**
     * Drops an unfinished import's channels and its pending keys. A generation that is already
     * current in saved_sources keeps its rows.
     */
    fun clearChannels(generation: String) {
        write { db ->
            db.delete("channels", "generation=? AND generation NOT IN (SELECT current_generation FROM saved_sources)", arrayOf(generation))
            val pending = meta(db).readMetadata("pending_source_generation")
            if (pending == null || pending == generation) {
                db.delete("metadata", "key IN ('pending_source_target','pending_source_generation')", null)
            }
        }
    }

    /**
     * Finishes the import with the live channels so far; later categories are written straight
     * into the now current generation, and the replaced one stays until finishImport.
     */
    fun commitLive(generation: String, target: SavedImportTarget): SavedImportTarget = write { db ->
        meta(db).finishImport(target, generation, apiClient(), false)
        target.listName?.let { replacedGenerations[generation] = it }
        writeName(db, checkNotNull(target.sourceId), pendingNames[target.sourceId].orEmpty())
        target
    }

    fun finishImport(generation: String, source: SavedImportTarget, committedLive: Boolean, restored: Boolean, savedSelection: String?) {
        write { db ->
            val metadata = meta(db)
            val id = checkNotNull(source.sourceId)
            if (!committedLive) metadata.finishImport(source, generation, apiClient(), false)
            pendingNames.remove(id)?.let { writeName(db, id, it) }
            // The replaced generation's channels go once the new one is current.
            val replaced = replacedGenerations.remove(generation) ?: source.listName
            if (replaced != null && replaced != generation) {
                db.delete("channels", "generation=? AND generation NOT IN (SELECT current_generation FROM saved_sources)", arrayOf(replaced))
            }
            if (savedSelection != null && savedSelection != metadata.readMetadata("selected_source") && savedSource(db, savedSelection) != null) {
                metadata.selectSource(savedSelection, apiClient())
            }
        }
    }

    // ---- Library (LibraryViewModel) --------------------------------------------------------

    // Opens the database off the main thread, so onCreate runs before the first page.
    suspend fun loadLibrary() {
        withContext(Dispatchers.IO) { writableDatabase }
    }

    suspend fun reloadLibrary() {
        loadLibrary()
    }

    /**
     * Runs the import as the session manager's current import (AppViewModel.runCurrentImport),
     * which records failures in its state instead of throwing; the failure message comes back,
     * null when the import finished.
     */
    suspend fun importSource(
        config: SourceConfig,
        sourceId: String?,
        generation: String?,
        selection: ImportSelection?,
        signedIn: Boolean,
        importId: String,
        owner: Any?,
    ): Int? {
        val app = application as? GrnApplication ?: throw IllegalStateException("Import needs the application")
        val id = sourceId ?: UUID.randomUUID().toString()
        val name = withContext(Dispatchers.IO) { lookupSourceName(id) }.orEmpty()
        return app.settingsHolder.runCurrentImport(importId, name, id, generation, config)
    }

    // Imports the selected source again while it is still [sourceId] at [generation].
    suspend fun refresh(sourceId: String?, generation: String?) {
        val (current, config, selected) = withContext(Dispatchers.IO) { selection(false) } ?: return
        if (sourceId == null || selected != sourceId || current != generation || config == null) return
        importSource(config, sourceId, generation, null, false, UUID.randomUUID().toString(), null)
    }

    // The distinct categories of one kind in a generation; adult ones only while the parental lock is open.
    fun categoryNames(generation: String, kind: String): List<String> = read { db ->
        db.rawQuery(
            "SELECT DISTINCT category FROM channels WHERE generation=? AND kind=? AND category<>'' AND (CAST(? AS INTEGER)=1 OR adult=0) ORDER BY category COLLATE NOCASE,category",
            arrayOf(generation, kind, if (parentalLock.isLocked) "0" else "1"),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    }

    // Deletes the artwork files (named by the last part of a logo's address) that no saved
    // channel's icon names; true when each such file went.
    fun trimUnusedArtwork(dir: File): Boolean {
        val used = read { db ->
            db.rawQuery("SELECT name,category,secret FROM channels", null).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) {
                        val icon = decodeChannel(cursor.getString(0), cursor.getString(1), cursor.getString(2)).icon
                        if (icon.isNotEmpty()) add(icon.substringAfterLast('/'))
                    }
                }
            }
        }
        return dir.listFiles().orEmpty().filter { it.name !in used }.all { it.delete() }
    }

    /**
     * The list menu's clear (j0_2 case 3): empties the catalogue of [sourceId]'s [generation], which
     * must still be the list's current one; the list and its source stay, so it can be updated
     * again. Answers the selection as loadSelection reads it afterwards.
     */
    fun clearList(sourceId: String, generation: String): Triple<String?, SourceConfig?, String?>? {
        write { db ->
            check(meta(db).getSavedSource(sourceId)?.generation == generation) { "The list changed" }
            db.delete("channels", "generation=?", arrayOf(generation))
            db.delete("live_order", "generation=?", arrayOf(generation))
        }
        return loadSelection()
    }

    // Empties every table, so a profile starts again from nothing (clearAppDataForDemo).
    fun clearAll() = write { db ->
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null)
            .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
            .forEach { db.delete(it, null, null) }
    }

    /**
     * Moves [channelId] of the order page one place "up" or "down", to the "first" or "last" place
     * among the page's category (all live channels without one), or drops the own order ("reset").
     * The page must still be the selection's current generation. Answers the page again.
     */
    fun moveChannel(page: LiveOrderPage, channelId: Long?, action: String): LiveOrderPage? {
        write { db ->
            check(selection(false)?.first == page.generation) { "The list changed" }
            if (action == "reset") {
                db.delete("live_order", "generation=?", arrayOf(page.generation))
                return@write
            }
            val all = db.rawQuery(
                "SELECT c.id,c.category FROM channels c WHERE c.generation=? AND c.kind='live' ORDER BY $LIVE_ORDER",
                arrayOf(page.generation),
            ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getLong(0) to cursor.getString(1)) } }.toMutableList()
            // The moves stay within the page's category: the channel trades places with the
            // nearest one of that category, or goes before or after all of them.
            val scope = all.indices.filter { page.category == null || all[it].second == page.category }
            val at = scope.indexOfFirst { all[it].first == channelId }
            check(at >= 0) { "Unknown channel" }
            val target = when (action) {
                "up" -> at - 1
                "down" -> at + 1
                "first" -> 0
                "last" -> scope.size - 1
                else -> throw IllegalArgumentException(action)
            }.coerceIn(0, scope.size - 1)
            val moved = scope.map { all[it] }.toMutableList()
            moved.add(target, moved.removeAt(at))
            scope.forEachIndexed { index, slot -> all[slot] = moved[index] }
            db.delete("live_order", "generation=?", arrayOf(page.generation))
            all.forEachIndexed { position, (channel, _) ->
                db.insertOrThrow("live_order", null, ContentValues().apply {
                    put("generation", page.generation)
                    put("channel", channel)
                    put("position", position)
                })
            }
        }
        return fetchChannel(page.page.offset, page.category)
    }

    /**
     * Clears the watch history (resume positions) of one kind ("live", "movie" or "episode"), or
     * all of it with null; positions that only items of no saved list name go with "all" alone.
     * Positions of the lists in [keptSources] (those with a list PIN) stay. True when some stayed.
     */
    fun clearHistory(kind: String?, keptSources: Set<String>): Boolean = write { db ->
        val marks = keptSources.joinToString(",") { "?" }
        val keptIdentities = "SELECT c.identity FROM channels c JOIN saved_sources s ON s.current_generation=c.generation WHERE s.id IN ($marks)"
        val ofKind = if (kind == null) "" else " AND identity IN (SELECT identity FROM channels WHERE kind=?)"
        val args = keptSources.toList() + listOfNotNull(kind)
        val kept = db.rawQuery("SELECT COUNT(*) FROM progress WHERE identity IN ($keptIdentities)$ofKind", args.toTypedArray())
            .use { it.moveToFirst(); it.getLong(0) }
        db.delete("progress", "identity NOT IN ($keptIdentities)$ofKind", args.toTypedArray())
        kept > 0L
    }

    private fun isCustomOrder(db: SQLiteDatabase, generation: String): Boolean =
        db.rawQuery("SELECT 1 FROM live_order WHERE generation=? LIMIT 1", arrayOf(generation)).use { it.moveToFirst() }

    // ---- Helpers ---------------------------------------------------------------------------

    /**
     * Hidden categories for the channel queries: idsFor reads PrefStore, and current() and value
     * give the TaggedHolder whose buildWhereClause ConnectionSpecBuilder appends.
     */
    inner class CategoryFilter {
        fun idsFor(sourceId: String, kind: String): Set<String> = prefStore.getStringSet(sourceId, kind)

        fun filterFor(sourceId: String): TaggedHolder =
            hiddenFilter(idsFor(sourceId, "live"), idsFor(sourceId, "movie"), idsFor(sourceId, "series"))

        fun current(): TaggedHolder {
            val sourceId = currentSourceId() ?: return hiddenFilter(emptySet(), emptySet(), emptySet())
            return filterFor(sourceId)
        }

        fun key(): TaggedHolder = current()

        val value: TaggedHolder
            get() = current()
    }

    /**
     * Number of saved sources; count() is what StatusQuery calls from Java.
     */
    class Stats(private val sources: Long) {
        fun count(): Int = sources.toInt()
    }

    private fun meta(db: SQLiteDatabase) = SourceDatabase(db, cipher, 1)

    // Inside a caller's transaction the block joins it; ending a nested transaction without
    // success would roll the caller's work back.
    private inline fun <T> read(block: (SQLiteDatabase) -> T): T {
        val db = readableDatabase
        if (db.inTransaction()) return block(db)
        db.beginTransactionNonExclusive()
        try {
            return block(db)
        } finally {
            db.endTransaction()
        }
    }

    private inline fun <T> write(block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val result = block(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    // The same placeholder as the tree's queries: premium "1", or the selection must be the free
    // source.
    private fun entitled(alias: String): String =
        "$alias.generation IN (SELECT current_generation FROM saved_sources WHERE id=(SELECT value FROM metadata WHERE key='selected_source') AND (CAST(? AS INTEGER)=1 OR id=(SELECT value FROM metadata WHERE key='free_source')))"

    private fun ensureNoPendingOperation(db: SQLiteDatabase) {
        val pending = db.rawQuery("SELECT 1 FROM metadata WHERE key IN ('pending_source','pending_repair','pending_source_target','pending_source_generation') LIMIT 1", null).use { it.moveToFirst() }
        check(!pending) { "Another source operation is pending" }
    }

    private fun decodeConfig(encrypted: String): SourceConfig = JSONObject(cipher.decrypt(encrypted)).run {
        SourceConfig(getString("kind"), getString("address"), optString("username"), optString("password")).also(SourceConfig::validate)
    }

    private fun decodeChannel(name: String, category: String, secret: String): SourceChannel =
        AppUtils.parseChannelEntry(name, category, cipher.decrypt(secret))

    private fun savedSource(db: SQLiteDatabase, id: String): Pair<String, SourceConfig>? =
        db.rawQuery("SELECT current_generation,config FROM saved_sources WHERE id=?", arrayOf(id)).use {
            if (it.moveToFirst()) it.getString(0) to decodeConfig(it.getString(1)) else null
        }

    private fun identityOf(db: SQLiteDatabase, channelId: Long): String? =
        db.rawQuery("SELECT identity FROM channels WHERE id=? AND ${entitled("channels")}", arrayOf(channelId.toString(), adultFilterFlag())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    // An empty name removes the key, as PlanStep writes none for an empty name.
    private fun writeName(db: SQLiteDatabase, sourceId: String, name: String) {
        if (name.isEmpty()) {
            db.delete("metadata", "key=?", arrayOf("list_name:$sourceId"))
        } else {
            meta(db).putMetadata("list_name:$sourceId", cipher.encrypt(name))
        }
    }

    // The columns RecordTransaction writes; the secret holds the channel JSON.
    private fun insertChannel(db: SQLiteDatabase, generation: String, channel: SourceChannel) {
        db.insertOrThrow("channels", null, ContentValues().apply {
            put("generation", generation)
            put("name", channel.name)
            put("category", channel.group)
            put("secret", cipher.encrypt(channel.toJson()))
            put("kind", channel.kind)
            put("identity", channel.uniqueKey())
            put("parent", channel.parent)
            put("season", channel.season)
            put("episode", channel.episode)
            put("scope", channel.scope)
            put("adult", if (channel.adult) 1 else 0)
        })
    }

    // After commitLive the saved source already points at the import's generation, so the one it
    // replaced stands in for it.
    private fun previousGeneration(db: SQLiteDatabase, sourceId: String, generation: String): String? {
        val current = savedSource(db, sourceId)?.first ?: return null
        return if (current == generation) replacedGenerations[generation] else current
    }

    // Series includes their episodes, and a null type every kind.
    private fun kindClause(type: String?): String = when (type) {
        null -> "1"
        "series" -> "kind IN ('series','episode')"
        "movie" -> "kind='movie'"
        else -> "kind='live'"
    }

    private fun countChannels(db: SQLiteDatabase, generation: String, type: String?): Long =
        db.rawQuery("SELECT COUNT(*) FROM channels WHERE generation=? AND " + kindClause(type), arrayOf(generation)).use {
            it.moveToFirst()
            it.getLong(0)
        }

    private fun hiddenFilter(live: Set<String>, movie: Set<String>, series: Set<String>): TaggedHolder =
        TaggedHolder(live, movie, series, 0)

    /**
     * One page of 100 rows of [kind] in [generation], with the entitlement, hidden-category and
     * adult filters. An offset past the end is clamped as in ConnectionSpecBuilder.searchPage.
     */
    private fun browse(
        db: SQLiteDatabase,
        generation: String,
        kind: String,
        filter: String,
        query: String,
        offset: Long,
        premium: Boolean,
        allowAdult: Boolean,
        hidden: TaggedHolder,
    ): ChannelPage {
        val where = StringBuilder("c.generation=? AND c.kind=? AND ")
            .append(ConnectionSpecBuilder(db, premium, allowAdult, hidden).buildSourceFilter("c"))
            .append(" AND (CAST(? AS INTEGER)=1 OR c.adult=0)")
        val args = arrayListOf(generation, kind, if (premium) "1" else "0", if (allowAdult) "1" else "0")
        when (filter) {
            "all" -> {}
            "favorites" -> where.append(" AND c.identity IN (SELECT identity FROM favorites)")
            "recent" -> where.append(" AND p.identity IS NOT NULL")
            else -> {
                where.append(" AND c.category=?")
                args.add(filter)
            }
        }
        if (query.isNotEmpty()) {
            // Backslashes first, so the escapes added for % and _ are not doubled.
            where.append(" AND c.name LIKE ? ESCAPE '\\'")
            args.add("%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%")
        }
        val from = "FROM channels c LEFT JOIN progress p ON p.identity=c.identity WHERE $where"
        val total = db.rawQuery("SELECT COUNT(*) $from", args.toTypedArray()).use {
            it.moveToFirst()
            it.getLong(0)
        }
        val clamped = if (total == 0L) 0L else offset.coerceIn(0L, (total - 1L) / 100L * 100L)
        val order = if (filter == "recent") "p.updated DESC,c.id" else if (kind == "live") LIVE_ORDER else "c.id"
        val rows = db.rawQuery(
            "SELECT c.id,c.name,c.category,c.kind,c.adult,c.identity IN (SELECT identity FROM favorites),p.position,p.duration,p.completed $from ORDER BY $order LIMIT 100 OFFSET ?",
            (args + clamped.toString()).toTypedArray(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ChannelRow(
                            id = cursor.getLong(0),
                            name = cursor.getString(1),
                            group = cursor.getString(2),
                            kind = cursor.getString(3),
                            favorite = cursor.getInt(5) != 0,
                            watched = !cursor.isNull(8) && cursor.getInt(8) != 0,
                            adult = cursor.getInt(4) != 0,
                            resumePosition = if (cursor.isNull(6)) 0L else cursor.getLong(6),
                            resumeDuration = if (cursor.isNull(7)) 0L else cursor.getLong(7),
                        )
                    )
                }
            }
        }
        return ChannelPage(rows, total, clamped)
    }

    private fun formatOf(kind: String): SourceType = when (kind) {
        "m3u" -> SourceType.M3U
        "xtream" -> SourceType.XTREAM
        "file", "local" -> SourceType.FILE
        else -> SourceType.OTHER
    }

    companion object {
        // Live channels in the own order where one is stored, else in import order.
        private const val LIVE_ORDER = "COALESCE((SELECT o.position FROM live_order o WHERE o.generation=c.generation AND o.channel=c.id),c.id),c.id"
        /**
         * Drops the stored repair summaries, which no longer describe the channels once rows were
         * deleted, moved or reindexed.
         */
        @JvmStatic
        fun clearRepairs(db: SQLiteDatabase) {
            db.delete("metadata", "key GLOB 'repair_summary*'", null)
        }
    }
}
