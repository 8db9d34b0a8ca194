package app.restore

import app.backup.RestoreDatabase
import app.home.SourceConfig

/**
 * Permission to stage a local source of a restore: RestoreDatabase.stageRestoreSource accepts it
 * only from the stage that issued it (compared by identity), for the same source ref and config.
 */
class LocalSourceGrant(val owner: RestoreDatabase, val source: Long, val config: SourceConfig) {
    // The config holds credentials, so logs never show it.
    override fun toString(): String = "LocalSourceGrant([redacted])"
}
