/*
 * Immutable snapshot of the backup and restore screen, where busy means a job is running or one of
 * four active phases is underway.
 */
package app.ui

import app.backup.RestoreChoice
import app.backup.RestoreSourcePage

data class BackupScreenState(
    val phase: BackupPhase,
    val allowed: Boolean,
    val cleanupPending: Boolean,
    val partialFile: Boolean,
    val running: Boolean,
    val sourcePage: RestoreSourcePage?,
    val selectedSource: RestoreChoice?
) {
    /**
     * The getter is renamed so that its JVM name does not clash with the isBusy() function.
     */
    @get:JvmName("busy")
    val isBusy: Boolean get() = isBusy()

    fun isBusy(): Boolean =
        running || phase in listOf(BackupPhase.RECOVERING, BackupPhase.EXPORTING, BackupPhase.VALIDATING, BackupPhase.APPLYING)
}
