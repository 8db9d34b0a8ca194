package app.backup

import app.home.SourceConfig

/**
 * The restore plan of one staged source, as RestoreDatabase.readRestoreSource decrypts it: the
 * source ref in the backup, the saved-source id and generation it is restored under, the config,
 * and whether the restore owns its local file.
 */
class BackupState(
    val id: Long,
    val listId: String,
    val generation: String,
    val config: SourceConfig,
    val owned: Boolean,
) {
    // The config holds credentials, so logs never show it.
    override fun toString(): String = "BackupState([redacted])"
}
