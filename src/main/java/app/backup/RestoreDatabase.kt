/*
 * Stages backup snapshot records in a private SQLite file and reads them back, checked, for a
 * restore. writeRecord puts each record's indexed fields in a records row and its body in numbered
 * blocks rows. loadRecord and exportChunk read those blocks and refuse any body that disagrees
 * with its row. Writes are accepted only before markOpened, while the restore-side methods mostly
 * require usable, which also depends on the verified and closed flags. Per-source restore plans go
 * encrypted into restore_sources, readMappingNamespace checks a row's mapping columns against its
 * encrypted mapping_seal, and deleteStage closes the helper and removes the file.
 */
package app.backup

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.background.KeyStoreCipher
import app.backup.snapshot.BlobRecord
import app.backup.snapshot.ChannelRecord
import app.backup.snapshot.FavoriteRecord
import app.backup.snapshot.PlaybackPosition
import app.backup.snapshot.PlaybackRecord
import app.backup.snapshot.QuarantineRecord
import app.backup.snapshot.RefRecord
import app.backup.snapshot.RevisionRecord
import app.backup.snapshot.SnapshotStore
import app.backup.snapshot.SourceRecord
import app.backup.snapshot.StoredRecord
import app.backup.snapshot.TimeRecord
import app.codec.Codec
import app.home.SourceConfig
import app.io.DiscardingOutputStream
import app.manifest.ExpectedCounts
import app.restore.LocalSourceGrant
import app.ui.JobInvoker
import app.util3.DrawableUtil
import org.json.JSONObject
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayList
import java.util.UUID

/**
 * RestoreDatabase keeps one private, randomly named restore stage. Releasing it
 * closes the helper and deletes the database file.
 */
