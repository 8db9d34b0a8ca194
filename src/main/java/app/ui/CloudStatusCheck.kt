/*
 * Checks, under the manager's lock, whether a blocked cloud account is still blocked and
 * reactivates it when its status says it is blocked. It then clears the stored preferences, resets
 * the blocked and retry flags and sends a refresh signal. Progress and outcome go through
 * manager.state: checking stays true until the finally block, and any failure shows the failure
 * message.
 */
package app.ui

import com.valvitix.direct.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** One check of the cloud account status, reactivating a blocked account when that is allowed. */
internal class CloudStatusCheck(private val manager: CloudSyncManager) {
    /**
     * Returns at once unless the account is blocked and no apply is in progress.
     */
    suspend fun run(): Unit = manager.lock.withLock {
        if (!manager.blocked || manager.state.value.applying) return@withLock
        // Shown as checking until the status has been handled.
        manager.state.value = manager.state.value.copy(checking = true)
        val client = manager.channel
        // Without a channel the try/finally is never entered, so checking must be reset here.
        if (client == null) {
            manager.state.value = manager.state.value.copy(checking = false)
            return@withLock
        }
        try {
            val status = withContext(Dispatchers.IO) { manager.fetchStatus(client) }
            if (status?.blocked == true) {
                // require throws when reactivation isn't allowed, so the catch below shows the
                // failure message.
                require(status.canReactivate)
                withContext(Dispatchers.IO) { manager.reactivate(client, status) }
            }
            // check fails when commit returns false, so the flags below are cleared only after the
            // preferences are written.
            withContext(Dispatchers.IO) { check(manager.prefs.edit().clear().commit()) }
            manager.blocked = false
            manager.retryPending = false
            manager.state.value = manager.state.value.copy(
                message = R.string.cloud_checking,
                canReactivate = false,
                managementBlocked = false,
            )
            // trySend never suspends while the lock is held, and its result is ignored.
            manager.refreshSignal.trySend(Unit)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown rather than reported as a failure; finally still resets
            // checking.
            throw ce
        } catch (e: Exception) {
            manager.state.value = manager.state.value.copy(message = R.string.cloud_reactivate_failed)
        } finally {
            manager.state.value = manager.state.value.copy(checking = false)
        }
    }
}
