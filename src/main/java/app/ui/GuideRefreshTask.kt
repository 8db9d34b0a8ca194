/*
 * Refreshes guide data in steps that depend on owner.retryPending. An optional gated fetch runs
 * first. MediaSyncLoader then runs on IO and its result is stored in flagRef, which feeds the last
 * IO step.
 */
package app.ui

import androidx.lifecycle.i0_2
import androidx.lifecycle.r_2
import app.background.BackgroundTaskCoroutine
import app.background.DeviceIdentity
import app.coroutine.ManagementClient
import app.iptv.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuideRefreshTask(
    private val owner: CloudSyncManager,
    private val flagRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val repository: ManagementClient,
    private val scheduler: DeviceIdentity,
) {
    suspend fun run() {
        // The fetch runs unless a retry is pending and the owner is unblocked.
        if (!owner.retryPending || owner.blocked) {
            AppUtils.runWhenEnabled(
                owner.blocked,
                FetchPlaylistCoroutine(owner, repository, null, 1),
                i0_2(owner, null, 19)
            )
        }
        flagRef.element = withContext(Dispatchers.IO, MediaSyncLoader(owner, null, 4))
        // The first run takes the else branch and sets retryPending. Later runs call r_2 instead
        // of BackgroundTaskCoroutine, until something resets the flag.
        if (owner.retryPending) {
            withContext(Dispatchers.IO, r_2(repository, flagRef, null, 22) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?)
        } else {
            withContext(Dispatchers.IO, BackgroundTaskCoroutine(repository, scheduler, flagRef, null, 14))
            owner.retryPending = true
        }
    }
}
