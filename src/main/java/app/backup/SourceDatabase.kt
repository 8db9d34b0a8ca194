/*
 * Keeps saved playlist sources, a key/value metadata table and carried-over favorites and progress
 * in one SQLite database, with configs and carried data stored through the cipher. An import runs
 * in steps inside a transaction: beginImport records an encrypted pending target,
 * checkImportGeneration pins a staging generation, then finishImport, or validateImport with
 * commitImport, checks that neither the pending target nor the saved row has changed before
 * writing. Repair works in two passes over the scan tables. queueRepairItems hashes the old
 * source's channels and stores favorites and progress under the target. applyRepairItems rescans
 * the target and writes back every row whose hash matches exactly one channel.
 */
package app.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.background.KeyStoreCipher
import app.guide.GuideConfig
import app.home.SourceChannel
import app.home.SourceConfig
import app.license.EntitlementDecision
import app.sources.SavedSource
import app.ui.JobInvoker
import app.ui.SourceActions
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * The cipher encrypts every stored config, guide setting, pending target and repair payload, so
 * rows cannot be read without it.
 */
class SourceDatabase(val database: SQLiteDatabase, val cipher: KeyStoreCipher, val kind: Int) {
    /**
     * Needs a pending target from beginImport; a generation already used as any source's
     * current_generation is refused.
     */
    fun checkImportGeneration(generation: String, target: SavedImportTarget) { check(database.inTransaction()) { "Check failed." }; checkImportOwnership(target)
        check(!database.rawQuery("SELECT 1 FROM saved_sources WHERE current_generation=?", arrayOf(generation)).use { it.moveToFirst() }) { "Check failed." }
        // The first call stores the generation and later calls must pass the same one, so a single
        // import cannot switch staging generations partway.
        val result = readMetadata("pending_source_generation"); check(result == null || result == generation) { "Import generation changed" }
        if (result == null) putMetadata("pending_source_generation", generation) }

    // n counts how many scanned items share a key; only keys seen exactly once are used for matching.
    fun buildRepairScan(target: String, protocol: String, episodes: Boolean, index: EpisodeGroup?) {
        // The three scan tables act as scratch space; they are emptied before a scan and, through
        // the callers' finally blocks, after it.
        database.execSQL("CREATE TABLE IF NOT EXISTS repair_scan_parents(identity TEXT PRIMARY KEY,secret TEXT NOT NULL,n INTEGER NOT NULL)")
        database.execSQL("CREATE TABLE IF NOT EXISTS repair_scan_matches(match TEXT PRIMARY KEY,identity TEXT NOT NULL,kind TEXT NOT NULL,n INTEGER NOT NULL)")
        database.execSQL("CREATE TABLE IF NOT EXISTS repair_scan_actions(match TEXT PRIMARY KEY,identity TEXT NOT NULL,secret TEXT NOT NULL)")
        // Parents are scanned before episodes because hashRepairKey looks up an episode's parent
        // in repair_scan_parents.
        clearRepairScan()
        database.compileStatement("INSERT OR IGNORE INTO repair_scan_parents(identity,secret,n) VALUES(?,?,0)").use { parent ->
            database.compileStatement("UPDATE repair_scan_parents SET n=n+1 WHERE identity=?").use { add ->
                iterator<SourceChannel> { scanSourceChannels("series", index, this@SourceDatabase, target) }.forEach { item ->
                    val key = item.uniqueKey()
                    // INSERT OR IGNORE keeps the first secret for a key, and the following UPDATE
                    // still raises n. A key seen twice ends with n=2 and is then skipped by
                    // hashRepairKey.
                    parent.bindString(1, key); parent.bindString(2, cipher.encrypt(buildIdentityJson(item, protocol))); parent.executeInsert()
                    add.bindString(1, key); add.executeUpdateDelete()
                } }
        }
        // Matches are counted the same way, so two channels hashing to the same key leave n=2 and
        // neither is used for restore.
        database.compileStatement("INSERT OR IGNORE INTO repair_scan_matches(match,identity,kind,n) VALUES(?,?,?,0)").use { insert ->
            database.compileStatement("UPDATE repair_scan_matches SET n=n+1 WHERE match=?").use { match ->
                val scanKind = if (episodes) "episode" else null
                // When episodes is false the kind filter is null, so that is passed to the scanner
                // in place of "episode".
                iterator<SourceChannel> { scanSourceChannels(scanKind, index, this@SourceDatabase, target) }.forEach { item ->
                    val key = hashRepairKey(item, protocol) ?: return@forEach
                    insert.bindString(1, key); insert.bindString(2, item.uniqueKey()); insert.bindString(3, item.kind); insert.executeInsert()
                    match.bindString(1, key); match.executeUpdateDelete()
                } }
        }
    }

