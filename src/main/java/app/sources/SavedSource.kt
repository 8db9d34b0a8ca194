package app.sources

import app.home.SourceConfig

/**
 * One saved_sources row as SourceDatabase.getSavedSource reads it: the revision, the decrypted
 * config, the id and the current generation.
 */
class SavedSource(
    val revision: Long,
    val source: SourceConfig,
    val id: String,
    val generation: String,
) {
    // The config holds credentials, so logs never show it.
    override fun toString(): String = "SavedSource([redacted])"
}
