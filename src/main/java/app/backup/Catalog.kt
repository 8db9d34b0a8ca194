package app.backup

import app.home.SourceConfig

/**
 * What BackupManager asks the catalogue about local list files. A file is pinned while a saved
 * source uses it, and protected while a committed restore owns it (the backup_owned_local marker
 * that PlanStep writes).
 */
class Catalog(val container: AppContainer) {
    private fun metadata() = SourceDatabase(container.writableDatabase, container.cipher, 1)

    fun isPinned(address: String): Boolean = container.isLocalFileReferenced(address)

    fun isProtected(address: String): Boolean = metadata().readMetadata("backup_owned_local:$address") != null

    /**
     * The selected source's config, even while locked; with [pending], the config of the import
     * that is under way, if any.
     */
    fun getSourceConfig(pending: Boolean): SourceConfig? =
        if (pending) metadata().getPendingTarget()?.source else container.activeSource(true)

    /** Forgets that a restore owns the local file. */
    fun removeSource(address: String) {
        container.writableDatabase.delete("metadata", "key=?", arrayOf("backup_owned_local:$address"))
    }

    /** SourceActions' name for [removeSource], once the restore's local file is deleted. */
    fun removeLocalFile(address: String) = removeSource(address)
}
