/*
 * Packs several unrelated roles into one class. Each constructor fills backend, sink and
 * trackStore with different objects, and each method casts those fields back to the types its
 * matching constructor stored, so calling a method on an instance built by another constructor
 * fails with ClassCastException. As a Connection it forwards calls to a wrapped output and caches
 * wrappers for type 3 tracks. As a text encoder it builds a graph of EncodingEdge objects over the
 * input and takes the cheapest full-length path. As a catalogue store it reads and writes a
 * metadata table and restores a backup inside one SQLite transaction.
 */
package catalogue

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.opengl.Matrix
import android.os.Looper
import android.util.SparseArray

import androidx.recyclerview.widget.k_2
import androidx.recyclerview.widget.l_2

import app.backup.BackupDigest
import app.backup.BackupOperationStore
import app.backup.PlanStep
import app.backup.RecordUpdater
import app.backup.RestoreDatabase
import app.backup.RestoreGuard
import app.backup.SourceDatabase
import app.background.KeyStoreCipher
import app.home.SourceConfig
import app.iptv.AppUtils
import app.listeners.CallbackDispatcher
import app.listeners.PairInvoker
import app.listeners.TaskDispatcher
import app.ui.JobInvoker
import app.ui.SourceActions

import barcode.hint.WriterException

import encoding.MultiEncoder

import qrcode.EncodingMode
import qrcode.EncodingOptions
import qrcode.SymbolVersion

import result.EncodingResult

import kotlin.math.sqrt

import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

import mapping.ModeMapper

import dispatch.ScheduledDispatcher

import config.Config

import threads.Dispatcher
import threads.Scheduler

import tracks.Listener
import tracks.TrackWrapper

import graphics.MatrixQueue

import extractor.Connection
import extractor.Message2
import extractor.Track

class EncryptedCatalogue : Connection {
    /**
     * Holds the database, the wrapped Connection, the input text, the application context or a
     * FloatArray, depending on the constructor used.
     */
    val backend: Any
    val sink: Any
    val trackStore: Any
    /**
     * Set by createTrack for track types other than 3 and 5, and by the text constructor;
     * dispatchPending clears it after posting.
     */
    var flag = false

    /**
     * Catalogue role: readMetadata, writeMetadata, readConfiguration and restoreBackup need this
     * constructor.
     */
    constructor(database: SQLiteDatabase, cipher: KeyStoreCipher, guard: RestoreGuard) {
        backend = database
        sink = cipher
        trackStore = guard
    }

    constructor() {
        backend = FloatArray(16)
        sink = FloatArray(16)
        trackStore = MatrixQueue(3, false)
    }

    /**
     * Connection role: wrappers for type 3 tracks are cached per id in the SparseArray.
     */
    constructor(output: Connection, listener: Listener) {
        backend = output
        sink = listener
        trackStore = SparseArray<TrackWrapper>()
    }

    constructor(
        context: Context,
        mainLooper: Looper,
        sinkLooper: Looper,
        config: Config,
        dispatcherFactory: Scheduler,
    ) {
        val appContext = context.applicationContext
        backend = appContext
        // trackStore is the Dispatcher that dispatchPending posts to.
        trackStore = dispatcherFactory.dispatcherFor(mainLooper, null)
        sink = ScheduledDispatcher(this, dispatcherFactory.dispatcherFor(sinkLooper, null), config)
    }

    /**
     * Encoder role: sink is the MultiEncoder whose encoder list gives addEdges and encodeVersion
     * their charset indices.
     */
    constructor(text: String, charset: Charset, flag: Boolean, options: EncodingOptions) {
        backend = text
        this.flag = flag
        sink = MultiEncoder(text, charset, -1)
        trackStore = options
    }

    override fun setSink(value: Message2?) {
        (backend as Connection).setSink(value)
    }

    /**
     * Returns the same TrackWrapper for repeated type 3 requests with one id, so the wrapped
     * output creates that track only once; every other type goes straight to the output.
     */
    override fun createTrack(id: Int, type: Int): Track {
        @Suppress("UNCHECKED_CAST")
        val tracks = trackStore as SparseArray<TrackWrapper>
        val output = backend as Connection
        // Example: createTrack(1, 3) followed by createTrack(2, 1) sets the flag, so the next
        // flush marks wrapper 1 as having other tracks present.
        if (type != 3 && type != 5) {
            flag = true
        }
        if (type != 3) {
            return output.createTrack(id, type)
        }
        val existing = tracks[id]
        if (existing != null) {
            return existing
        }
        val created = TrackWrapper(output.createTrack(id, type), sink as Listener)
        tracks.put(id, created)
        return created
    }

