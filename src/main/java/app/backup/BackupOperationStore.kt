package app.backup

import app.home.SourceConfig

/**
 * What a committed restore selected (EncryptedCatalogue.restoreBackup): the restored list's source,
 * its id and the source's fingerprint.
 */
class BackupOperationStore(
    val config: SourceConfig,
    val listId: String,
    val fingerprint: String,
)