    /**
     * Records what should survive a source change: each uniquely matched channel that is a
     * favorite or has progress becomes one encrypted repair_items row under target.
     */
    fun queueRepairItems(source: String, target: String, protocol: String) { try {
        buildRepairScan(source, protocol, false, null)
        // Only n=1 keys are used, so a channel whose hash collides with another channel in the old
        // source is never queued.
        database.rawQuery("SELECT match,identity,kind FROM repair_scan_matches WHERE n=1 AND (identity IN (SELECT identity FROM favorites) OR identity IN (SELECT identity FROM progress))",null).use { cursor -> while (cursor.moveToNext()) {
            val match = cursor.getString(0); val identity = cursor.getString(1); val favorite = database.rawQuery("SELECT 1 FROM favorites WHERE identity=?", arrayOf(identity)).use { it.moveToFirst() }
            val data = JSONObject().put("favorite", favorite).put("kind", cursor.getString(2)).put("protocol", protocol)
            database.rawQuery("SELECT position,duration,completed,updated FROM progress WHERE identity=?", arrayOf(identity)).use { row -> if (row.moveToFirst()) data.put("position", row.getLong(0)).put("duration", row.getLong(1)).put("completed", row.getInt(2)).put("updated", row.getLong(3)) }
            // The payload holds the favorite flag, kind and protocol, plus position, duration,
            // completed and updated when a progress row exists.
            if (favorite || data.has("updated")) database.insertOrThrow("repair_items", null, ContentValues().apply { put("target", target); put("match", match); put("secret", cipher.encrypt(data.toString())) })
        } }
    } finally { clearRepairScan() } }

    /**
     * True only for the selected source at this generation, and for non-premium users only if it
     * is also free_source; the flag is bound as "1" or "0" and cast in SQL.
     */
    fun isCurrentSelected(generation: String, entitlement: EntitlementDecision): Boolean =
        database.rawQuery("SELECT 1 FROM saved_sources WHERE current_generation=? AND id=(SELECT value FROM metadata WHERE key='selected_source') AND (CAST(? AS INTEGER)=1 OR id=(SELECT value FROM metadata WHERE key='free_source'))",
            arrayOf(generation, if (entitlement.isPremium) "1" else "0")).use { it.moveToFirst() }

    /**
     * Empties all three scan tables; callers run this in finally so scan data is not left over
     * after a failure.
     */
    fun clearRepairScan() { database.delete("repair_scan_parents",null,null); database.delete("repair_scan_matches",null,null); database.delete("repair_scan_actions",null,null) }