    override fun flush() {
        val tracks = trackStore as SparseArray<*>
        (backend as Connection).flush()
        // The marking runs after the wrapped flush and only once a non-3, non-5 track has been
        // requested.
        if (flag) {
            for (i in 0 until tracks.size()) {
                (tracks.valueAt(i) as TrackWrapper).otherTracksPresent = true
            }
        }
    }

    /**
     * Adds every edge that can start at position to the graph, one per mode and charset that can
     * encode the character there, each ending characterCount positions later.
     */
    fun addEdges(version: SymbolVersion, edges: Array<Array<Array<EncodingEdge?>>>, position: Int, previous: EncodingEdge?) {
        val text = backend as String
        val encoderSet = sink as MultiEncoder
        var count = encoderSet.encoders.size
        var index = encoderSet.priorityIndex
        // When the preferred encoder can take this character, only that charset gets a byte edge
        // (index to index + 1); otherwise every charset from 0 is tried.
        if (index >= 0 && encoderSet.canEncode(text[position], index)) {
            count = index + 1
        } else {
            index = 0
        }
        while (index < count) {
            if (encoderSet.canEncode(text[position], index)) {
                addEdge(edges, position, EncodingEdge(this, EncodingMode.BYTE, position, index, 1, previous, version))
            }
            index++
        }
        if (canEncode(EncodingMode.KANJI, text[position])) {
            addEdge(edges, position, EncodingEdge(this, EncodingMode.KANJI, position, 0, 1, previous, version))
        }
        val length = text.length
        // Alphanumeric edges take two characters when the next one also qualifies, otherwise one.
        if (canEncode(EncodingMode.ALPHANUMERIC, text[position])) {
            val next = position + 1
            val characters = if (next < length && canEncode(EncodingMode.ALPHANUMERIC, text[next])) 2 else 1
            addEdge(edges, position, EncodingEdge(this, EncodingMode.ALPHANUMERIC, position, 0, characters, previous, version))
        }
        if (canEncode(EncodingMode.NUMERIC, text[position])) {
            val next = position + 1
            // Numeric edges take up to three characters; for "123A" at position 0 the edge covers
            // "123" and ends at position 3.
            val characters = if (next < length && canEncode(EncodingMode.NUMERIC, text[next])) {
                val afterNext = position + 2
                if (afterNext < length && canEncode(EncodingMode.NUMERIC, text[afterNext])) 3 else 2
            } else {
                1
            }
            addEdge(edges, position, EncodingEdge(this, EncodingMode.NUMERIC, position, 0, characters, previous, version))
        }
    }

