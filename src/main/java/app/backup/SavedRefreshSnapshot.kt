/*
 * Holds a refresh time, source, snapshot id and generation; toString hides every field.
 */
package app.backup

import app.home.SourceConfig

class SavedRefreshSnapshot(
    val updatedAt: Long,
    val source: SourceConfig?,
    val snapshotId: String,
    val generation: String?,
) {
    override fun toString(): String = "SavedRefreshSnapshot([redacted])"
}
