/*
 * Loads programme guide data for one channel in a coroutine, choosing its path by mode. Both paths
 * first confirm that the activity's pending selection still matches the repository and that the
 * active source is still sourceConfig, so a stale job stops before any import. Mode 0 only imports
 * a guide from a URL. Any other mode first asks the source for a programme table and falls back to
 * the same URL import when that yields nothing. Every remote call gets a ContextCallback built
 * from the calling coroutine's context.
 */
package app.ui

import app.guide.guideUrlFor
import app.home.SourceChannel
import app.home.SourceConfig
import app.importstate.SourceHelper
import dev.valvitix.prototype.GuideActivity
import kotlinx.coroutines.CancellationException
import kotlin.coroutines.coroutineContext

class GuideLoadJob(
    private val activity: GuideActivity,
    private val sourceConfig: SourceConfig,
    private val channel: SourceChannel,
    private val mode: Int
) {
    suspend fun run(): Any? {
        val context = coroutineContext
        return when (mode) {
            0 -> {
                // check throws IllegalStateException on any mismatch, ending the job before
                // network work; a missing channel_id extra is read as -1.
                check(
                    activity.getGrnApplication().repository.loadPair(activity.intent.getLongExtra("channel_id", -1L)) == activity.pendingSelection
                        && activity.getGrnApplication().repository.currentGeneration() == activity.pendingSelection?.first
                        && activity.getGrnApplication().repository.activeSource(false) == sourceConfig
                )
                // The URL from guideSync wins and the source-derived URL is the fallback; when
                // both are null the import is skipped and the job still returns Unit.
                val guideUrl = activity.getGrnApplication().guideSync.getGuideUrl(channel.scope, ContextCallback(14, context))
                    ?: guideUrlFor(sourceConfig)
                if (guideUrl != null) {
                    activity.getGrnApplication().guideSync.importGuideFromUrl(guideUrl, channel.scope, ContextCallback(15, context))
                }
                Unit
            }

            else -> {
                check(
                    activity.getGrnApplication().repository.loadPair(activity.intent.getLongExtra("channel_id", -1L)) == activity.pendingSelection
                        && activity.getGrnApplication().repository.currentGeneration() == activity.pendingSelection?.first
                        && activity.getGrnApplication().repository.activeSource(false) == sourceConfig
                )
                val programmes = try {
                    SourceHelper(sourceConfig).fetchSimpleDataTable(channel, ContextCallback(16, context))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any non-cancellation failure is treated like an empty table, so the guide
                    // import below still runs, while cancellation is rethrown above so it still
                    // propagates.
                    null
                }
                if (!programmes.isNullOrEmpty()) {
                    programmes
                } else {
                    val guideUrl = activity.getGrnApplication().guideSync.getGuideUrl(channel.scope, ContextCallback(17, context))
                        ?: guideUrlFor(sourceConfig)
                    if (guideUrl != null) {
                        activity.getGrnApplication().guideSync.importGuideFromUrl(guideUrl, channel.scope, ContextCallback(18, context))
                    }
                    // Callers get data back only when the source supplied a non-empty table; after
                    // the fallback import the result is null.
                    null
                }
            }
        }
    }
}
