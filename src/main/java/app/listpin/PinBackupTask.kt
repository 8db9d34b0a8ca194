/*
 * Opens the system document picker, creating a backup document when backupEnabled is true and
 * opening one otherwise, but only while the presenter allows it and no transfer is underway.
 * PinBackupTask wraps this as a no-argument callable.
 */
package app.listpin

import android.content.ActivityNotFoundException
import android.content.Intent
import dev.valvitix.prototype.BackupActivity

internal fun BackupActivity.openBackupDocument(backupEnabled: Boolean, results: List<Pair<String, String>>) {
    pendingFlag = false
    // With duplicate first values, the last pair's value wins.
    val prepared = results.associate { it }
    presenter.updatePermission()
    // If any check fails, nothing is recorded or launched.
    if (presenter.state.value.allowed && !presenter.state.value.isBusy() &&
        presenter.stream == null && presenter.session == null && presenter.backupEnabled == null
    ) {
        presenter.backupEnabled = backupEnabled
        presenter.restoredFiles = prepared
        originExport = backupEnabled
        returnFocus = true
        val intent = Intent(
            if (backupEnabled) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT,
        ).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            if (backupEnabled) putExtra(Intent.EXTRA_TITLE, "GRN-backup.grnb")
        }
        try {
            // Request code of the document picker.
            @Suppress("DEPRECATION")
            startActivityForResult(intent, 7301)
        } catch (_: ActivityNotFoundException) {
            // A failed launch leaves the fields set above in place.
            presenter.markFailed()
        } catch (_: SecurityException) {
            presenter.markFailed()
        }
    }
}

class PinBackupTask(val a: BackupActivity, val f: Boolean, val l: List<Triple<*, *, *>>) : () -> Unit {
    /**
     * The first and third of each triple must be Strings or the cast throws; the second is
     * dropped.
     */
    override fun invoke() = a.openBackupDocument(f, l.map { it.first as String to it.third as String })
}
