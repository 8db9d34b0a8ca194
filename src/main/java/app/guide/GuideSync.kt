/*
 * Keeps the guide store's requested list in step with the catalogue's current source selection,
 * and imports or reads programme data for it. Public entry points serialize on a lock shared by
 * every instance and check the selection with requireState before acting. prepareList finds or
 * creates the catalogue's guide configuration, and commitList then writes it to the guide store's
 * settings in two transactions. The caller's onBeforeRead callback, and GuideTask or
 * DeferredAction objects built from it, are invoked between these steps.
 */
package app.guide

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.backup.AppContainer
import app.backup.SourceDatabase
import app.home.SourceConfig
import app.iptv.AppUtils
import java.net.URI

class GuideSync(
    private val catalog: AppContainer,
    private val guide: GuideDatabase
) {
    companion object {
        /**
         * Lives in the companion object, so it is one monitor for all instances. prepareList and
         * commitList take no lock of their own; the callers here hold it.
         */
        private val lock = Any()
    }

    /** The catalogue, the guide store and the shared lock, for the backup snapshot (SourceActions kind 4). */
    val repository: AppContainer get() = catalog
    val guideStore: GuideDatabase get() = guide
    /**
     * Returns the same companion lock, so outside code that synchronizes on it is serialized with
     * these methods.
     */
    val syncLock: Any get() = lock

    /**
     * The guide address stored for the list of [scope]; an empty or blank one is reported as null.
     */
    fun getGuideUrl(scope: String, onBeforeRead: () -> Unit): String? {
        return synchronized(lock) {
            // Goes through prepareList, so reading the address can also create and commit a
            // configuration.
            prepareList(scope, onBeforeRead).address.takeIf { !it.isBlank() }
        }
    }

    fun fetchProgrammes(channel: GuideChannel, startTime: Long, scope: String, endTime: Long): List<Programme> {
        return synchronized(lock) {
            val selected = requireState(scope)
            val defer = DeferredAction(this, scope, selected, 0)
            prepareList(scope, defer)
            val canonical = guide.matchChannels(listOf(channel), scope, defer)[channel]
            // A channel with no canonical match yields an empty list, and defer is then never
            // invoked.
            if (canonical == null) {
                emptyList()
            } else {
                val programmes = guide.getChannelProgrammes(startTime, endTime, canonical, scope)
                defer()
                programmes
            }
        }
    }

    /**
     * Steps run in order: callback, selection check, lookup or creation of the configuration, then
     * commit. A stored configuration is never rebuilt here.
     */
    fun prepareList(scope: String, onBeforeRead: () -> Unit): GuideConfig {
        onBeforeRead()
        // Throws SelectionChangedException if the selection no longer hashes to this scope.
        val selected = requireState(scope)
        val frozen = GuideTask(onBeforeRead, this, scope, selected, 1)
        val config = catalog.findGuideConfig(scope) ?: run {
            val listId = selected.third ?: throw IllegalStateException("Required value was null.")
            // A legacy address from the guide store is reused only for a legacy list. Otherwise
            // the address is empty and the last argument is true.
            val legacy = if (SourceDatabase(catalog.readableDatabase, catalog.cipher, 1).isLegacyGuideList(listId)) {
                // Guide-store access is guarded by the guide object's monitor, as in commitList.
                synchronized(guide) { guide.getUrlForScope(scope) }
            } else {
                null
            }
            val kind = selected.first ?: throw IllegalStateException("Required value was null.")
            catalog.createGuideConfig(kind, scope, legacy.orEmpty(), legacy == null)
        }
        frozen()
        commitList(config, frozen)
        frozen()
        return config
    }

    /**
     * The guide database is written first, then the catalogue database. Each write has its own
     * transaction, and the selection is checked again before each.
     */
    private fun commitList(config: GuideConfig, onBeforeRead: () -> Unit) {
        onBeforeRead()
        val selected = requireState(config.scope)
        if (selected.third != config.listId) {
            throw SelectionChangedException()
        }
        val scope = config.scope
        val url = config.address
        val revision = config.revision
        val force = config.invalidateCache
        val listId = config.listId
        synchronized(guide) {
            val guideDb = guide.writableDatabase
            guideDb.beginTransaction()
            try {
                val currentRevision = guideDb.rawQuery("SELECT value FROM settings WHERE key='desired_revision'", null).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
                val currentList = guideDb.rawQuery("SELECT value FROM settings WHERE key='desired_list'", null).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
                // When both stored values match, the transaction is never marked successful and
                // nothing is written. Example: stored list "A", config list "B" clears programmes,
                // aliases and the listed settings. A first run, where the stored list is null,
                // keeps them unless a reset is forced.
                if (currentRevision != revision || currentList != listId) {
                    // Drop the stored guide when a reset is forced or another list was stored before
                    if (force || currentList != null && currentList != listId) {
                        guideDb.delete("programmes", null, null)
                        guideDb.delete("guide_aliases", null, null)
                        guideDb.delete("settings", "key IN ('active','scope','url','updated_at','coverage_end','matched_names')", null)
                    }
                    // Only the address is stored encrypted. CONFLICT_REPLACE turns each insert
                    // into an upsert by key.
                    val encrypted = guide.cipher.encrypt(url)
                    for ((key, value) in listOf("desired_scope" to scope, "desired_url" to encrypted, "desired_revision" to revision, "desired_list" to listId)) {
                        guideDb.insertWithOnConflict("settings", null, ContentValues().apply {
                            put("key", key)
                            put("value", value)
                        }, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    guideDb.setTransactionSuccessful()
                }
            } finally {
                guideDb.endTransaction()
            }
        }
        onBeforeRead()
        // Throwing here leaves the guide-store settings already committed.
        val latest = requireState(config.scope)
        if (latest.third != config.listId) {
            throw SelectionChangedException()
        }
        val cipher = catalog.cipher
        val catalogDb = catalog.writableDatabase
        catalogDb.beginTransaction()
        try {
            val container = SourceDatabase(catalogDb, cipher, 2)
            if (container.readMetadata("selected_source") != listId) {
                // An early return still runs finally, and the unmarked transaction is rolled back.
                return
            }
            val savedSource = container.getSavedSource(listId) ?: return
            if (!container.isCurrentSelected(savedSource.id, catalog.apiClient())) {
                return
            }
            val source = SourceDatabase(catalogDb, cipher, 1)
            val current = source.getGuideConfiguration(listId, scope) ?: return
            // Pending is cleared only if the revision is unchanged. A configuration given a newer
            // revision in the meantime stays pending.
            if (current.revision == revision && current.pending) {
                source.putGuideConfiguration(GuideConfig(scope, current.address, current.revision, false, current.invalidateCache, listId))
                catalogDb.setTransactionSuccessful()
            }
        } finally {
            catalogDb.endTransaction()
        }
    }

    fun refreshScope(scope: String, onBeforeRead: () -> Unit) {
        synchronized(lock) {
            // Compares the fingerprint of activeSource(false) rather than loadSelection, and
            // silently does nothing on a mismatch.
            val loadSelection = catalog.activeSource(false)
            if (loadSelection?.let(AppUtils::sourceFingerprint) == scope) {
                prepareList(scope, onBeforeRead)
            } else {
                return
            }
        }
    }

    /**
     * Throws SelectionChangedException when there is no selection, when the first or third value is null, or
     * when the source's sha256 differs from scope.
     */
    internal fun requireState(scope: String): Triple<String?, SourceConfig?, String?> {
        val loaded = catalog.loadSelection() ?: throw SelectionChangedException()
        if (loaded.first == null || loaded.third == null || loaded.second?.let(AppUtils::sourceFingerprint) != scope) {
            throw SelectionChangedException()
        }
        return loaded
    }

    fun importGuideFromUrl(address: String, scope: String, onBeforeRead: () -> Unit): Long {
        return synchronized(lock) {
            val parsed = URI(address)
            require(setOf("http", "https").contains(parsed.scheme) && !parsed.host.isNullOrBlank())
            onBeforeRead()
            val selected = requireState(scope)
            val frozen = GuideTask(onBeforeRead, this, scope, selected, 0)
            // Always creates a fresh configuration with the given address, without looking up an
            // existing one.
            val config = catalog.createGuideConfig(selected.first ?: throw IllegalStateException("Required value was null."), scope, address, false)
            frozen()
            commitList(config, frozen)
            val importGuide = guide.importGuide(address, onBeforeRead, scope, frozen)
            frozen()
            importGuide
        }
    }
}
