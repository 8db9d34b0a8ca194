package app.guide

/**
 * One list's guide setting for a scope, as SourceDatabase keeps it encrypted in the metadata
 * table: the XMLTV address, its revision, whether the guide still has to be imported for that
 * revision, and whether the cached programmes are to be dropped first.
 */
data class GuideConfig(
    val scope: String,
    val address: String,
    val revision: String,
    val pending: Boolean,
    val invalidateCache: Boolean,
    val listId: String,
) {
    // The address may hold credentials, so it stays out of logs.
    override fun toString(): String = "GuideConfig([redacted])"
}
