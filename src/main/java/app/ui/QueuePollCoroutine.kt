package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Polling work of a [CloudSyncManager].
 *
 * While listeners remain, runs the sync job on the main dispatcher and then waits up to
 * 10 seconds for the refresh signal. The manager's job reference is cleared when it ends.
 */
class QueuePollCoroutine(
    val manager: CloudSyncManager,
) {
        suspend fun pollOnce() {
            manager.refreshSignal.receive()
        }

        suspend fun pollQueue() {
            try {
                // Listeners are rechecked every round, and the loop ends as soon as none remain.
                while (manager.listeners.isNotEmpty()) {
                    val job = CloudStateSyncJob(manager)
                    withContext(Dispatchers.Main, job)
                    // A missing signal delays the next sync by at most 10 s, and a signal starts
                    // it early.
                    withTimeoutOrNull(10000L) { pollOnce() }
                }
            } finally {
                // Runs on cancellation and exceptions too.
                manager.syncJob = null
            }
        }
}
