/*
 * Bundles the inputs for one saved-source import; toString prints only a redacted marker, so
 * logging it shows no field values.
 */
package app.backup

import app.home.SourceConfig

class SavedImportTarget(
    val sourceId: String,
    val operation: String,
    val revision: Long?,
    val listName: String?,
    val previewSource: SourceConfig?,
    val source: SourceConfig,
    val configuration: String?,
) {
    override fun toString(): String = "SavedImportTarget([redacted])"
}
