/*
 * Restores channel records from a backup in two passes. The remap closure derives new identity and
 * parent keys for each stored record. It writes them, with hashed lookups and a bound flag, into
 * the restore database's records table. The engine closure reads new_parent and bound back for the
 * same id. It then rebuilds a SourceChannel from the stored record and inserts it, JSON encrypted,
 * into the session's channels table. The remap pass must run for an id first, or the engine's
 * query has no row to read.
 */
package app.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.background.KeyStoreCipher
import app.backup.snapshot.ChannelRecord
import app.backup.snapshot.SourceRecord
import app.backup.snapshot.StoredRecord
import app.home.SourceChannel
import app.util3.DrawableUtil
import app.iptv.AppUtils
import app.iptv.SourceRegistry
import app.listpin.ContentFilters
import catalogue.EncryptedCatalogue

/**
 * A record is bound when its scope equals the source namespace. Bound records are keyed with
 * legacyPassword, while originalIdentity always uses the incoming scope.
 */
fun remapRecordTransaction(
    source: SourceRecord,
    legacyPassword: String,
    database: RestoreDatabase
): (Long, StoredRecord) -> Unit = { id, raw ->
    val record = raw as ChannelRecord
    val incomingNamespace = record.scope
    val bound = incomingNamespace == source.namespace
    // Records bound to the source are keyed under the legacy scope
    val semanticScope = if (bound) legacyPassword else incomingNamespace
    val originalKey = DrawableUtil.channelKey(
        semanticScope,
        record.kind,
        record.externalId,
        record.url
    )
    val originalIdentity = DrawableUtil.channelKey(
        incomingNamespace,
        record.kind,
        record.externalId,
        record.url
    )
    val parentLookup = if (record.kind == "series") {
        // A series with no parent looks itself up by its own incoming identity; other kinds get an
        // empty lookup.
        if (record.parent.isBlank()) originalIdentity else record.parent
    } else ""
    val parentKey = if (record.kind == "series") {
        // A bound series with parent P gets a hash of its key scope, restored-group and P. An
        // unbound one keeps P, and a parentless one uses its own key.
        if (record.parent.isBlank()) originalKey
        else if (bound) RestoreDatabase.sha256Hex("$semanticScope|restored-group|${record.parent}")
        else record.parent
    } else ""
    database.writableDatabase.update("records", ContentValues().apply {
        put("new_identity", originalKey)
        // Empty lookups stay empty instead of being hashed.
        put(
            "parent_lookup",
            if (!parentLookup.isBlank()) RestoreDatabase.sha256Hex(parentLookup) else ""
        )
        put("namespace_lookup", RestoreDatabase.sha256Hex(incomingNamespace))
        put("new_parent", parentKey)
        put("bound", if (bound) 1 else 0)
    }, "id=?", arrayOf(id.toString()))
}

/**
 * The require rejects any record whose mapped namespace differs from the fingerprint of the
 * current config.
 */
fun engineRecordTransaction(
    database: RestoreDatabase,
    state: BackupState,
    session: EncryptedCatalogue
): (Long, StoredRecord) -> Unit = { id, raw ->
    val record = raw as ChannelRecord
    val category = record.category
    val restoredNamespace = AppUtils.sourceFingerprint(state.config)
    val stored = database.loadRecord(id) as ChannelRecord
    require(database.readMappingNamespace(id) == restoredNamespace)
    val (parent, bound) = database.readableDatabase.rawQuery(
        "SELECT new_parent,bound FROM records WHERE id=?",
        arrayOf(id.toString())
    ).use { c -> c.moveToFirst(); c.getString(0) to (c.getInt(1) != 0) }
    val key = SourceChannel(
        name = stored.name,
        group = stored.category,
        url = stored.url,
        kind = stored.kind,
        externalId = stored.externalId,
        icon = stored.icon,
        // Only series and episodes take the remapped parent
        parent = (if (stored.kind !in listOf("series", "episode")) stored.parent else parent)!!,
        season = stored.season,
        episode = stored.episode,
        scope = if (bound) restoredNamespace else stored.scope,
        parentName = stored.parentName,
        epgId = stored.epgId,
        catchupDays = stored.catchupDays,
        catchupTemplate = stored.catchupTemplate,
        adult = stored.adult
    )
    if (session.isDemonstrationCatalogue) {
        // In demonstration catalogues, a record whose URL lacks the demo prefix throws here.
        require(stored.url.startsWith("https://media.example/demo/"))
    }
    val db = session.backend as SQLiteDatabase
    db.insertOrThrow("channels", null, ContentValues().apply {
        put("generation", state.generation)
        put("name", record.name)
        put("category", category)
        // Only this encrypted JSON carries the full key. Name, kind, season and episode come from
        // the incoming record rather than the stored one.
        put("secret", (session.sink as KeyStoreCipher).encrypt(key.toJson()))
        put("kind", record.kind)
        put("identity", key.uniqueKey())
        put("parent", key.parent)
        put("season", record.season)
        put("episode", record.episode)
        put("scope", SourceRegistry.normalizeScope(key.scope))
        // The adult flag is set when the record says so or its category matches the adult pattern.
        put(
            "adult",
            if (record.adult || ContentFilters.adultPattern.containsMatchIn(category)) 1 else 0
        )
    })
}