class RestoreDatabase(context: Context) : SQLiteOpenHelper(context.applicationContext, "backup-restore-${UUID.randomUUID()}.db", null, 1), SnapshotStore {
    /**
     * The application context is what deleteStage uses to locate and delete the database file.
     */
    val context = context.applicationContext
    /**
     * Encrypts plan rows and decrypts mapping seals; each call passes associated data built from
     * this stage's random database name and the row involved.
     */
    val cipher = KeyStoreCipher()
    companion object {
        // Default for the ref, sequence and bytes columns of records that have no such field.
        const val ZERO = 0

        // Returns the SHA-256 of the UTF-8 text as lowercase hex, two characters per byte and 64
        // in all; a digest byte of 10 becomes "0a".
        fun sha256Hex(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            return buildString {
                digest.forEach { append("%02x".format(it)) }
            }
        }
    }
    /**
     * Set by markOpened; from then on writeRecord refuses new records.
     */
    var opened = false
    /**
     * Must be true, with opened set and closed clear, for usable, which stageRestoreSource,
     * bindNamespace, listSources, exportChunks and others check first.
     */
    var verified = false
    /**
     * Set first in deleteStage, so usable turns false even if the file deletion later fails.
     */
    var closed = false
    /**
     * Set only after the file is gone, so repeated deleteStage calls return early.
     */
    var cleaned = false
    val usable get() = opened && verified && !closed
    /**
     * Hashes the six mapping columns of one records row, each preceded by its UTF-8 length as a
     * four-byte big-endian int so column boundaries cannot shift: "ab" then "c" hashes differently
     * from "a" then "bc" because the prefixes are 2,1 versus 1,2. All six columns are NOT NULL
     * with defaults, so getString returns a string for each. readMappingNamespace compares this
     * result with the decrypted seal.
     */
    fun computeRecordDigest(id: Long): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        readableDatabase.rawQuery("SELECT new_identity,parent_lookup,namespace_lookup,new_parent,bound,mapping_namespace FROM records WHERE id=?", arrayOf("$id")).use { cursor ->
            require(cursor.moveToFirst())
            // Each byte copy is zeroed once it has been fed to the digest.
            repeat(6) { index -> val value = cursor.getString(index).toByteArray(Charsets.UTF_8); try { digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value.size).array()); digest.update(value) } finally { value.fill(0) } }
        }
        return digest.digest()
    }

    /**
     * Associated data for a plan ciphertext, tied to this stage's database name and the source id;
     * readRestoreSource rebuilds the same bytes to decrypt.
     */
    fun planAad(id: Long): ByteArray =
        "GRN-restore-plan-v1|${databaseName}|$id".toByteArray(Charsets.UTF_8)

    /**
     * Stores the encrypted restore plan for one source after checking the caller's config. A local
     * source needs a LocalSourceGrant owned by this very instance for the same source and config.
     * m3u and xtream sources take no grant, and their config must equal the stored address and
     * credentials field for field. Any other kind is rejected. Because source is the primary key
     * of restore_sources, a second call for the same source throws from insertOrThrow.
     */
    fun stageRestoreSource(source: Long, config: SourceConfig, grant: LocalSourceGrant?) {
        check(usable)
        config.validate()
        val record = loadSource(source)
        val kind = record.kind
        require(listOf("local", "m3u", "xtream").contains(kind))
        if (kind == "local") {
            require(grant != null && grant.owner === this && grant.source == source && grant.config == config)
        } else {
            require(grant == null && config == SourceConfig(kind, record.address, record.username, record.password))
        }
        // The plan carries two fresh random UUIDs, id and generation, so every staged plan gets
        // values of its own.
        val plan = JSONObject().put("ref", source).put("id", UUID.randomUUID().toString())
            .put("generation", UUID.randomUUID().toString()).put("source", config.toJson()).put("local", grant != null)
            .toString()
        val bytes = plan.toByteArray(Charsets.UTF_8)
        try {
            val database = writableDatabase
            val values = ContentValues()
            values.put("source", source)
            values.put("secret", cipher.encryptBytes(bytes, planAad(source)))
            database.insertOrThrow("restore_sources", null, values)
        } finally {
            // The plaintext bytes are cleared even when encryption or the insert throws.
            bytes.fill(0)
        }
    }

    /**
     * First checks that the caller's SourceRecord matches the stored one on kind, address,
     * credentials, settings and title. It then runs three ordered passes over this source's type-2
     * records on one connection inside one transaction, so a later pass reads whatever an earlier
     * pass wrote. If any pass or preempt throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back all three passes.
     */
    fun bindNamespace(source: SourceRecord, namespace: String, preempt: () -> Any?) {
        check(usable)
        val stored = loadSource(source.source)
        require(
            stored.kind == source.kind && stored.address == source.address &&
                stored.username == source.username && stored.password == source.password &&
                stored.settings == source.settings && stored.title == source.title
        )
        val database = writableDatabase
        database.beginTransaction()
        try {
            forEachSourceRecord(2, source.source, preempt, remapRecordTransaction(source, namespace, this))
            forEachSourceRecord(2, source.source, preempt, ChannelParentStep(this))
            forEachSourceRecord(2, source.source, preempt, ChannelSealStep(preempt, database, this, namespace))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Checks that source records and plan rows correspond one to one, then hands every source to
     * RestorePlanCheck. Three source records and three plan rows still fail if one plan row names
     * a source with no record, because the third query then counts 1. The transaction is ended
     * without being marked successful, so anything done inside it is rolled back.
     */
    fun verifyRestorePlan(preempt: JobInvoker) {
        check(usable)
        preempt.invoke()
        val database = readableDatabase
        database.beginTransactionNonExclusive()
        try {
            val sources = queryCount("SELECT COUNT(*) FROM records WHERE type=1")
            require(sources > 0L && queryCount("SELECT COUNT(*) FROM restore_sources") == sources)
            require(queryCount("SELECT COUNT(*) FROM records r WHERE r.type=1 AND NOT EXISTS(SELECT 1 FROM restore_sources p WHERE p.source=r.source)") == 0L)
            require(queryCount("SELECT COUNT(*) FROM restore_sources p WHERE NOT EXISTS(SELECT 1 FROM records r WHERE r.type=1 AND r.source=p.source)") == 0L)
            val readPlan = RestorePlanReader(this)
            forEachSource(preempt, RestorePlanCheck(readPlan, this))
        } finally {
            database.endTransaction()
        }
    }

    /**
     * The partial unique index source_unique allows at most one type-1 row per source, so
     * moveToFirst finds the only match; a missing source fails the require.
     */
    fun loadSource(source: Long): SourceRecord = readableDatabase.rawQuery(
        "SELECT id FROM records WHERE type=1 AND source=?",
        arrayOf(source.toString())
    ).use { cursor ->
        require(cursor.moveToFirst())
        // The cast throws if the stored body decodes to another record kind.
        loadRecord(cursor.getLong(0)) as SourceRecord
    }

    /**
     * Returns up to 50 sources ordered by source id, starting at offset. Each choice gets its
     * 1-based position in the whole list, so with offset 100 the third choice is numbered 103.
     * Math.addExact throws rather than wrap on overflow.
     */
    fun listSources(offset: Long, preempt: () -> Any?): RestoreSourcePage {
        check(usable)
        require(offset >= 0L)
        val choices = ArrayList<RestoreChoice>(50)
        var hasMore = false
        // One row past the page size tells whether another page follows.
        readableDatabase.rawQuery(
            "SELECT id FROM records WHERE type=1 ORDER BY source LIMIT 51 OFFSET ?",
            arrayOf(offset.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // preempt runs once per row, including the extra 51st row that only sets hasMore.
                preempt.invoke()
                if (choices.size == 50) {
                    hasMore = true
                    break
                }
                val source = loadRecord(cursor.getLong(0)) as SourceRecord
                // Unknown kinds are listed as OTHER rather than rejected here.
                val kind = when (source.kind) {
                    "local" -> SourceType.FILE
                    "m3u" -> SourceType.M3U
                    "xtream" -> SourceType.XTREAM
                    else -> SourceType.OTHER
                }
                choices.add(RestoreChoice(source.source, Math.addExact(offset, choices.size + 1L), kind, source.title))
            }
        }
        return RestoreSourcePage(hasMore, offset, choices)
    }

    /**
     * Decrypts and parses the plan staged for one source into a BackupState. The ref inside the
     * plan must equal the requested source, and the rebuilt config is validated again, so a plan
     * that decrypts but names another source or holds an invalid config throws. optString lets
     * username and password be absent without failing the parse. The decrypted bytes are zeroed in
     * every case.
     */
    fun readRestoreSource(source: Long): BackupState = readableDatabase.rawQuery(
        "SELECT secret FROM restore_sources WHERE source=?",
        arrayOf(source.toString())
    ).use { cursor ->
        require(cursor.moveToFirst())
        val ciphertext = cursor.getBlob(0)
        val plaintext = cipher.decryptBytes(ciphertext, planAad(source))
        try {
            val root = JSONObject(String(plaintext, Charsets.UTF_8))
            require(root.getLong("ref") == source)
            val staged = root.getString("id")
            val generation = root.getString("generation")
            val configJson = JSONObject(root.getString("source"))
            val config = SourceConfig(
                configJson.getString("kind"),
                configJson.getString("address"),
                configJson.optString("username"),
                configJson.optString("password")
            )
            config.validate()
            BackupState(source, staged, generation, config, root.getBoolean("local"))
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Visits every type-1 row in id order, each decoded and checked by loadRecord; the cast fails
     * if a type-1 row holds another kind.
     */
    fun forEachSource(preempt: () -> Any?, action: (SourceRecord) -> Any?) {
        forEachRecord(1, preempt) { _, record -> action(record as SourceRecord) }
    }

    /**
     * Despite its parameter name, takes a records row id. The row must carry a mapping_seal, which
     * is decrypted with stageAad(id, Long.MAX_VALUE) and must equal computeRecordDigest of the
     * row's current mapping columns, compared with MessageDigest.isEqual. A change to any of the
     * six columns after sealing therefore makes this throw; otherwise the namespace column is
     * returned. Both digests are zeroed afterwards.
     */
    fun readMappingNamespace(source: Long): String {
        val recorded = readableDatabase.rawQuery(
            "SELECT mapping_namespace,mapping_seal FROM records WHERE id=?",
            arrayOf(source.toString())
        ).use { cursor ->
            require(cursor.moveToFirst() && !cursor.isNull(1))
            Pair(cursor.getString(0), cursor.getBlob(1))
        }
        val computed = computeRecordDigest(source)
        val actual = cipher.decryptBytes(recorded.second, stageAad(source, Long.MAX_VALUE))
        try {
            require(MessageDigest.isEqual(computed, actual))
        } finally {
            computed.fill(0)
            actual.fill(0)
        }
        return recorded.first
    }

    /**
     * Taken before a restored pair's channel row is used: the row's mapping columns must still
     * match the seal ChannelSealStep put on them, so new_identity and bound can be trusted.
     */
    fun markRecord(id: Long) {
        check(usable)
        // Only the check matters here: the returned namespace is discarded, and a mismatch
        // surfaces as an exception.
        readMappingNamespace(id)
    }

    /**
     * Joins with '|' the database name, the row id, the given sequence, and that row's type,
     * source, ref, sequence, bytes and old_identity. For row 12 and sequence Long.MAX_VALUE, as
     * readMappingNamespace passes, the text begins
     * "GRN-restore-stage-v1|<name>|12|9223372036854775807|" followed by the row's values. The
     * parameter named source is used as the row id.
     */
    fun stageAad(source: Long, sequence: Long): ByteArray {
        return readableDatabase.rawQuery(
            "SELECT type,source,ref,sequence,bytes,old_identity FROM records WHERE id=?",
            arrayOf(source.toString())
        ).use { cursor ->
            require(cursor.moveToFirst())
            val text = buildString {
                append("GRN-restore-stage-v1|")
                append(databaseName)
                append('|')
                append(source)
                append('|')
                append(sequence)
                append('|')
                append(cursor.getInt(0))
                append('|')
                append(cursor.getLong(1))
                append('|')
                append(cursor.getLong(2))
                append('|')
                append(cursor.getLong(3))
                append('|')
                append(cursor.getLong(4))
                append('|')
                append(cursor.getString(5))
            }
            text.toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * records holds each staged record's fixed fields, mapping columns and seal. blocks holds each
     * body split into parts keyed by record id and part number. restore_sources holds one
     * encrypted plan per source.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE records(" +
                "id INTEGER PRIMARY KEY," +
                "type INTEGER NOT NULL," +
                "source INTEGER NOT NULL," +
                "ref INTEGER NOT NULL," +
                "sequence INTEGER NOT NULL," +
                "bytes INTEGER NOT NULL," +
                "old_identity TEXT NOT NULL," +
                "new_identity TEXT NOT NULL DEFAULT ''," +
                "parent_lookup TEXT NOT NULL DEFAULT ''," +
                "namespace_lookup TEXT NOT NULL DEFAULT ''," +
                "new_parent TEXT NOT NULL DEFAULT ''," +
                "bound INTEGER NOT NULL DEFAULT 0)"
        )
        // These partial unique indexes back the single-row lookups elsewhere: one type-1 row per
        // source, one type-2, 3 or 4 row per source and ref, at most one type-5 and one type-7 row
        // per source, and unique sequences per source among type-6 rows.
        database.execSQL("CREATE UNIQUE INDEX source_unique ON records(source) WHERE type=1")
        database.execSQL(
            "CREATE UNIQUE INDEX channel_library_unique " +
                "ON records(type,source,ref) WHERE type IN (2,3,4)"
        )
        database.execSQL("CREATE UNIQUE INDEX guide_end_unique ON records(type,source) WHERE type IN (5,7)")
        database.execSQL("CREATE UNIQUE INDEX chunk_unique ON records(source,sequence) WHERE type=6")
        database.execSQL("CREATE TABLE blocks(record INTEGER NOT NULL,part INTEGER NOT NULL,secret BLOB NOT NULL,PRIMARY KEY(record,part))")
        // Both columns are added in the same onCreate, so every new stage has them; mapping_seal
        // stays NULL until a seal is written, and readMappingNamespace rejects a NULL seal.
        database.execSQL("ALTER TABLE records ADD COLUMN mapping_namespace TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE records ADD COLUMN mapping_seal BLOB")
        database.execSQL(
            "CREATE TABLE restore_sources(" +
                "source INTEGER PRIMARY KEY," +
                "secret BLOB NOT NULL)"
        )
    }

    /**
     * Each instance opens a newly named file at version 1, so no upgrade step is defined.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Stores one record during the write phase, inside a transaction so that a failure leaves
     * neither its row nor any of its blocks. Blob records need a positive source, a non-negative
     * sequence and 1 to 65536 bytes. They are refused once the source's type-7 row exists, so
     * chunks must arrive before that end record. Blob data goes to the blocks as raw bytes, while
     * every other record is encoded with Codec.
     */
    override fun writeRecord(record: StoredRecord) {
        check(!opened && !closed)
        if (record is BlobRecord) {
            require(record.source > 0L && record.sequence >= 0L && record.data.size in 1..65536)
        }
        val id = writableDatabase
        id.beginTransaction()
        try {
            // These when expressions list every StoredRecord kind without else, so a new kind does
            // not compile here until it gets a branch. A BlobRecord with sequence 3 and 1000 bytes
            // gives ref 0, sequence 3 and bytes 1000, while a TimeRecord stores its chunkCount and
            // totalBytes in those columns.
            val source = when (record) {
                is SourceRecord -> record.source
                is ChannelRecord -> record.source
                is RefRecord -> record.source
                is PlaybackRecord -> record.source
                is RevisionRecord -> record.source
                is BlobRecord -> record.source
                is TimeRecord -> record.source
                is FavoriteRecord -> record.source
                is QuarantineRecord -> record.source
            }
            val ref = when (record) {
                is ChannelRecord -> record.ref
                is RefRecord -> record.ref
                is PlaybackRecord -> record.ref
                else -> ZERO.toLong()
            }
            val sequence = when (record) {
                is BlobRecord -> record.sequence
                is TimeRecord -> record.chunkCount
                else -> ZERO.toLong()
            }
            val bytes = when (record) {
                is BlobRecord -> record.data.size.toLong()
                is TimeRecord -> record.totalBytes
                else -> ZERO.toLong()
            }
            // Only channel records get an old_identity, which loadRecord recomputes to check the
            // row.
            val oldIdentity = if (record is ChannelRecord) {
                DrawableUtil.buildOldIdentity(record.scope, record.streamId, record.name, record.url)
            } else {
                ""
            }
            val metadata = ContentValues().apply {
                put("type", record.type)
                put("source", source)
                put("ref", ref)
                put("sequence", sequence)
                put("bytes", bytes)
                put("old_identity", oldIdentity)
            }
            val inserted = id.insertOrThrow("records", null, metadata)
            if (record is BlobRecord) {
                val ended = id.rawQuery(
                    "SELECT 1 FROM records WHERE type=7 AND source=?",
                    arrayOf(source.toString())
                ).use { cursor -> cursor.moveToFirst() }
                require(!ended)
            }
            // BlockOutputStream receives the new row id and this connection, so its blocks are
            // written inside the same transaction.
            BlockOutputStream(this, inserted, id).use { output ->
                if (record is BlobRecord) {
                    output.write(record.data)
                } else {
                    Codec().encode(output, {}, FlowEmitter(record))
                }
            }
            id.setTransactionSuccessful()
        } finally {
            id.endTransaction()
        }
    }

    /**
     * Only sets the flag; from here on writeRecord throws.
     */
    override fun markOpened(counts: ExpectedCounts) { opened = true }
    /**
     * Checks the whole staged set, throwing on the first failure. Every non-source row with a
     * positive source must belong to a staged source, and type-3 and type-4 rows need a type-2 row
     * with the same source and ref. The count of each type from 1 to 9 must equal expected.counts
     * at index type-1.
     */
    override fun verifyDatabase(expected: ExpectedCounts) {
        val id = readableDatabase
        val requiredSources = queryCount("SELECT COUNT(*) FROM records WHERE type=1")
        require(requiredSources > 0L)
        require(queryCount("SELECT COUNT(*) FROM records r WHERE source>0 AND type<>1 AND NOT EXISTS(SELECT 1 FROM records s WHERE s.type=1 AND s.source=r.source)") == 0L)
        require(queryCount("SELECT COUNT(*) FROM records r WHERE type IN (3,4) AND NOT EXISTS(SELECT 1 FROM records c WHERE c.type=2 AND c.source=r.source AND c.ref=r.ref)") == 0L)
        for (type in 1 until 10) require(queryCount("SELECT COUNT(*) FROM records WHERE type=$type") == expected.counts[type - 1])
        id.rawQuery("SELECT source,sequence,bytes FROM records WHERE type=7", null).use { guide ->
            while (guide.moveToNext()) {
                val source = guide.getLong(0)
                id.rawQuery("SELECT COUNT(*),MIN(sequence),MAX(sequence),COALESCE(SUM(bytes),0) FROM records WHERE type=6 AND source=?", arrayOf(source.toString())).use { chunk ->
                    chunk.moveToFirst()
                    val count = chunk.getLong(0)
                    // For each end record, the chunk count and byte sum must match its chunkCount
                    // and totalBytes, and the sequences must run from 0 to count-1. With
                    // chunk_unique, three chunks with minimum 0 and maximum 2 must be exactly 0, 1
                    // and 2.
                    require(count == guide.getLong(1) && chunk.getLong(3) == guide.getLong(2))
                    if (count != 0L) require(chunk.getLong(1) == 0L && chunk.getLong(2) == count - 1L)
                }
            }
        }
        // Chunks whose source has no end record are rejected.
        require(queryCount("SELECT COUNT(*) FROM records r WHERE type=6 AND NOT EXISTS(SELECT 1 FROM records e WHERE e.type=7 AND e.source=r.source)") == 0L)
        id.rawQuery("SELECT id,source FROM records WHERE type=1", null).use { sources ->
            while (sources.moveToNext()) {
                val source = loadRecord(sources.getLong(0)) as SourceRecord
                val guideCount = id.rawQuery("SELECT COUNT(*) FROM records WHERE type=7 AND source=?", arrayOf(source.source.toString())).use { count -> count.moveToFirst(); count.getLong(0) }
                // A local source must have exactly one end record; any other kind must have none.
                require(guideCount == if (source.kind == "local") 1L else 0L)
            }
        }
        // Decodes every non-chunk record through loadRecord and streams every chunk to a
        // discarding sink, so a body that fails to decode, disagrees with its row or has the wrong
        // length fails here rather than during a restore.
        id.rawQuery("SELECT id FROM records WHERE type<>6", null).use { records -> while (records.moveToNext()) loadRecord(records.getLong(0)) }
        id.rawQuery("SELECT id FROM records WHERE type=6", null).use { chunks ->
            while (chunks.moveToNext()) exportChunk(chunks.getLong(0), DiscardingOutputStream()) {}
        }
    }
    /**
     * usable also ends up false, since deleteStage sets closed.
     */
    override fun releaseStage() { opened = false; deleteStage() }

    /**
     * Returns one record's body parts in part order. The cursor is handed to BlobInputStream, so
     * the caller must close the stream, as the use blocks here do.
     */
    fun openBlocks(id: Long): BlobInputStream {
        check(!closed)
        val cursor = readableDatabase.rawQuery("SELECT part,secret FROM blocks WHERE record=? ORDER BY part", arrayOf(id.toString()))
        return BlobInputStream(cursor, this, id)
    }

    /**
     * Writes a source's chunks to output in sequence order and returns the byte total, which must
     * match the source's end record. Chunks of 65536 and 100 bytes give total 65636 and count 2,
     * so the end record must hold 65636 and 2. The bytes are written before that final comparison,
     * so a mismatch throws after output has already received data.
     */
    fun exportChunks(source: Long, output: ChunkedOutputStream, preempt: JobInvoker): Long {
        check(usable)
        var total = ZERO.toLong()
        var count = ZERO.toLong()
        readableDatabase.rawQuery(
            "SELECT id FROM records WHERE type=6 AND source=? ORDER BY sequence",
            arrayOf(source.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                preempt.invoke()
                total = Math.addExact(total, exportChunk(cursor.getLong(0), output, preempt))
                count = Math.addExact(count, 1L)
            }
        }
        val end = readableDatabase.rawQuery(
            "SELECT id FROM records WHERE type=7 AND source=?",
            arrayOf(source.toString())
        ).use { cursor ->
            require(cursor.moveToFirst())
            loadRecord(cursor.getLong(0)) as TimeRecord
        }
        require(end.totalBytes == total && end.chunkCount == count)
        return total
    }

    /**
     * Decodes a record from its blocks and checks it against its row: type, source and ref must
     * agree. End records must also match sequence and bytes, and channel records must match the
     * recomputed old_identity. If the blocks decode to several records, the callback keeps the
     * last; if they decode to none, this throws IllegalStateException.
     */
    fun loadRecord(id: Long): StoredRecord {
        var loaded: StoredRecord? = null
        openBlocks(id).use { input ->
            Codec.decodeAll(input, { loaded = it }, {})
        }
        val record = loaded ?: throw IllegalStateException("Missing staged record")
        readableDatabase.rawQuery(
            "SELECT type,source,ref,sequence,bytes,old_identity FROM records WHERE id=?",
            arrayOf(id.toString())
        ).use { cursor ->
            require(cursor.moveToFirst() && cursor.getInt(0) == record.type)
            val owner = when (record) {
                is SourceRecord -> record.source
                is ChannelRecord -> record.source
                is RefRecord -> record.source
                is PlaybackRecord -> record.source
                is RevisionRecord -> record.source
                is BlobRecord -> record.source
                is TimeRecord -> record.source
                is FavoriteRecord -> record.source
                is QuarantineRecord -> record.source
            }
            val secondary = when (record) {
                is ChannelRecord -> record.ref
                is RefRecord -> record.ref
                is PlaybackRecord -> record.ref
                else -> ZERO.toLong()
            }
            require(cursor.getLong(1) == owner && cursor.getLong(2) == secondary)
            if (record is TimeRecord) {
                require(cursor.getLong(3) == record.chunkCount && cursor.getLong(4) == record.totalBytes)
            }
            if (record is ChannelRecord) {
                require(
                    cursor.getString(5) ==
                        DrawableUtil.buildOldIdentity(record.scope, record.streamId, record.name, record.url)
                )
            }
        }
        return record
    }
    /**
     * Copies one type-6 row's blocks to output and returns the byte count, which must equal the
     * row's bytes column. The running total is checked before each write: with bytes 1000 and
     * reads of 800 then 400, the second read fails the check and only 800 bytes reach output.
     * Zero-length reads are skipped, preempt runs before every read, and the buffer is zeroed at
     * the end.
     */
    fun exportChunk(id: Long, output: OutputStream, preempt: () -> Any?): Long {
        val expected = readableDatabase.rawQuery("SELECT type,bytes FROM records WHERE id=?", arrayOf("$id")).use { cursor ->
            require(cursor.moveToFirst()); require(cursor.getInt(0) == 6); cursor.getLong(1)
        }
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        try {
            var total = ZERO.toLong()
            openBlocks(id).use { input -> while (true) {
                preempt.invoke(); val read = input.read(buffer); if (read < 0) break; if (read == 0) continue
                total = Math.addExact(total, read.toLong()); require(total <= expected); output.write(buffer, 0, read)
            } }
            require(total == expected)
            return total
        } finally {
            buffer.fill(0)
        }
    }

    /**
     * Loads and checks each row of one type in id order. preempt runs before each row, and its
     * result is ignored, so it can stop the walk only by throwing.
     */
    fun forEachRecord(type: Int, preempt: () -> Any?, action: (Long, StoredRecord) -> Any?) = readableDatabase.rawQuery("SELECT id FROM records WHERE type=? ORDER BY id", arrayOf("$type")).use { cursor ->
        while (cursor.moveToNext()) {
            preempt.invoke()
            val id = cursor.getLong(0)
            action(id, loadRecord(id))
        }
    }

    /**
     * Same walk as forEachRecord, limited to one source.
     */
    fun forEachSourceRecord(type: Int, source: Long, preempt: () -> Any?, action: (Long, StoredRecord) -> Any?) = readableDatabase.rawQuery(
        "SELECT id FROM records WHERE type=? AND source=? ORDER BY id",
        arrayOf("$type", "$source")
    ).use { cursor ->
        while (cursor.moveToNext()) {
            preempt.invoke()
            val id = cursor.getLong(0)
            action(id, loadRecord(id))
        }
    }

    /**
     * Visits each distinct source and ref that has a type-3 or type-4 row, ordered by source then
     * ref. selected is true when a type-3 row exists for the pair, and progress comes from the
     * type-4 row; the unique index allows at most one of each per pair. A pair with only a type-2
     * row is not visited.
     */
    fun forEachChannelPair(preempt: JobInvoker, visitor: (Long, Long, Boolean, PlaybackPosition?) -> Unit) {
        readableDatabase.rawQuery(
            "SELECT DISTINCT source,ref FROM records WHERE type IN (3,4) ORDER BY source,ref",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                preempt.invoke()
                val source = cursor.getLong(0)
                val ref = cursor.getLong(1)
                val selected = readableDatabase.rawQuery(
                    "SELECT id FROM records WHERE type=3 AND source=? AND ref=?",
                    arrayOf(source.toString(), ref.toString())
                ).use { selection ->
                    if (!selection.moveToFirst()) {
                        false
                    } else {
                        val bound = loadRecord(selection.getLong(0)) as RefRecord
                        require(bound.source == source && bound.ref == ref)
                        true
                    }
                }
                val progress = readableDatabase.rawQuery(
                    "SELECT id FROM records WHERE type=4 AND source=? AND ref=?",
                    arrayOf(source.toString(), ref.toString())
                ).use { guide ->
                    if (!guide.moveToFirst()) {
                        null
                    } else {
                        val bound = loadRecord(guide.getLong(0)) as PlaybackRecord
                        PlaybackPosition(bound.position, bound.duration, bound.updatedAt, bound.completed)
                    }
                }
                visitor(source, ref, selected, progress)
            }
        }
    }

    /**
     * Marks the stage closed first, then closes the helper and deletes the file unless it is
     * already gone. If the deletion reports failure, this throws and cleaned stays false, so a
     * later call retries. After success, later calls return at once.
     */
    fun deleteStage() {
        closed = true
        if (cleaned) return
        close()
        if (context.getDatabasePath(databaseName).exists() && !context.deleteDatabase(databaseName)) throw IllegalStateException("Private backup stage cleanup failed")
        cleaned = true
    }

    /**
     * Expects a one-row aggregate query and returns its first column as a Long.
     */
    fun queryCount(sql: String): Long = readableDatabase.rawQuery(sql, null).use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }
}