    /**
     * Returns restored items and the episodes among them; an index is only accepted together with
     * applied, which also turns on the episode-only scan.
     */
    fun applyRepairItems(target: String, protocol: String, applied: Boolean, index: EpisodeGroup?): TransferSummary {
        // Skips the rescan when nothing is queued for target and returns (0, 0).
        require(index == null || applied); if (!database.rawQuery("SELECT 1 FROM repair_items WHERE target=? LIMIT 1", arrayOf(target)).use { it.moveToFirst() }) return TransferSummary(0L,0L); var restored = 0L; var episodes = 0L
        try { buildRepairScan(target, protocol, applied, index)
            // The join pairs each queued hash with the new identity of the one channel that now
            // has it; hashes that are missing or shared in the new scan stay queued.
            database.execSQL("INSERT INTO repair_scan_actions(match,identity,secret) SELECT r.match,s.identity,r.secret FROM repair_items r JOIN repair_scan_matches s ON s.match=r.match WHERE r.target=? AND s.n=1",arrayOf(target))
            database.rawQuery("SELECT match,secret,identity FROM repair_scan_actions",null).use { cursor -> while (cursor.moveToNext()) { val match = cursor.getString(0); val data = JSONObject(cipher.decrypt(cursor.getString(1))); val identity = cursor.getString(2)
                if (data.optBoolean("favorite")) database.insertWithOnConflict("favorites", null, ContentValues().apply { put("identity", identity) }, SQLiteDatabase.CONFLICT_IGNORE)
                // Progress is written only when no row exists or the existing row is older: saved
                // updated=500 replaces a row at 300 but leaves one at 700.
                if (data.has("updated") && !database.rawQuery("SELECT updated FROM progress WHERE identity=?", arrayOf(identity)).use { it.moveToFirst() && it.getLong(0) >= data.getLong("updated") }) database.insertWithOnConflict("progress", null, ContentValues().apply { put("identity", identity); put("position", data.getLong("position")); put("duration", data.getLong("duration")); put("completed", data.getInt("completed")); put("updated", data.getLong("updated")) }, SQLiteDatabase.CONFLICT_REPLACE)
                // The repair item is deleted only after it is applied, so unmatched items can be
                // applied by a later call.
                database.delete("repair_items", "target=? AND match=?", arrayOf(target, match)); restored += 1; if (data.optString("kind") == "episode") episodes += 1
            } }
        } finally { clearRepairScan() }; return TransferSummary(restored, episodes) }

    /**
     * The parameter named database shadows the property, so the SQLite handle is reached through
     * this@SourceDatabase. All saved sources are deleted before forEachSource runs.
     */
    fun replaceAllSources(database: RestoreDatabase, source: Long, index: JobInvoker) { check(this@SourceDatabase.database.inTransaction()); database.verifyRestorePlan(index); val imported = database.readRestoreSource(source); val selected = imported.listId; this@SourceDatabase.database.delete("saved_sources", null, null)
        database.forEachSource(index, SourceActions(1, SourceActions(5, index, this@SourceDatabase), database))
        // The restored list becomes both selected_source and free_source, and the active
        // generation and encrypted config come from the restore source.
        putMetadata("selected_source", selected); putMetadata("free_source", selected); putMetadata("active", imported.generation); putMetadata("source", cipher.encrypt(imported.config.toJson())) }

    fun putGuideConfiguration(state: GuideConfig) { val listId = state.listId; check(database.inTransaction()) { "Check failed." }; require(listId.isNotBlank())
        // The first list that counts as legacy is recorded once and keeps that role from then on.
        if (getMetadata("legacy_guide_list") == null && isLegacyGuideList(listId)) putMetadata("legacy_guide_list", listId)
        val value = JSONObject().put("address", state.address).put("revision", state.revision).put("pending", state.pending).put("invalidateCache", state.invalidateCache)
        // Keys are per list and scope, for example guide_configuration:abc:tv, and the value is an
        // encrypted JSON of address, revision, pending and invalidateCache.
        putMetadata("guide_configuration:$listId:${state.scope}", cipher.encrypt(value.toString())) }

    /**
     * Checks the preconditions for commitImport on a source whose config is unchanged.
     */
    fun validateImport(target: SavedImportTarget, staging: String, entitlement: EntitlementDecision, imported: Boolean) {
        val id = target.sourceId; val source = target.source; val revision = target.listName
        // Here the generation is called revision; it must exist, and the new config must equal the
        // previous one.
        check(database.inTransaction()) { "Check failed." }; checkImportOwnership(target); check(revision != null && target.previewSource == source && source.kind in setOf("xtream","m3u","file","local"))
        // For an imported source it only has to be selectable; otherwise it must be the selected
        // source at its current generation.
        if (imported) check(isSelectableSource(id, entitlement)) { "Check failed." } else check(readMetadata("selected_source") == id && isCurrentSelected(revision, entitlement))
        // The staging generation has to be the pinned one and must differ from the current
        // generation.
        check(readMetadata("pending_source_generation") == staging && staging != revision) { "Check failed." }
    }

