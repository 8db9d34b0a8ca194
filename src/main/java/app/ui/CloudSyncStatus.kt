package app.ui

/**
 * The cloud sync state that the screens' sync notice shows (LibraryState.description).
 */
sealed class CloudSyncStatus {
    object Synced : CloudSyncStatus()

    object Syncing : CloudSyncStatus()

    object NotSynced : CloudSyncStatus()
}
