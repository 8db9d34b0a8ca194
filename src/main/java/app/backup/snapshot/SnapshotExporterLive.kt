package app.backup.snapshot

import android.content.ContentValues
import app.backup.SourceDatabase
import app.codec.Codec
import com.valvitix.direct.R
import app.fileio.FileOperationException
import app.guide.GuideSnapshotConfiguration
import app.home.SourceConfig
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Arrays
import java.util.UUID
import org.json.JSONObject
import app.compat.CompatUtils
import app.backup.BackupDigest
import app.background.KeyStoreCipher
import app.iptv.AppUtils

// Callback shared by several call sites; kind selects what the captured values are and what is done with them.
// The live part of SnapshotExporter.kt: kinds 11 to 13 belong to another version's cloud catalogue
// (cloud.*, which no file holds) and nothing selects them; SnapshotExporter.kt stays as it came, out
// of the build.
class SnapshotExporter(
    val state: Any?,
    val payload: Any?,
    val extra: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Builds the kind 0 writer. The guard goes to state, the per-type counters to payload and the
     * stream to extra.
     */
    constructor(
        guard: () -> Any?,
        codec: Codec,
        counts: LongArray,
        output: DataOutputStream,
    ) : this(guard, counts, output, 0)

    /**
     * Streams every saved source with its channels, source records, revision and local file, then
     * shared, repair and quarantined records, all inside one transaction.
     */
    private fun buildSnapshot(prepared: Any?): Any {
        val database = state as SnapshotDatabase
        val callback = payload as (Any?) -> Any?
        val guard = extra as () -> Any?
        val prep = prepared as GuideSnapshotConfiguration
        val registry = database.cipher
        val operation = UUID.randomUUID().toString()
        var sources = 0L
        val db = database.db
        // The digest check and every read below run inside this single transaction.
        db.beginTransaction()
        try {
            val currentFingerprint = BackupDigest.computeDigest(db, KeyStoreCipher())
            // Compared in constant time. Any change to saved sources since preparation aborts the
            // export before a single record reaches the callback.
            if (!MessageDigest.isEqual(prep.fingerprint, currentFingerprint)) {
                throw IllegalStateException("Saved sources changed during snapshot preparation")
            }
            db.rawQuery(
                "SELECT id,current_generation,config FROM saved_sources ORDER BY id",
                null,
            ).use { sourceCursor ->
                while (sourceCursor.moveToNext()) {
                    // If the guard throws, the finally ends the transaction unsuccessfully and the
                    // inserted snapshot rows roll back.
                    guard.invoke()
                    // This counter doubles as the 1-based source reference in every record for
                    // this source: the first row gets 1. addExact throws instead of wrapping.
                    sources = Math.addExact(sources, 1L)
                    val sourceId = sourceCursor.getString(0)
                    val generation = sourceCursor.getString(1)
                    val configRecord = registry.decrypt(sourceCursor.getString(2))
                    val configJson = JSONObject(configRecord)
                    val kind = configJson.getString("kind")
                    val address = configJson.getString("address")
                    val username = configJson.optString("username")
                    val password = configJson.optString("password")
                    val config = SourceConfig(kind, address, username, password)
                    config.validate()
                    // This digest of the validated config becomes the SourceRecord identity digest
                    // and the revision lookup key.
                    val scope = AppUtils.sourceFingerprint(config)
                    if (sourceId == prep.listId) {
                        // For the prepared list, the generation and config must still match what
                        // preparation captured. Otherwise check throws and the transaction rolls
                        // back.
                        check(generation == prep.scope && config == prep.source)
                    }
                    val sourceRef = ContentValues().apply {
                        put("operation", operation)
                        put("source", sources)
                        put("list_id", sourceId)
                        put("generation", generation)
                    }
                    // insertOrThrow raises on a failed or conflicting insert instead of returning
                    // -1, aborting the export.
                    db.insertOrThrow("backup_snapshot_sources", null, sourceRef)
                    // The kinds "local" and "file" both export as "local" with an empty address.
                    // Their content is exported separately at the end of this loop.
                    val isLocal = kind in listOf("local", "file")
                    val sourceKind = if (isLocal) "local" else kind
                    val sourceAddress = if (isLocal) "" else address
                    // A missing label is exported as an empty string.
                    val label = SourceDatabase(db, registry, 1).readMetadata("list_name:$sourceId")?.let(registry::decrypt)
                    callback(
                        SourceRecord(
                            sources,
                            sourceKind,
                            sourceAddress,
                            username,
                            password,
                            scope,
                            label ?: "",
                        ),
                    )
                    db.rawQuery(
                        "SELECT id,name,category,secret,adult FROM channels WHERE generation=? ORDER BY id",
                        arrayOf(generation),
                    ).use { channelCursor ->
                        var channelRef = 0L
                        while (channelCursor.moveToNext()) {
                            guard.invoke()
                            // channelRef restarts at 1 for each source, so a channel is identified
                            // by the pair of source ref and channelRef.
                            channelRef = Math.addExact(channelRef, 1L)
                            val record = app.util3.AppUtils.parseChannelEntry(
                                channelCursor.getString(1),
                                channelCursor.getString(2),
                                registry.decrypt(channelCursor.getString(3)),
                            )
                            // The adult flag is set if either the decoded record or the column
                            // marks it, and is never cleared here.
                            val adultValue = record.adult || channelCursor.getInt(4) != 0
                            val channel = record.copy(adult = adultValue)
                            val identityRef = ContentValues().apply {
                                put("operation", operation)
                                put("source", sources)
                                put("identity", channel.uniqueKey())
                                put("ref", channelRef)
                            }
                            db.insertOrThrow("backup_snapshot_channels", null, identityRef)
                            val recordKind = ChannelRecord(
                                source = sources,
                                ref = channelRef,
                                name = channel.name,
                                category = channel.group,
                                url = channel.url,
                                kind = channel.kind,
                                externalId = channel.externalId,
                                icon = channel.icon,
                                parent = channel.parent,
                                season = channel.season,
                                episode = channel.episode,
                                scope = channel.scope,
                                catchupDays = channel.catchupDays,
                                parentName = channel.parentName,
                                adult = channel.adult,
                                epgId = channel.epgId,
                                catchupTemplate = channel.catchupTemplate,
                            )
                            callback(recordKind)
                        }
                    }
                    database.exportSourceRecords(operation, sources, callback, guard)
                    val latest = SourceDatabase(db, registry, 1).getGuideConfiguration(sourceId, scope)
                    val revision = latest?.address
                    if (revision != null) {
                        callback(RevisionRecord(sources, revision))
                    } else {
                        // A stored revision always wins. The prepared revision is used only for
                        // the prepared list, when the config digest matches and the store reports
                        // it current. Otherwise no RevisionRecord is emitted for this source.
                        val preparedRevision =
                            if (sourceId == prep.listId &&
                                scope == prep.url &&
                                SourceDatabase(db, registry, 1).isLegacyGuideList(sourceId)
                            ) {
                                prep.revision
                            } else {
                                null
                            }
                        if (preparedRevision != null) {
                            callback(RevisionRecord(sources, preparedRevision))
                        }
                    }
                    if (isLocal) {
                        database.exportLocalFile(config, sources, callback, guard)
                    }
                }
            }
            // An empty saved_sources table throws and rolls back.
            check(sources > 0) { "No saved source" }
            database.exportSharedRecords(operation, callback, guard)
            db.rawQuery(
                "SELECT target,match,secret FROM repair_items ORDER BY target,match",
                null,
            ).use { repairCursor ->
                while (repairCursor.moveToNext()) {
                    guard.invoke()
                    // Repair targets get the "generation:" prefix and carry source ref 0.
                    val target = "generation:" + repairCursor.getString(0)
                    val match = repairCursor.getString(1)
                    val secret = registry.decrypt(repairCursor.getString(2))
                    callback(QuarantineRecord(0L, target, match, secret))
                }
            }
            db.rawQuery(
                "SELECT namespace,original_key,record_kind,secret FROM backup_quarantine ORDER BY namespace,original_key,record_kind",
                null,
            ).use { quarantineCursor ->
                while (quarantineCursor.moveToNext()) {
                    guard.invoke()
                    val namespace = quarantineCursor.getString(0)
                    val originalKey = quarantineCursor.getString(1)
                    val recordKind = quarantineCursor.getInt(2)
                    val secret = quarantineCursor.getString(3)
                    val payloadJson = CompatUtils.decryptRecord(registry, namespace, originalKey, recordKind, secret)
                    // "stream-v1" payloads are restored through restoreQuarantined. All others are
                    // decoded here by record kind, 8 or 9, and any other kind throws, aborting the
                    // export.
                    if (payloadJson.optString("format") == "stream-v1") {
                        val stored = CompatUtils.readRecord(
                            db,
                            database.cipher,
                            quarantineCursor.getString(0),
                            quarantineCursor.getString(1),
                            quarantineCursor.getInt(2),
                            payloadJson,
                        )
                        // Restored records are detached from any source reference.
                        val detached: StoredRecord = when (stored) {
                            is FavoriteRecord -> FavoriteRecord(
                                0L,
                                stored.namespace,
                                stored.key,
                                stored.favorite,
                                stored.position,
                            )

                            is QuarantineRecord -> QuarantineRecord(0L, stored.namespace, stored.key, stored.value)

                            else -> throw IllegalStateException("Unknown quarantined record")
                        }
                        callback(detached)
                    } else {
                        when (quarantineCursor.getInt(2)) {
                            8 -> {
                                val favoriteNamespace = quarantineCursor.getString(0)
                                val favoriteKey = quarantineCursor.getString(1)
                                val favorite = payloadJson.getBoolean("favorite")
                                // The position block is read only when "position" is present.
                                // Duration, completed and updated are then mandatory, and a
                                // missing one throws JSONException.
                                val position = if (payloadJson.has("position")) {
                                    PlaybackPosition(
                                        payloadJson.getLong("position"),
                                        payloadJson.getLong("duration"),
                                        payloadJson.getLong("updated"),
                                        payloadJson.getBoolean("completed"),
                                    )
                                } else {
                                    null
                                }
                                callback(FavoriteRecord(0L, favoriteNamespace, favoriteKey, favorite, position))
                            }

                            9 -> {
                                val domainNamespace = quarantineCursor.getString(0)
                                val domainKey = quarantineCursor.getString(1)
                                val domain = payloadJson.getString("domain")
                                callback(QuarantineRecord(0L, domainNamespace, domainKey, domain))
                            }

                            else -> throw IllegalStateException("Unknown quarantined record")
                        }
                    }
                }
            }
            // A last guard check before cleanup, so a cancellation after the final record still
            // rolls everything back.
            guard.invoke()
            // The working rows for this operation id are deleted before commit, so snapshot rows
            // written here never outlive the call.
            db.delete("backup_snapshot_refs", "operation=?", arrayOf(operation))
            db.delete("backup_snapshot_sources", "operation=?", arrayOf(operation))
            db.delete("backup_snapshot_channels", "operation=?", arrayOf(operation))
            db.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful, ending the transaction rolls back every insert
            // made above.
            db.endTransaction()
        }
        return Unit
    }

    override fun invoke(value: Any?): Any? {
        when (kind) {
            // Writes one record as a type byte followed by its fields. producers holds a count per
            // type code, indexed from 0: type 3 uses slot 2.
            0 -> {
                val callback = state as () -> Any?
                val producers = payload as LongArray
                val output = extra as DataOutputStream
                val record = value as StoredRecord
                // The guard runs before anything is written, so a cancellation leaves the stream
                // at a record boundary.
                callback()
                Codec.checkRecord(record)
                val recordType = record.type
                val typeIndex = recordType - 1
                // A counter already at Long.MAX_VALUE throws before any byte is written, so the
                // increment below can never overflow.
                if (producers[typeIndex] == Long.MAX_VALUE) throw FileOperationException()
                // Only the low 8 bits of the type code are written.
                output.writeByte(recordType)
                when (record) {
                    is SourceRecord -> {
                        output.writeLong(record.source)
                        Codec.writeStrings(
                            output,
                            record.kind,
                            record.address,
                            record.username,
                            record.password,
                            record.namespace,
                            record.title,
                        )
                    }

                    is ChannelRecord -> {
                        output.writeLong(record.source)
                        output.writeLong(record.ref)
                        Codec.writeStrings(
                            output,
                            record.name,
                            record.category,
                            record.url,
                            record.kind,
                            record.externalId,
                            record.icon,
                            record.parent,
                        )
                        output.writeInt(record.season)
                        output.writeInt(record.episode)
                        Codec.writeStrings(output, record.scope)
                        output.writeInt(record.catchupDays)
                        Codec.writeStrings(output, record.parentName)
                        output.writeBoolean(record.adult)
                        Codec.writeStrings(output, record.epgId)
                        Codec.writeStrings(output, record.catchupTemplate)
                    }

                    is RefRecord -> {
                        output.writeLong(record.source)
                        output.writeLong(record.ref)
                    }

                    is PlaybackRecord -> {
                        output.writeLong(record.source)
                        output.writeLong(record.ref)
                        output.writeLong(record.position)
                        output.writeLong(record.duration)
                        output.writeBoolean(record.completed)
                        output.writeLong(record.updatedAt)
                    }

                    is RevisionRecord -> {
                        output.writeLong(record.source)
                        Codec.writeStrings(output, record.revision)
                    }

                    is BlobRecord -> {
                        val bytes = record.data
                        output.writeLong(record.source)
                        output.writeLong(record.sequence)
                        // The length prefix lets a reader know how many digest bytes follow.
                        output.writeInt(bytes.size)
                        output.write(bytes)
                    }

                    is TimeRecord -> {
                        output.writeLong(record.source)
                        output.writeLong(record.chunkCount)
                        output.writeLong(record.totalBytes)
                    }

                    is FavoriteRecord -> {
                        val favoritePosition = record.position
                        output.writeLong(record.source)
                        Codec.writeStrings(output, record.namespace, record.key)
                        output.writeBoolean(record.favorite)
                        // The presence flag tells a reader whether the four position fields
                        // follow.
                        output.writeBoolean(favoritePosition != null)
                        if (favoritePosition != null) {
                            output.writeLong(favoritePosition.position)
                            output.writeLong(favoritePosition.duration)
                            output.writeBoolean(favoritePosition.completed)
                            output.writeLong(favoritePosition.updated)
                        }
                    }

                    is QuarantineRecord -> {
                        output.writeLong(record.source)
                        Codec.writeStrings(output, record.namespace, record.key, record.value)
                    }

                }
                // The counter advances only after the whole record is written. A failed write
                // leaves it unchanged.
                producers[typeIndex] += 1L
                return Unit
            }

            14 -> return buildSnapshot(value)

            else -> {
                // Imports one SourceRecord. A non-local source gets its config replaced directly,
                // with no task. A local one is first copied to a fresh staged file and checked,
                // then replaced with a config that points at that copy.
                val importer = state as app.backup.RestoreSession
                val session = payload as app.backup.BackupManager
                val files = session.cacheFiles
                val guard = extra as app.ui.JobInvoker
                val record = value as SourceRecord
                val sourceRef = record.source
                val sourceKind = record.kind
                if (sourceKind == "local") {
                    val store = importer.database
                    val journal = session.registry
                    check(store.usable)
                    val stored = store.loadSource(sourceRef)
                    require(stored.kind == "local")
                    val fileName = UUID.randomUUID().toString() + ".grn"
                    // The name is journaled before the staged file exists.
                    journal.reserve(fileName, true)
                    val staged = app.background.ChunkFileWriter(files, fileName)
                    val stagedName = staged.name
                    val storedName: String
                    val localConfig: SourceConfig
                    val task: app.restore.LocalSourceGrant
                    try {
                        app.backup.ChunkedOutputStream(staged, guard).use { writer ->
                            val length = store.exportChunks(stored.source, writer, guard)
                            guard.invoke()
                            writer.flush()
                            // Marked committed only after the export and flush succeed.
                            writer.closed = true
                            storedName = writer.sink.finish()
                            // Read the stored copy back to verify its length.
                            files.openProtectedFile(storedName).use { input ->
                                val buffer = ByteArray(8192)
                                var total = 0L
                                try {
                                    while (true) {
                                        guard.invoke()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        total = Math.addExact(total, read.toLong())
                                    }
                                    // A length that differs from what exportFile reported throws
                                    // IllegalArgumentException. The catch below then removes the
                                    // staged copy.
                                    require(total == length)
                                } finally {
                                    buffer.fill(0)
                                }
                            }
                            localConfig = SourceConfig("local", storedName, stored.username, stored.password)
                            task = app.restore.LocalSourceGrant(store, sourceRef, localConfig)
                        }
                    } catch (e: Throwable) {
                        // On any failure the staged file is closed and deleted and its journal
                        // entry removed. Cleanup errors are attached as suppressed, so the
                        // original error propagates.
                        try {
                            staged.close()
                        } catch (closeError: Throwable) {
                            e.addSuppressed(closeError)
                        }
                        try {
                            files.deleteFiles(stagedName)
                            journal.forget(stagedName)
                        } catch (cleanupError: Throwable) {
                            e.addSuppressed(cleanupError)
                        }
                        throw e
                    }
                    try {
                        importer.database.stageRestoreSource(sourceRef, localConfig, task)
                        return Unit
                    } catch (e: Throwable) {
                        // The copy is deleted only while the session still owns it.
                        if (session.isLocalOnly(storedName)) {
                            try {
                                files.deleteFiles(storedName)
                                journal.forget(storedName)
                            } catch (cleanupError: Throwable) {
                                e.addSuppressed(cleanupError)
                            }
                        }
                        throw e
                    }
                }
                val store = importer.database
                val config = SourceConfig(sourceKind, record.address, record.username, record.password)
                // Non-local sources keep the exported address and credentials as they are.
                store.stageRestoreSource(sourceRef, config, null)
                return Unit
            }
        }
    }
}
