/*
 * Holds an immutable snapshot of cloud library status. description reduces it to Syncing,
 * NotSynced or Synced, checked in that order, and toString prints every field under the label
 * State.
 */
package app.ui

import com.valvitix.direct.R

data class LibraryState(
    val connected: Boolean,
    val applying: Boolean,
    val message: Int,
    val completed: Long,
    val lastCode: String,
    val detail: String,
    val checking: Boolean,
    val liveReadySourceId: String?,
    val liveReadyGeneration: String?,
    val managementBlocked: Boolean,
    val canReactivate: Boolean
) {
    // Synced once a sync has completed.
    val synced: Boolean get() = completed != 0L

    // Split the same way as Home's sync indicator: under way, pending, or nothing left to send.
    val description: CloudSyncStatus
        get() = when {
            // Syncing takes precedence over everything, even when no sync has ever completed.
            applying || checking || message == R.string.cloud_connecting -> CloudSyncStatus.Syncing
            // Being connected with completed 0 counts as NotSynced. If disconnected, not busy and
            // without the pending message, the state reads Synced even though completed is 0.
            message == R.string.cloud_local_pending || (connected && !synced) -> CloudSyncStatus.NotSynced
            else -> CloudSyncStatus.Synced
        }

    override fun toString(): String =
        "State(connected=$connected, applying=$applying, message=$message, completed=$completed, " +
            "lastCode=$lastCode, detail=$detail, checking=$checking, liveReadySourceId=$liveReadySourceId, " +
            "liveReadyGeneration=$liveReadyGeneration, managementBlocked=$managementBlocked, " +
            "canReactivate=$canReactivate)"
}
