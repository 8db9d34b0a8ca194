/*
 * Runs one of two database reads chosen by mode. Mode 0 lists the distinct adult categories of the
 * current generation, sorted case-insensitively, and returns them paired with that generation; any
 * other mode returns the active source.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope

class AdultCategoriesQuery(val database: app.backup.AppContainer, val mode: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return if (mode == 0) {
            val sourceId = database.currentGeneration()
            // Rows also need their generation to be the current one of the selected source, and
            // either the adult filter flag equals 1 or the selected source is the free_source
            // entry.
            val categories = database.readableDatabase.rawQuery("SELECT DISTINCT category FROM channels WHERE generation=? AND adult=1 AND generation IN (SELECT current_generation FROM saved_sources WHERE id=(SELECT value FROM metadata WHERE key='selected_source') AND (CAST(? AS INTEGER)=1 OR id=(SELECT value FROM metadata WHERE key='free_source'))) ORDER BY category COLLATE NOCASE", arrayOf(sourceId ?: "", database.adultFilterFlag())).use { cursor: android.database.Cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.getString(0))
                    }
                }
            }
            Pair(sourceId, categories)
        } else {
            // Any mode other than 0 tries activeSource(false) first and falls back to
            // activeSource(true) when that gives null.
            database.activeSource(false) ?: database.activeSource(true)
        }
    }
}
