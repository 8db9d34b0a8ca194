/*
 * Sets the player's now/next guide line for one channel. Staging data is loaded on IO. Nothing is
 * written if the activity has moved on or is not started. The text is cleared when the repository
 * no longer matches the loaded key and source. Otherwise it is filled from the programme list.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import app.backup.AppContainer
import app.guide.Programme
import app.home.SourceChannel
import app.home.SourceConfig
import app.util.CommonUtils
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuideSummaryUpdater(
    private val activity: PlayerActivity,
    private val channel: SourceChannel,
    private val channelId: Long,
    private val repository: AppContainer,
    private val application: GrnApplication,
) {
        suspend fun update() {
            @Suppress("UNCHECKED_CAST")
            val result = withContext(
                Dispatchers.IO,
                { EpisodeStagingTask(repository, channelId, channel, application).run() as Triple<Pair<String, SourceChannel>, SourceConfig, List<Programme>>? }
            )
            // A null result leaves the summary untouched.
            val (key, config, programmes) = result ?: return
            // This work is suspended, so the activity may have switched channel, lost its start
            // state or stopped allowing this channel; in any of those cases the result is dropped.
            if (activity.channel != channel ||
                activity.intent.getLongExtra("channel_id", -1L) != channelId ||
                !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                !activity.isChannelAllowed(channel)
            ) return
            // Any exception while checking is treated as stale.
            val current = runCatching { repository.loadPair(channelId) == key &&
                repository.currentGeneration() == key.first &&
                repository.activeSource(false) == config }.getOrDefault(false)
            if (!current) {
                // Stale data blanks the line instead of leaving the previous channel's text.
                activity.guideSummary.text = ""
                return
            }
            val now = System.currentTimeMillis()
            val nowProgramme = CommonUtils.findMaxBy(programmes, now, Programme::start, Programme::end)
            val next = CommonUtils.findMinBy(programmes, now, Programme::start, Programme::end)
            // Either part is omitted when null, so one match gives a single phrase and none gives
            // empty text.
            activity.guideSummary.text = listOfNotNull(
                nowProgramme?.let { activity.getString(R.string.programme_now, it.title) },
                next?.let { activity.getString(R.string.programme_next, it.title) },
            ).joinToString(" · ")
        }
}
