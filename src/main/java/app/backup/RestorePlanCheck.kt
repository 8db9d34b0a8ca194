package app.backup

import app.backup.snapshot.SourceRecord
import app.home.SourceConfig
import java.util.UUID

/**
 * Reads the decrypted restore plan of a staged source (RestoreDatabase.readRestoreSource).
 */
class RestorePlanReader(private val database: RestoreDatabase) : (Long) -> BackupState {
    override fun invoke(source: Long): BackupState = database.readRestoreSource(source)
}

/**
 * Part of RestoreDatabase.verifyRestorePlan: the plan of every staged source must still hold what
 * stageRestoreSource staged. Its ids are canonical UUIDs, a local source owns its file under a local
 * config, and any other source has no local file and the stored kind, address and credentials.
 */
class RestorePlanCheck(
    private val readPlan: (Long) -> BackupState,
    private val database: RestoreDatabase,
) : (SourceRecord) -> Unit {
    override fun invoke(record: SourceRecord) {
        check(database.usable)
        val plan = readPlan(record.source)
        require(plan.id == record.source)
        require(UUID.fromString(plan.listId).toString() == plan.listId &&
            UUID.fromString(plan.generation).toString() == plan.generation)
        if (record.kind == "local") {
            require(plan.owned && plan.config.kind == "local")
        } else {
            require(!plan.owned && plan.config == SourceConfig(record.kind, record.address, record.username, record.password))
        }
    }
}