    fun commitImport(target: SavedImportTarget, staging: String, entitlement: EntitlementDecision, imported: Boolean) { validateImport(target, staging, entitlement, imported)
        val revision = checkNotNull(target.revision)
        // This is an optimistic lock: the update matches only if id, generation and revision are
        // still unchanged, and it must change exactly one row. addExact throws when revision is
        // Long.MAX_VALUE.
        check(database.update("saved_sources", ContentValues().apply { put("revision", Math.addExact(revision, 1L)) }, "id=? AND current_generation=? AND revision=?",
            arrayOf(target.sourceId, target.listName, revision.toString())) == 1) { "Check failed." }
        // Clearing both pending keys ends the import, so a later checkImportOwnership fails until
        // beginImport runs again.
        database.delete("metadata", "key IN ('pending_source_target','pending_source_generation')", null)
    }

    fun containsList(id: String): Boolean = database.rawQuery("SELECT 1 FROM saved_sources WHERE id=?", arrayOf(id)).use { it.moveToFirst() }

    fun countSavedSources(): Long = database.rawQuery("SELECT COUNT(*) FROM saved_sources", null).use { it.moveToFirst(); it.getLong(0) }

    /**
     * Returns null when the id is missing. Missing username or password in the decrypted config
     * read as empty strings, and validate can reject the config.
     */
    fun getSavedSource(id: String): SavedSource? = database.rawQuery("SELECT current_generation,config,revision FROM saved_sources WHERE id=?", arrayOf(id)).use { cursor ->
        if (cursor.moveToFirst()) { val generation = cursor.getString(0); val config = JSONObject(cipher.decrypt(cursor.getString(1)))
            val source = SourceConfig(config.getString("kind"), config.getString("address"), config.optString("username"), config.optString("password")); source.validate()
            SavedSource(cursor.getLong(2), source, id, generation) } else null }

    fun getGuideConfiguration(listId: String, scope: String): GuideConfig? {
        // Legacy lists fall back to the older key that holds only the scope.
        val encrypted = getMetadata("guide_configuration:$listId:$scope") ?: (if (isLegacyGuideList(listId)) getMetadata("guide_configuration:$scope") else null) ?: return null
        val state = JSONObject(cipher.decrypt(encrypted))
        // A stored value without invalidateCache reads as false.
        return GuideConfig(scope, state.getString("address"), state.getString("revision"), state.getBoolean("pending"), state.optBoolean("invalidateCache",false), listId) }

