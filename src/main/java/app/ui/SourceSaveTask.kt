/*
 * Applies a source command from requestJson in one of two ways chosen by mode, returning "success"
 * when nothing throws. Mode 0 selects a source and renames or updates its generation inside one
 * write transaction, then restores a valid selection. Any other mode parses a source config and
 * saves it through the repository, as a new source when action is add. validateCommand runs first
 * in both paths, so a rejected command throws before anything is written.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope

class SourceSaveTask(val sourceManager: SourceCommands, val requestJson: org.json.JSONObject, val rowId: Long?, val action: String, val mode: Int) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val app = sourceManager.app
        return if (mode == 0) {
            val db: android.database.sqlite.SQLiteDatabase = app.repository.writableDatabase
            // An exception inside the try leaves the transaction unmarked, so endTransaction rolls
            // back every change, including the selection made below.
            db.beginTransaction()
            try {
                sourceManager.validateCommand(requestJson, rowId)
                // This is read before selectSource changes it, so the earlier choice can be
                // restored after the update.
                var previousId: String? = app.repository.currentSourceId()
                val sourceId = requestJson.getString("sourceId")
                app.repository.selectSource(sourceId)
                if (action == "rename") {
                    app.repository.renameGeneration(sourceId, requestJson.getString("generation"), requestJson.getString("name").trim())
                } else {
                    app.repository.updateGeneration(sourceId, requestJson.getString("generation"))
                }
                val sources = app.repository.sourceList()
                var selected: String? = null
                // Keep the previous selection if it still exists, otherwise fall back to the first source
                if (previousId != null) {
                    val found = sources.any { (it as Pair<*, *>).first == previousId }
                    if (!found) {
                        previousId = null
                    }
                }
                if (previousId != null) {
                    selected = previousId
                } else {
                    val first = sources.firstOrNull() as Pair<*, *>?
                    if (first != null) {
                        selected = first.first as String
                    }
                }
                if (selected != null) {
                    app.repository.selectSource(selected)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            "success"
        } else {
            sourceManager.validateCommand(requestJson, rowId)
            val repository = app.repository
            val config = SourceCommands.parseSource(requestJson)
            // For add, sourceId and generation are null and only name is read; for other actions
            // the reverse holds.
            val sourceId = if (action == "add") null else requestJson.getString("sourceId")
            val generation = if (action == "add") null else requestJson.getString("generation")
            val name = if (action == "add") requestJson.getString("name").trim() else null
            repository.saveSource(config, sourceId, generation, name, null as String?)
            "success"
        }
    }
}
