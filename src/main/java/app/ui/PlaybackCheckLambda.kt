/*
 * Runs a LicenseSync on the IO dispatcher. Only when sync returns true does it send Unit to the
 * controller's refreshSignal, and it uses trySend, which never suspends.
 */
package app.ui

import app.coroutine.ManagementClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaybackCheckLambda(
    private val controller: CloudSyncManager,
    private val target: ManagementClient,
    private val autoResume: Boolean
) {
    suspend operator fun invoke() {
        val playbackOutcome = withContext(Dispatchers.IO) {
            LicenseSync(controller, target, autoResume).sync()
        }
        if (playbackOutcome) {
            controller.refreshSignal.trySend(Unit)
        }
    }
}
