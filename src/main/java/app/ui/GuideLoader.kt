/*
 * Runs a guide load job on the IO dispatcher, then, back on the caller's context, clears the
 * activity's refreshing flag and redraws the guide if the selection check passes. Cancellation is
 * rethrown; other exceptions go to the activity's error handler.
 */
package app.ui

import app.guide.Programme
import app.home.SourceChannel
import app.home.SourceConfig
import dev.valvitix.prototype.GuideActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuideLoader(
    private val activity: GuideActivity,
    private val config: SourceConfig,
    private val channel: SourceChannel,
    private val kind: Int
) {
    // Kind 0 only refreshes the guide; any other kind also stores the loaded programmes.
    internal suspend fun load() {
        when (kind) {
            0 -> {
                try {
                    withContext(Dispatchers.IO) { GuideLoadJob(activity, config, channel, 0).run() }
                    this.activity.refreshing = false
                    if (this.activity.checkSelectionState()) { this.activity.refreshGuide(false) }
                } catch (error: CancellationException) {
                    // Rethrown so the general Exception handler below does not swallow coroutine
                    // cancellation.
                    throw error
                } catch (error: Exception) { this.activity.handleLoadError(error) }
            }
            else -> {
        try {
            // A null job result passes this nullable cast and is stored as null.
            val programmesList = withContext(Dispatchers.IO) { GuideLoadJob(activity, config, channel, 1).run() } as List<Programme>?
            this.activity.refreshing = false
            // If the selection check fails, the loaded list is dropped.
            if (this.activity.checkSelectionState()) {
                this.activity.programmes = programmesList
                this.activity.refreshGuide(false)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) { this.activity.handleLoadError(error) }
            }
        }
    }
}