    /**
     * Writes the saved_sources row for the pending import and may select it; runs inside the same
     * transaction as beginImport's checks.
     */
    fun finishImport(target: SavedImportTarget, generation: String, entitlement: EntitlementDecision, imported: Boolean) { val revision = target.revision
        val source = target.source; val id = target.sourceId
        check(database.inTransaction()) { "Check failed." }; checkImportOwnership(target); if (imported) check(revision != null && target.listName != null && target.previewSource == source)
        check(readMetadata("pending_source_generation") == generation)
        // A new source (revision null) must fit under the free list limit, for example 2 saved
        // with limit 3 passes. Changing an existing source needs premium or that it is
        // free_source.
        if (revision == null) { val limit = entitlement.freeListLimit; if (limit != null) check(countSavedSources() < limit.toInt()) } else check(entitlement.isPremium || readMetadata("free_source") == id)
        // The upsert replaces any row with the same id. local_file is set only for local sources,
        // and revision becomes the old value plus one, or 1 for a new source.
        check(database.insertWithOnConflict("saved_sources", null, ContentValues().apply { put("id", id); put("config", cipher.encrypt(source.toJson())); put("current_generation", generation); if (source.kind == "local") put("local_file", source.address) else putNull("local_file"); put("revision", Math.addExact(revision ?: 0L, 1L)) }, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
        // An imported source stays selected only if it already was; otherwise it is selected when
        // the selection is the same one beginImport saw, or when nothing is selected.
        val select = if (imported) readMetadata("selected_source") == id else readMetadata("selected_source") == target.configuration || readMetadata("selected_source") == null
        // The pending keys and this source's connection_unloaded flag are removed in every case.
        if (select) selectSource(id, entitlement); database.delete("metadata", "key IN ('pending_source_target','pending_source_generation')", null); database.delete("metadata", "key=?", arrayOf("connection_unloaded:$id")) }

    /**
     * Returns a 64-character lowercase hex SHA-256 of the channel identity, or null when the
     * channel has no usable identity.
     */
    fun hashRepairKey(source: SourceChannel, listId: String): String? { var value = buildIdentityJson(source, listId); if (value.isEmpty()) return null
        // An episode's key adds its parent's decrypted identity, season and episode, so equal
        // episodes under different series differ. If the parent is unknown, shared or has an empty
        // identity, there is no key.
        if (source.kind == "episode") value += "|" + (database.rawQuery("SELECT secret FROM repair_scan_parents WHERE identity=? AND n=1", arrayOf(source.parent)).use { if (it.moveToFirst()) cipher.decrypt(it.getString(0)).ifEmpty { null } else null } ?: return null) + "|${source.season}|${source.episode}"
        return MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) } }

    /**
     * Decodes the encrypted JSON from beginImport; JSON nulls become Kotlin nulls, and both
     * configs are checked again by validate.
     */
    fun getPendingTarget(): SavedImportTarget? {
        val encoded = readMetadata("pending_source_target") ?: return null; val target = JSONObject(cipher.decrypt(encoded))
        return SavedImportTarget(target.getString("id"), target.getString("operation"), if (target.isNull("revision")) null else target.getLong("revision"),
            if (target.isNull("generation")) null else target.getString("generation"),
            if (target.isNull("previous")) null else JSONObject(target.getString("previous")).let { SourceConfig(it.getString("kind"), it.getString("address"), it.optString("username"), it.optString("password")) }.also { it.validate() },
            JSONObject(target.getString("source")).let { SourceConfig(it.getString("kind"), it.getString("address"), it.optString("username"), it.optString("password")) }.also { it.validate() },
            if (target.isNull("selected")) null else target.getString("selected")) }

    /**
     * Throws unless the pending import is this exact operation and the saved row is unchanged
     * since it began.
     */
    fun checkImportOwnership(target: SavedImportTarget) { val revision = target.revision; val generation = target.listName; val previous = target.previewSource; val id = target.sourceId
        val pending = checkNotNull(getPendingTarget())
        // The operation UUID is among the compared fields, so a newer beginImport makes an older
        // target stale.
        if (pending.operation != target.operation || pending.sourceId != id || pending.source != target.source || pending.previewSource != previous
            || pending.listName != generation || pending.revision != revision || pending.configuration != target.configuration) throw IllegalStateException("Import ownership changed")
        val saved = getSavedSource(id)
        // For a new source all three saved values are null and match the target's nulls, but only
        // while no row with that id exists.
        check(saved?.revision == revision && saved?.generation == generation && saved?.source == previous) { "Check failed." } }

    /**
     * Non-premium users moving their selection also move free_source, which decides what they can
     * select later.
     */
    fun selectSource(id: String, entitlement: EntitlementDecision) { check(database.inTransaction()); val source = checkNotNull(getSavedSource(id)); if (!entitlement.isPremium) putMetadata("free_source", id)
        putMetadata("selected_source", id); putMetadata("active", source.generation); putMetadata("source", cipher.encrypt(source.source.toJson()))
        // The per-source repair summary is copied to the shared key, or the shared key is removed
        // so another source's summary is not shown.
        val summary = readMetadata("repair_summary:$id"); if (summary == null) database.delete("metadata", "key='repair_summary'", null) else putMetadata("repair_summary", summary) }

