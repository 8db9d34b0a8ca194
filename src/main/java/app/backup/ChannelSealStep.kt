package app.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.arrays.wipe

/**
 * Last pass of RestoreDatabase.bindNamespace: records [namespace] as the channel row's mapping
 * namespace, then seals the row's mapping columns, so readMappingNamespace can tell a row that
 * changed after binding.
 */
class ChannelSealStep(
    private val preempt: () -> Any?,
    private val database: SQLiteDatabase,
    private val store: RestoreDatabase,
    private val namespace: String,
) : (Long, Any?) -> Unit {
    override fun invoke(id: Long, record: Any?) {
        preempt()
        // The namespace is written first, because the sealed digest covers it.
        check(database.update("records", ContentValues().apply { put("mapping_namespace", namespace) }, "id=?", arrayOf(id.toString())) == 1)
        val digest = store.computeRecordDigest(id)
        // Sequence Long.MAX_VALUE is the one readMappingNamespace decrypts the seal with.
        val seal = try { store.cipher.encryptBytes(digest, store.stageAad(id, Long.MAX_VALUE)) } finally { digest.wipe() }
        check(database.update("records", ContentValues().apply { put("mapping_seal", seal) }, "id=?", arrayOf(id.toString())) == 1)
    }
}
