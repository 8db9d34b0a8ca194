/*
 * Exports a backup snapshot and handles several related callbacks through one function object,
 * where the integer kind picks the behavior. Kind 14 reads every saved source inside one database
 * transaction. It decrypts each source config and its channels, writes temporary reference rows
 * tagged with a fresh operation id, and passes typed records to a callback. Kind 0 is such a
 * callback: it serializes each record to a DataOutputStream and counts records per type. The final
 * branch applies an imported source record, copying a local file into staged storage and checking
 * its length before replacing the source. Other kinds wipe cloud login secrets, drop pending sync
 * keys, update catalog UI state, or forward to static helpers. Because each kind casts the three
 * captured fields differently, a call site must build the object with the kind that matches its
 * values.
 */
package app.backup.snapshot

import android.content.ContentValues
import android.view.View
import catalog.loadSourceLabel
import cloud.CloudCatalogModel
import cloud.CloudLogin
import cloud.CloudSession
import cloud.CloudStatus
import cloud.CloudSync
import cloud.ProgressGuard
import codec.Codec
import com.valvitix.direct.R
import common.UnsupportedRecordException
import data.SnapshotDatabase
import detail.DetailActivity
import app.fileio.FileOperationException
import app.guide.GuideSnapshotConfiguration
import app.home.SourceConfig
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Arrays
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject
import quarantine.decryptQuarantined
import quarantine.restoreQuarantined
import app.backup.BackupDigest
import sources.ImportSession
import sources.RevisionStore
import sources.SourceImporter
import sources.SourceWriter
import app.background.KeyStoreCipher
import storage.StagedFile
import tasks.ReplaceTask
import util.sha256Of
import yads.c31
import yads.cm1
import yads.dv0
import yads.f45
import yads.fv3
import yads.i31
import yads.j45
import yads.jj1
import yads.ka1
import yads.m41
import yads.mq1
import yads.nr5
import yads.nz0
import yads.p21
import yads.q52
import yads.qi1
import yads.qq1
import yads.re5
import yads.tv0
import yads.uv
import yads.vg1
import yads.w52
import yads.wq1

