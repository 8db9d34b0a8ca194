/*
 * Records which process is staging a catalog generation in a catalog_staging row tagged with a
 * per-process random id. Call claimStaging first, then call checkStaging inside the transaction
 * before committing.
 */
package app.backup

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

internal object CatalogStaging {
    /**
     * A new random id is made each time the process loads this object, so a restarted process does
     * not match its earlier claims.
     */
    val processId = UUID.randomUUID().toString()

    /**
     * Throws if the generation is already current for any saved source, then stores this process
     * as the stager.
     */
    fun claimStaging(database: SQLiteDatabase, generation: String) {
        check(
            !database.rawQuery(
                "SELECT 1 FROM saved_sources WHERE current_generation=?",
                arrayOf(generation),
            ).use(Cursor::moveToFirst),
        )
        val row = ContentValues().apply {
            put("generation", generation)
            put("process", processId)
        }
        check(database.insertWithOnConflict("catalog_staging", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    fun checkStaging(database: SQLiteDatabase, generation: String) {
        // Throws IllegalStateException if another process took the claim or the generation became
        // current in the meantime.
        check(database.inTransaction())
        check(
            database.rawQuery(
                "SELECT 1 FROM catalog_staging WHERE generation=? AND process=?",
                arrayOf(generation, processId),
            ).use(Cursor::moveToFirst),
        ) {
            "Episode staging ownership changed"
        }
        check(
            !database.rawQuery(
                "SELECT 1 FROM saved_sources WHERE current_generation=?",
                arrayOf(generation),
            ).use(Cursor::moveToFirst),
        )
    }
}