    /**
     * A list counts as legacy if it was recorded as such, or, before any is recorded, if it is the
     * only saved source.
     */
    fun isLegacyGuideList(listId: String): Boolean { val legacy = getMetadata("legacy_guide_list"); if (legacy == listId) return true
        if (legacy == null && countSavedSources() == 1L && SourceDatabase(database, cipher, 2).getSavedSource(listId) != null) return true
        return false }

    fun readMetadata(key: String): String? = database.rawQuery("SELECT value FROM metadata WHERE key=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    fun getMetadata(key: String): String? = database.rawQuery("SELECT value FROM metadata WHERE key=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Inserts or replaces the value by key; a null value is stored as SQL NULL, and failure
     * throws.
     */
    fun putMetadata(key: String, value: String?) {
        check(database.insertWithOnConflict("metadata", null, ContentValues().apply { put("key", key); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "Check failed." } }

    /**
     * Premium users can select any saved source; others can select only free_source.
     */
    fun isSelectableSource(id: String, entitlement: EntitlementDecision): Boolean =
        database.rawQuery("SELECT 1 FROM saved_sources WHERE id=? AND (CAST(? AS INTEGER)=1 OR id=(SELECT value FROM metadata WHERE key='free_source'))",arrayOf(id, if (entitlement.isPremium) "1" else "0")).use { it.moveToFirst() }

    /**
     * Starts an import for a new source (id null) or an existing one, and returns the target the
     * later steps must present.
     */
    fun beginImport(source: SourceConfig, entitlement: EntitlementDecision, id: String?): SavedImportTarget { check(database.inTransaction()); source.validate()
        val existing = id?.let(::getSavedSource); check(id == null || existing != null) { "Saved source no longer exists" }
        // The free list limit only applies to new sources; editing needs premium or the
        // free_source id.
        if (existing == null) { val limit = entitlement.freeListLimit; if (limit != null) check(countSavedSources() < limit.toInt()) { "Saved list limit reached" } }
        else check(entitlement.isPremium || readMetadata("free_source") == id); val selected = id ?: UUID.randomUUID().toString(); val operation = UUID.randomUUID().toString()
        val revision = existing?.revision; val generation = existing?.generation; val previous = existing?.source; val previousSelected = readMetadata("selected_source")
        val target = SavedImportTarget(selected, operation, revision, generation, previous, source, previousSelected)
        val metadata = JSONObject().put("id", selected).put("operation", operation).put("revision", revision ?: JSONObject.NULL).put("generation", generation ?: JSONObject.NULL).put("previous", previous?.toJson() ?: JSONObject.NULL).put("source", source.toJson()).put("selected", previousSelected ?: JSONObject.NULL)
        // Removing the old pending generation lets the next checkImportGeneration pin a new one.
        putMetadata("pending_source_target", cipher.encrypt(metadata.toString())); database.delete("metadata", "key='pending_source_generation'", null); return target }

    companion object {
        /**
         * Builds a stable identity, or an empty string when the channel has no stable id or no
         * name.
         */
        fun buildIdentityJson(source: SourceChannel, protocol: String): String {
            // For xtream, the part of externalId after the last '|' must look like kind:digits,
            // for example live:123 when kind is live. Other protocols use epgId, then url.
            val stable = if (protocol == "xtream") source.externalId.substringAfterLast('|').let { if (!it.matches(Regex("""${source.kind}:[0-9]+"""))) null else it }
            else (source.epgId.ifBlank { null } ?: source.url.ifBlank { null })
            // Name and group are passed through BackupDigest.normalize, so only changes that
            // survive normalization alter the identity and hash.
            return if (stable == null || source.name.isBlank()) "" else JSONObject().put("protocol", protocol).put("kind", source.kind).put("stable", stable).put("name", BackupDigest.normalize(source.name)).put("category", BackupDigest.normalize(source.group)).toString()
        }
    }
}