// Callback shared by several call sites; kind selects what the captured values are and what is done with them.
class SnapshotExporter(
    val state: Any?,
    val payload: Any?,
    val extra: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Builds the kind 0 writer. The guard runs before each record, counts holds one counter per
     * record type code, and output receives the encoded bytes. The codec argument is not kept.
     */
    constructor(
        guard: () -> Any?,
        codec: Codec,
        counts: LongArray,
        output: DataOutputStream,
    ) : this(guard, counts, output, 0)

    /**
     * Emits every saved source and its dependent records to the callback, in id order, inside one
     * transaction. The reads and the temporary reference rows therefore belong to one consistent
     * view. Rows tagged with this run's operation id are deleted before commit, and any exception
     * rolls everything back. Returns Unit.
     */
    private fun buildSnapshot(prepared: Any?): Any {
        val database = state as SnapshotDatabase
        val callback = payload as (Any?) -> Any?
        val guard = extra as ProgressGuard
        val prep = prepared as GuideSnapshotConfiguration
        val registry = database.cipher
        // A random operation id tags this run's rows in the backup_snapshot tables, so they can
        // all be deleted together at the end.
        val operation = UUID.randomUUID().toString()
        // Counts sources so far and doubles as the 1-based source reference written into every
        // record of that source: the first source is 1, the second is 2.
        var sources = 0L
        val db = database.db
        db.beginTransaction()
        try {
            // Recomputes the saved-sources digest inside the transaction and compares it in
            // constant time with the digest taken at preparation. A mismatch aborts before any
            // record is emitted, so prepared data such as the list id and revision is never
            // applied to sources that have changed.
            val currentFingerprint = BackupDigest.computeDigest(db, KeyStoreCipher())
            if (!MessageDigest.isEqual(prep.fingerprint, currentFingerprint)) {
                throw IllegalStateException("Saved sources changed during snapshot preparation")
            }
            db.rawQuery(
                "SELECT id,current_generation,config FROM saved_sources ORDER BY id",
                null,
            ).use { sourceCursor ->
                while (sourceCursor.moveToNext()) {
                    // The guard runs before each row; if it throws, the transaction ends without
                    // being committed.
                    guard.invoke()
                    // addExact throws on overflow instead of wrapping to a negative reference.
                    sources = Math.addExact(sources, 1L)
                    val sourceId = sourceCursor.getString(0)
                    val generation = sourceCursor.getString(1)
                    // The config column is encrypted. It is decrypted with the database cipher and
                    // parsed as JSON, where kind and address are required (getString throws when
                    // they are absent) and username and password default to empty strings.
                    val configRecord = registry.decrypt(sourceCursor.getString(2))
                    val configJson = JSONObject(configRecord)
                    val kind = configJson.getString("kind")
                    val address = configJson.getString("address")
                    val username = configJson.optString("username")
                    val password = configJson.optString("password")
                    val config = SourceConfig(kind, address, username, password)
                    config.validate()
                    // A digest of the whole config identifies this source's settings, both in the
                    // emitted record and in the revision lookup below.
                    val scope = sha256Of(config)
                    // For the source the snapshot was prepared against, the generation and config
                    // must still equal the captured values; otherwise check throws
                    // IllegalStateException and the snapshot rolls back.
                    if (sourceId == prep.listId) {
                        check(generation == prep.source && config == prep.scope)
                    }
                    val sourceRef = ContentValues().apply {
                        put("operation", operation)
                        put("source", sources)
                        put("list_id", sourceId)
                        put("generation", generation)
                    }
                    // insertOrThrow turns any insert failure into an exception, which aborts the
                    // whole snapshot.
                    db.insertOrThrow("backup_snapshot_sources", null, sourceRef)
                    // Both local and file kinds are exported as local with an empty address. Their
                    // file content is emitted separately by exportLocalFile below, not by path.
                    val isLocal = kind in listOf("local", "file")
                    val sourceKind = if (isLocal) "local" else kind
                    val sourceAddress = if (isLocal) "" else address
                    // When no label is stored, the record carries an empty string instead.
                    val label = loadSourceLabel(db, registry, sourceId!!)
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
                    // Channels are selected by the source's current generation, so only that
                    // generation's channels are exported, in id order.
                    db.rawQuery(
                        "SELECT id,name,category,secret,adult FROM channels WHERE generation=? ORDER BY id",
                        arrayOf(generation),
                    ).use { channelCursor ->
                        var channelRef = 0L
                        while (channelCursor.moveToNext()) {
                            guard.invoke()
                            // channelRef restarts at 1 for each source. For example, the third
                            // channel of the second source gets sourceRef 2 and channelRef 3.
                            channelRef = Math.addExact(channelRef, 1L)
                            // Rebuilds the channel from the name and category columns and the
                            // decrypted secret column.
                            val record = DetailActivity.fromFields(
                                channelCursor.getString(1),
                                channelCursor.getString(2),
                                registry.decrypt(channelCursor.getString(3)),
                            )
                            // A channel is marked adult if either the decoded record or the adult
                            // column says so.
                            val adultValue = record.adult || channelCursor.getInt(4) != 0
                            val channel = record.copy(adult = adultValue)
                            // This row maps the channel's unique key to its source and ref under
                            // the current operation id. It lives only until the cleanup deletes
                            // before commit.
                            val identityRef = ContentValues().apply {
                                put("operation", operation)
                                put("source", sources)
                                put("identity", channel.uniqueKey())
                                put("ref", channelRef)
                            }
                            db.insertOrThrow("backup_snapshot_channels", null, identityRef)
                            val recordKind = ChannelRecord(
                                sourceRef = sources,
                                channelRef = channelRef,
                                name = channel.name,
                                group = channel.group,
                                url = channel.url,
                                kind = channel.kind,
                                externalId = channel.externalId,
                                icon = channel.icon,
                                identityDigest = channel.identityDigest,
                                traits = channel.traits,
                                flags = channel.flags,
                                position = channel.position,
                                duration = channel.duration,
                                contentDigest = channel.contentDigest,
                                adult = channel.adult,
                                logo = channel.logo,
                                subtitle = channel.subtitle,
                            )
                            callback(recordKind)
                        }
                    }
                    // The remaining per-source records come from the database helper, which is
                    // given the same operation id, source reference, callback and guard.
                    database.exportSourceRecords(operation, sources, callback, guard)
                    // The newest stored revision for this source id and config digest is used when
                    // present; the nullable cast accepts the case where none is stored.
                    val latest = RevisionStore(db, registry, 1).latest(sourceId, scope)
                    val revision = latest?.value as String?
                    if (revision != null) {
                        callback(RevisionRecord(sources, revision))
                    } else {
                        // When no revision is stored, the prepared revision is used only if three
                        // things hold: this is the prepared source, its config digest matches the
                        // prepared one, and the store reports the source as current. Otherwise no
                        // revision record is emitted for this source.
                        val preparedRevision =
                            if (sourceId == prep.listId &&
                                scope == prep.configDigest &&
                                RevisionStore(db, registry, 1).isCurrent(sourceId)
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
                        // For local sources, the file content follows the source's other records.
                        database.exportLocalFile(config, sources, callback, guard)
                    }
                }
            }
            // A snapshot without any saved source is refused; the check throws and the transaction
            // rolls back.
            check(sources > 0) { "No saved source" }
            // Shared records not tied to a source are emitted once, after all sources.
            database.exportSharedRecords(operation, callback, guard)
            db.rawQuery(
                "SELECT target,match,secret FROM repair_items ORDER BY target,match",
                null,
            ).use { repairCursor ->
                while (repairCursor.moveToNext()) {
                    guard.invoke()
                    // Repair items are emitted as QuarantineRecords with source ref 0. Their
                    // target is prefixed with "generation:" and their secret is decrypted.
                    val target = "generation:" + repairCursor.getString(0)
                    val match = repairCursor.getString(1)
                    val secret = registry.decrypt(repairCursor.getString(2))
                    callback(QuarantineRecord(0L, target, match, secret))
                }
            }
            // Quarantined entries are read in a fixed order by namespace, key and record kind, so
            // the output order is deterministic.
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
                    // The quarantined secret is decrypted using its namespace, original key and
                    // record kind together.
                    val payloadJson = decryptQuarantined(registry, namespace, originalKey, recordKind, secret)
                    // A payload marked stream-v1 is turned back into a full stored record by
                    // restoreQuarantined. Any other payload carries only the fields read below,
                    // chosen by record_kind.
                    if (payloadJson.optString("format") == "stream-v1") {
                        val stored = restoreQuarantined(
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
                        // Only favorite and quarantine types can be restored this way; any other
                        // type ends the snapshot with an exception.
                        callback(detached)
                    } else {
                        when (quarantineCursor.getInt(2)) {
                            // Record kind 8 becomes a favorite. A playback position is attached
                            // only when the JSON has a position key, and in that case duration,
                            // completed and updated are required too.
                            8 -> {
                                val favoriteNamespace = quarantineCursor.getString(0)
                                val favoriteKey = quarantineCursor.getString(1)
                                val favorite = payloadJson.getBoolean("favorite")
                                val position = if (payloadJson.has("position")) {
                                    PlaybackPosition(
                                        payloadJson.getLong("position"),
                                        payloadJson.getLong("duration"),
                                        payloadJson.getBoolean("completed"),
                                        payloadJson.getLong("updated"),
                                    )
                                } else {
                                    null
                                }
                                callback(FavoriteRecord(0L, favoriteNamespace, favoriteKey, favorite, position))
                            }

                            // Record kind 9 carries a domain string, which is emitted as the value
                            // of a QuarantineRecord.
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
            // One last guard call after the final record still allows the run to be cancelled and
            // rolled back.
            guard.invoke()
            // This run's temporary rows are deleted inside the transaction, so none of them
            // survive the commit.
            db.delete("backup_snapshot_refs", "operation=?", arrayOf(operation))
            db.delete("backup_snapshot_sources", "operation=?", arrayOf(operation))
            db.delete("backup_snapshot_channels", "operation=?", arrayOf(operation))
            db.setTransactionSuccessful()
        } finally {
            // Without the successful flag set above, endTransaction rolls back every insert and
            // delete made in this run.
            db.endTransaction()
        }
        return Unit
    }

    /**
     * Dispatches on kind. Each branch casts the captured fields to the types that kind was built
     * with, so a construction with mismatched values fails with ClassCastException.
     */
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val callback = state as () -> Any?
                val producers = payload as LongArray
                val output = extra as DataOutputStream
                val record = value as StoredRecord
                // The guard runs before each record is validated and written.
                callback()
                Codec.checkRecord(record)
                val recordType = record.typeCode
                val typeIndex = recordType - 1
                // A counter already at Long.MAX_VALUE raises FileOperationException rather than
                // overflowing on the increment below.
                if (producers[typeIndex] == Long.MAX_VALUE) throw FileOperationException()
                // Each record starts with its one-byte type code, followed by a type-specific
                // body; a reader must consume the fields in this exact order.
                output.writeByte(recordType)
                when (record) {
                    is SourceRecord -> {
                        output.writeLong(record.sourceRef)
                        Codec.writeStrings(
                            output,
                            record.sourceKind,
                            record.sourceAddress,
                            record.sourceUser,
                            record.sourcePassword,
                            record.identityDigest,
                            record.sourceLabel,
                        )
                    }

                    is ChannelRecord -> {
                        output.writeLong(record.sourceRef)
                        output.writeLong(record.channelRef)
                        Codec.writeStrings(
                            output,
                            record.name,
                            record.group,
                            record.url,
                            record.kind,
                            record.externalId,
                            record.icon,
                            record.identityDigest,
                        )
                        output.writeInt(record.traits)
                        output.writeInt(record.flags)
                        // Nullable fields are written through Codec.writeNullable, so the reader
                        // has to handle their absent case in the same positions.
                        Codec.writeNullable(output, record.position)
                        output.writeInt(record.duration)
                        Codec.writeNullable(output, record.contentDigest)
                        output.writeBoolean(record.adult)
                        Codec.writeNullable(output, record.logo)
                        Codec.writeNullable(output, record.subtitle)
                    }

                    is RefRecord -> {
                        output.writeLong(record.sourceRef)
                        output.writeLong(record.channelRef)
                    }

                    is PlaybackRecord -> {
                        output.writeLong(record.sourceRef)
                        output.writeLong(record.channelRef)
                        output.writeLong(record.position)
                        output.writeLong(record.duration)
                        output.writeBoolean(record.completed)
                        output.writeLong(record.updated)
                    }

                    is RevisionRecord -> {
                        output.writeLong(record.sourceRef)
                        Codec.writeNullable(output, record.revisionDigest)
                    }

                    is BlobRecord -> {
                        // A blob is written with a length prefix: an int byte count, then the raw
                        // bytes. A 32-byte digest takes 4 plus 32 bytes after the refs.
                        val bytes = record.digest
                        output.writeLong(record.sourceRef)
                        output.writeLong(record.sequence)
                        output.writeInt(bytes.size)
                        output.write(bytes)
                    }

                    is TimeRecord -> {
                        output.writeLong(record.sourceRef)
                        output.writeLong(record.revision)
                        output.writeLong(record.expiresEpochSecond)
                    }

                    is FavoriteRecord -> {
                        val favoritePosition = record.position
                        output.writeLong(record.sourceRef)
                        Codec.writeStrings(output, record.namespace, record.key)
                        output.writeBoolean(record.favorite)
                        // A boolean presence flag comes first, and the four position fields are
                        // written only when it is true.
                        output.writeBoolean(favoritePosition != null)
                        if (favoritePosition != null) {
                            output.writeLong(favoritePosition.position)
                            output.writeLong(favoritePosition.duration)
                            output.writeBoolean(favoritePosition.completed)
                            output.writeLong(favoritePosition.updated)
                        }
                    }

                    is QuarantineRecord -> {
                        output.writeLong(record.sourceRef)
                        Codec.writeStrings(output, record.namespace, record.key, record.value)
                    }

                    else -> throw UnsupportedRecordException()
                }
                // The counter is raised only after the whole record is written, so a write that
                // throws leaves the count unchanged.
                producers[typeIndex] += 1L
                return Unit
            }

            // Kinds 1 through 10 pass the captured values and the argument straight to static
            // helpers and return the helper's result.
            1 -> return fv3.a(state as (Any?) -> Any?, payload as fv3, extra as w52, value)

            2 -> return i31.a(state as i31, payload as c31, extra as w52, value)

            3 -> return j45.a(state as j45, payload, extra as f45, value as Throwable?)

            4 -> return ka1.a(state as cm1, payload as m41, extra as uv, value)

            5 -> return nz0.a(state as dv0, payload, extra as String, value as nr5)

            6 -> return qi1.a(state as jj1, payload as m41, extra as uv, value)

            7 -> return qq1.a(state as mq1, payload as w52, extra as re5, value)

            8 -> return qq1.a(state as wq1, payload as qq1, extra as mq1, value as Boolean)

            9 -> return tv0.a(state as tv0, payload as View, extra as p21, value as Boolean)

            10 -> return vg1.a(state as vg1, payload as q52, extra as w52, value as Long)

            11 -> {
                // Kind 11 ignores its argument.
                val secret = state as CharArray
                val session = payload as CloudSession?
                val login = extra as CloudLogin
                // Wipe the secret once the job is over.
                Arrays.fill(secret, 0, secret.size, '\u0000')
                // The session is closed in a coroutine on the login owner's scope, so this returns
                // before the close finishes. A null session skips the close.
                if (session != null) {
                    login.owner.scope.launch {
                        login.closeSession(session)
                    }
                }
                return Unit
            }

            12 -> {
                val remoteId = state as String?
                val sync = payload as CloudSync
                val key = extra as String
                // The pending key is dropped only when the captured remote id is null; otherwise
                // pending is left untouched.
                if (remoteId == null) {
                    sync.pending.remove(key)
                }
                return Unit
            }

            13 -> {
                val catalogId = state as String?
                val model = payload as CloudCatalogModel
                val action = extra as String
                val status = value as CloudStatus
                // The catalog in the UI state is replaced only by a completed status for the
                // expected catalog id that carries a non-null catalog.
                if (status.completed && status.catalogId == catalogId && status.catalog != null) {
                    val flow = model.state
                    flow.value = flow.value.copy(catalogId = status.catalogId, catalog = status.catalog)
                }
                // While a refresh is running, the message shows the refreshing text with a detail
                // built from the stage label and the progress value.
                if (action == "refresh" && status.running) {
                    val flow = model.state
                    val current = flow.value
                    val context = model.context
                    val progress = context.getString(
                        R.string.cloud_catalog_progress,
                        context.getString(status.stageRes),
                        status.progress,
                    )
                    flow.value = current.copy(messageRes = R.string.cloud_refreshing, detail = progress)
                }
                return Unit
            }

            14 -> return buildSnapshot(value)

            else -> {
                // The default branch applies one imported SourceRecord: local sources get a fresh
                // stored file, and others have their config replaced directly.
                val importer = state as SourceImporter
                val session = payload as ImportSession
                val files = session.files
                val guard = extra as ProgressGuard
                val record = value as SourceRecord
                val sourceRef = record.sourceRef
                val sourceKind = record.sourceKind
                if (sourceKind == "local") {
                    val store = importer.store
                    val journal = session.journal
                    // The store must be open, and the stored source must also be local; check and
                    // require throw otherwise.
                    check(store.isOpen())
                    val stored = store.getSource(sourceRef)
                    require(stored.sourceKind == "local")
                    // The random file name is registered in the session journal before the file is
                    // created, and every failure path below removes it again.
                    val fileName = UUID.randomUUID().toString() + ".grn"
                    journal.add(fileName, true)
                    val staged = StagedFile(files, fileName)
                    val stagedName = staged.name
                    val storedName: String
                    val localConfig: SourceConfig
                    val task: ReplaceTask
                    try {
                        SourceWriter(staged, guard).use { writer ->
                            val length = store.exportFile(stored.sourceRef, writer, guard)
                            guard.invoke()
                            writer.flush()
                            // The writer is marked committed only after the flush succeeds;
                            // storedName is taken from the sink's actual name.
                            writer.committed = true
                            storedName = writer.sink.name()
                            // Read the stored copy back to verify its length.
                            files.open(storedName).use { input ->
                                val buffer = ByteArray(8192)
                                // The total uses addExact, and a length mismatch fails require
                                // with IllegalArgumentException, which triggers the staged-file
                                // cleanup.
                                var total = 0L
                                try {
                                    while (true) {
                                        guard.invoke()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        total = Math.addExact(total, read.toLong())
                                    }
                                    require(total == length)
                                } finally {
                                    r6.k_2.L0(buffer)
                                }
                            }
                            // The new local config points at the stored file name and keeps the
                            // stored source's user and password.
                            localConfig = SourceConfig("local", storedName, stored.sourceUser, stored.sourcePassword)
                            task = ReplaceTask(0)
                            task.config = localConfig
                            task.store = store
                            task.sourceId = sourceRef
                        }
                    } catch (e: Throwable) {
                        // On any failure, the staged file is closed, deleted and removed from the
                        // journal. Errors from this cleanup are attached as suppressed exceptions
                        // and the original error is rethrown.
                        try {
                            staged.close()
                        } catch (closeError: Throwable) {
                            e.addSuppressed(closeError)
                        }
                        try {
                            files.delete(stagedName)
                            journal.remove(stagedName)
                        } catch (cleanupError: Throwable) {
                            e.addSuppressed(cleanupError)
                        }
                        throw e
                    }
                    try {
                        // The source is replaced with the new local config, and the task carries
                        // the config, store and source reference.
                        importer.store.replaceSource(sourceRef, localConfig, task)
                        return Unit
                    } catch (e: Throwable) {
                        // If the replacement fails, the stored file is deleted only while the
                        // session still owns it.
                        if (session.ownsFile(storedName)) {
                            try {
                                files.delete(storedName)
                                journal.remove(storedName)
                            } catch (cleanupError: Throwable) {
                                e.addSuppressed(cleanupError)
                            }
                        }
                        throw e
                    }
                }
                val store = importer.store
                // Non-local sources are replaced straight from the record's fields, with no file
                // copy and no task.
                val config = SourceConfig(sourceKind, record.sourceAddress, record.sourceUser, record.sourcePassword)
                store.replaceSource(sourceRef, config, null)
                return Unit
            }
        }
    }
}