    /**
     * Restores a backup inside one transaction and fails if the stored configuration
     * no longer matches [profile].
     */
    fun restoreBackup(
        reader: RestoreDatabase,
        profile: l_2,
        replacementRevision: Long,
        state: JobInvoker,
    ): BackupOperationStore {
        // The pre-checks below run before the transaction opens, so a failure there leaves the
        // database untouched.
        val guard = trackStore as RestoreGuard
        val database = backend as SQLiteDatabase
        if (!reader.isUsable()) {
            throw IllegalStateException("Check failed.")
        }
        if (!(guard.invoke() as Boolean)) {
            throw IllegalStateException("Check failed.")
        }
        state.invoke()
        // require throws IllegalArgumentException when the backup holds no record of type 1.
        require(reader.queryCount("SELECT COUNT(*) FROM records WHERE type=1") > 0)
        reader.verifyIntegrity(state)
        val payload = reader.readRestoreSource(replacementRevision)
        reader.forEachSource(state, SourceActions(1, PlanStep(this, reader, state), reader))
        val operationId = UUID.randomUUID().toString()
        // Every delete and write from here on commits together; any exception skips
        // setTransactionSuccessful, and endTransaction then rolls all of it back.
        database.beginTransaction()
        try {
            ensureNoPendingOperation()
            // The configuration is read again inside the transaction and its e bytes compared with
            // profile's, so a change made after profile was taken aborts the restore.
            if (!MessageDigest.isEqual(readConfiguration().e as ByteArray, profile.e as ByteArray)) {
                throw IllegalStateException("Configuration changed during restore")
            }
            state.invoke()
            if (!(guard.invoke() as Boolean)) {
                throw IllegalStateException("Check failed.")
            }
            reader.forEachSource(state, SourceActions(1, CallbackDispatcher(13, this), reader))
            SourceDatabase(database, sink as KeyStoreCipher, 2).replaceAllSources(reader, replacementRevision, state)
            // Clears the list_name metadata entries before the source pass below runs.
            database.delete("metadata", "key GLOB 'list_name:*'", null)
            reader.forEachSource(state, SourceActions(1, PlanStep(reader, this, state), reader))
            database.delete("favorites", null, null)
            database.delete("progress", null, null)
            database.delete("repair_items", null, null)
            database.delete("backup_quarantine_parts", null, null)
            database.delete("backup_quarantine", null, null)
            reader.forEachChannelPair(state, RecordUpdater(reader, this, operationId))
            reader.forEachRecord(8, state, PairInvoker(5, this, operationId))
            reader.forEachRecord(9, state, PairInvoker(5, this, operationId))
            database.delete("metadata", "key GLOB 'guide_configuration:*' OR key GLOB 'repair_summary*'", null)
            writeMetadata("legacy_guide_list", payload.legacyGuideList)
            reader.forEachSource(state, SourceActions(1, PlanStep(reader, state, this), reader))
            // Math.addExact throws ArithmeticException instead of wrapping if profile.d is
            // Long.MAX_VALUE.
            writeMetadata("library_revision", Math.addExact(profile.d, 1L).toString())
            // Drops channels whose generation no longer matches any saved source's current
            // generation.
            database.delete("channels", "generation NOT IN (SELECT current_generation FROM saved_sources)", null)
            state.invoke()
            // The guard is checked a third time just before commit.
            if (!(guard.invoke() as Boolean)) {
                throw IllegalStateException("Check failed.")
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Built only after a successful commit, from the payload read before the transaction
        // began.
        return BackupOperationStore(
            payload.source,
            payload.selectedId,
            AppUtils.sha256Of(payload.source),
        )
    }

    /**
     * Decrypts and validates the stored source, if any, then returns the stored library revision
     * (0 when absent) together with a digest of the catalogue.
     */
    fun readConfiguration(): l_2 {
        val database = backend as SQLiteDatabase
        val cipher = sink as KeyStoreCipher
        // SourceConfig.validate runs on the decrypted JSON; username and password may be missing,
        // while a missing kind or address makes getString throw JSONException.
        val configuration = readMetadata("source")?.let { encrypted ->
            JSONObject(cipher.decrypt(encrypted)).run {
                SourceConfig(
                    getString("kind"),
                    getString("address"),
                    optString("username"),
                    optString("password"),
                ).also(SourceConfig::validate)
            }
        }
        val sourceHash = configuration?.let(AppUtils::sha256Of)
        val selection = readMetadata("selected_source")
        if (sourceHash != null && selection != null) {
            SourceDatabase(database, cipher, 1).getGuideConfiguration(selection, sourceHash)
        }
        readMetadata("active")
        return l_2(
            readMetadata("library_revision")?.toLong() ?: 0L,
            BackupDigest.computeDigest(database, cipher),
            5,
        )
    }

    /**
     * Finds the cheapest encoding of the whole text for one symbol version by a forward pass over
     * positions.
     */
    @Throws(WriterException::class)
    fun encodeVersion(version: SymbolVersion): EncodingResult {
        val text = backend as String
        val length = text.length
        val encoders = (sink as MultiEncoder).encoders
        // edges[p][c][s] holds the cheapest known edge ending at position p in charset c and mode
        // slot s; length + 1 rows let edges end at the final position.
        val edges = Array(length + 1) { Array(encoders.size) { arrayOfNulls<EncodingEdge>(4) } }
        addEdges(version, edges, 0, null)
        for (position in 1..length) {
            for (charsetIndex in encoders.indices) {
                for (slot in 0 until 4) {
                    val edge = edges[position][charsetIndex][slot]
                    // Only edges ending before the text end are extended; those at length are
                    // candidates for the result.
                    if (edge != null && position < length) {
                        addEdges(version, edges, position, edge)
                    }
                }
            }
        }
        // Picks the lowest-cost edge ending at length across all charsets and slots; on equal cost
        // the first one found stays.
        var bestCharset = -1
        var bestCost = Int.MAX_VALUE
        var bestSlot = -1
        for (charsetIndex in encoders.indices) {
            for (slot in 0 until 4) {
                val edge = edges[length][charsetIndex][slot]
                if (edge != null) {
                    val cost = edge.cost
                    if (cost < bestCost) {
                        bestCharset = charsetIndex
                        bestSlot = slot
                        bestCost = cost
                    }
                }
            }
        }
        // No edge reaching the end means no encoder could cover some character.
        if (bestCharset < 0) {
            throw WriterException(k_2.B("Internal error: failed to encode \"", text, "\""))
        }
        return EncodingResult(this, version, edges[length][bestCharset][bestSlot])
    }

    fun writeMetadata(key: String, value: String) {
        val database = backend as SQLiteDatabase
        val values = ContentValues()
        values.put("key", key)
        values.put("value", value)
        // CONFLICT_REPLACE overwrites an existing row with the same key; -1 marks a failed insert.
        if (database.insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            throw IllegalStateException("Catalogue metadata write failed")
        }
    }

    fun ensureNoPendingOperation() {
        // Any one of the four pending keys being present is enough to refuse.
        val pending = (backend as SQLiteDatabase).rawQuery("SELECT 1 FROM metadata WHERE key IN ('pending_source','pending_repair','pending_source_target','pending_source_generation') LIMIT 1", null).use { cursor ->
            cursor.moveToFirst()
        }
        check(!pending) { "Another source operation is pending" }
    }

    /**
     * Posts at most one task per set flag; calls made while the flag is clear post nothing.
     */
    fun dispatchPending() {
        val dispatcher = trackStore as Dispatcher
        if (!flag) {
            return
        }
        dispatcher.post(TaskDispatcher(15, this))
        flag = false
    }

    /**
     * Returns null when the key has no row.
     */
    fun readMetadata(key: String): String? {
        return (backend as SQLiteDatabase).rawQuery("SELECT value FROM metadata WHERE key=?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    companion object {
        // Keeps only the cheapest edge per end position, charset and mode slot.
        @JvmStatic
        fun addEdge(edges: Array<Array<Array<EncodingEdge?>>>, position: Int, edge: EncodingEdge) {
            // The edge is filed under the position where it ends, not where it starts.
            val slots = edges[position + edge.characterCount][edge.charsetIndex]
            val mode = edge.mode
            // Each of the four accepted mode ordinals gets a fixed slot from 0 to 3; any other
            // mode throws.
            val slot = when (mode.ordinal) {
                1 -> 2
                2 -> 1
                4 -> 3
                6 -> 0
                else -> throw IllegalStateException("Illegal mode $mode")
            }
            val existing = slots[slot]
            // On equal cost the edge already stored is kept.
            if (existing != null && existing.cost <= edge.cost) {
                return
            }
            slots[slot] = edge
        }

        @JvmStatic
        fun canEncode(mode: EncodingMode, c: Char): Boolean {
            // Ordinal 1 accepts only digits, 2 only characters with an entry in the alphanumeric
            // table, 4 any character, and 6 whatever isKanji accepts; all other modes reject.
            when (mode.ordinal) {
                1 -> if (c < '0' || c > '9') {
                    return false
                }
                2 -> {
                    val table = CharacterClasses.alphanumericValues
                    // Characters at or above '`' are rejected without a table lookup.
                    if ((if (c < '`') table[c.code] else -1) == -1) {
                        return false
                    }
                }
                4 -> {}
                6 -> return CharacterClasses.isKanji(c.toString())
                else -> return false
            }
            return true
        }

        // Writes into [out] the rotation about the Y axis taken from [matrix].
        @JvmStatic
        fun extractYawRotation(out: FloatArray, matrix: FloatArray) {
            // Starts from identity so every entry outside the four written below stays at 0 or 1.
            Matrix.setIdentityM(out, 0)
            val z = matrix[10]
            val x = matrix[8]
            // Normalising by the length of (matrix[8], matrix[10]) keeps cosine squared plus sine
            // squared at 1, whatever other scaling the source matrix carries.
            val length = sqrt(x * x + z * z)
            val cosine = matrix[10] / length
            out[0] = cosine
            val sine = matrix[8]
            out[2] = sine / length
            out[8] = -sine / length
            out[10] = cosine
        }

        @JvmStatic
        fun versionFor(size: Int): SymbolVersion {
            // The size's ordinal from ModeMapper picks version 9, 26 or 40; any ordinal other than
            // 0 or 1 gives 40.
            return when (ModeMapper.ordinalOf(size)) {
                0 -> SymbolVersion.forNumber(9)
                1 -> SymbolVersion.forNumber(26)
                else -> SymbolVersion.forNumber(40)
            }
        }
    }
}
