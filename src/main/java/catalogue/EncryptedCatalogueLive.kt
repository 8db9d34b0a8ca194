/*
 * The parts of EncryptedCatalogue.kt that the app uses. R8 merged them with copies of library and ad-SDK internals
 * that no project code reaches; EncryptedCatalogue.kt stays beside this file as it came, out of the build.
 */
package catalogue

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.backup.BackupDigest
import app.backup.LibraryProfile
import app.backup.BackupOperationStore
import app.backup.PlanStep
import app.backup.RecordUpdater
import app.backup.RestoreDatabase
import app.backup.SourceDatabase
import app.background.KeyStoreCipher
import app.home.SourceConfig
import app.iptv.AppUtils
import app.listeners.CallbackDispatcher
import app.listeners.PairInvoker
import app.ui.JobInvoker
import app.ui.SourceActions

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

/**
 * The three fields hold different types depending on which constructor ran. Each method casts them
 * for one constructor only, so calling it on an instance built another way throws
 * ClassCastException.
 */
class EncryptedCatalogue {
    val backend: Any
    val sink: Any
    val trackStore: Any
    var flag = false

    // True for the demonstration catalogue (PrefixedContext's "demonstration_" database): a restore
    // there takes only the demonstration samples (PlanStep, RecordTransaction).
    val isDemonstrationCatalogue: Boolean
        get() = (backend as? SQLiteDatabase)?.path?.endsWith("demonstration_catalog.db") == true

    /**
     * Backs restoreBackup, readConfiguration and the metadata helpers.
     */
    constructor(database: SQLiteDatabase, cipher: KeyStoreCipher, guard: () -> Boolean) {
        backend = database
        sink = cipher
        trackStore = guard
    }

    /**
     * Restores a backup inside one transaction and fails if the stored configuration
     * no longer matches [profile].
     */
    fun restoreBackup(
        reader: RestoreDatabase,
        profile: LibraryProfile,
        replacementRevision: Long,
        state: JobInvoker,
    ): BackupOperationStore {
        val guard = trackStore as () -> Boolean
        val database = backend as SQLiteDatabase
        // These checks run before the transaction. A failure here leaves the database untouched.
        if (!reader.usable) {
            throw IllegalStateException("Check failed.")
        }
        if (!(guard.invoke() as Boolean)) {
            throw IllegalStateException("Check failed.")
        }
        state.invoke()
        // require throws IllegalArgumentException when there are no type 1 records.
        require(reader.queryCount("SELECT COUNT(*) FROM records WHERE type=1") > 0)
        reader.verifyRestorePlan(state)
        val payload = reader.readRestoreSource(replacementRevision)
        reader.forEachSource(state, SourceActions(1, PlanStep(this, reader, state), reader))
        val operationId = UUID.randomUUID().toString()
        // beginTransaction is exclusive, so the pending check and the configuration comparison
        // still hold when the writes below commit.
        database.beginTransaction()
        // Any exception before setTransactionSuccessful makes endTransaction roll back every
        // delete and write in this block.
        try {
            ensureNoPendingOperation()
            // Compares the digests in constant time, and any difference aborts the restore.
            if (!MessageDigest.isEqual(readConfiguration().digest, profile.digest)) {
                throw IllegalStateException("Configuration changed during restore")
            }
            state.invoke()
            if (!(guard.invoke() as Boolean)) {
                throw IllegalStateException("Check failed.")
            }
            reader.forEachSource(state, SourceActions(1, CallbackDispatcher(13, this), reader))
            SourceDatabase(database, sink as KeyStoreCipher, 2).replaceAllSources(reader, replacementRevision, state)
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
            writeMetadata("legacy_guide_list", payload.listId)
            reader.forEachSource(state, SourceActions(1, PlanStep(reader, state, this), reader))
            // addExact throws ArithmeticException at Long.MAX_VALUE, which rolls the transaction
            // back.
            writeMetadata("library_revision", Math.addExact(profile.revision, 1L).toString())
            // Drops channels whose generation is not the current generation of any saved source.
            database.delete("channels", "generation NOT IN (SELECT current_generation FROM saved_sources)", null)
            state.invoke()
            if (!(guard.invoke() as Boolean)) {
                throw IllegalStateException("Check failed.")
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Built only after a successful commit.
        return BackupOperationStore(
            payload.config,
            payload.listId,
            AppUtils.sourceFingerprint(payload.config),
        )
    }

    fun readConfiguration(): LibraryProfile {
        val database = backend as SQLiteDatabase
        val cipher = sink as KeyStoreCipher
        val configuration = readMetadata("source")?.let { encrypted ->
            JSONObject(cipher.decrypt(encrypted)).run {
                // kind and address are required, and getString throws if either is missing.
                // optString gives an empty string for a missing username or password.
                SourceConfig(
                    getString("kind"),
                    getString("address"),
                    optString("username"),
                    optString("password"),
                ).also(SourceConfig::validate)
            }
        }
        val sourceHash = configuration?.let(AppUtils::sourceFingerprint)
        val selection = readMetadata("selected_source")
        if (sourceHash != null && selection != null) {
            SourceDatabase(database, cipher, 1).getGuideConfiguration(selection, sourceHash)
        }
        readMetadata("active")
        return LibraryProfile(
            readMetadata("library_revision")?.toLong() ?: 0L,
            BackupDigest.computeDigest(database, cipher),
        )
    }

    fun writeMetadata(key: String, value: String) {
        val database = backend as SQLiteDatabase
        val values = ContentValues()
        values.put("key", key)
        values.put("value", value)
        // Replaces any conflicting row. A failed write throws, and inside restoreBackup that rolls
        // the transaction back.
        if (database.insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            throw IllegalStateException("Catalogue metadata write failed")
        }
    }

    fun ensureNoPendingOperation() {
        // If any one of the four keys is present, the check fails.
        val pending = (backend as SQLiteDatabase).rawQuery("SELECT 1 FROM metadata WHERE key IN ('pending_source','pending_repair','pending_source_target','pending_source_generation') LIMIT 1", null).use { cursor ->
            cursor.moveToFirst()
        }
        check(!pending) { "Another source operation is pending" }
    }

    fun readMetadata(key: String): String? {
        // Returns null when no row has this key.
        return (backend as SQLiteDatabase).rawQuery("SELECT value FROM metadata WHERE key=?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }
}
