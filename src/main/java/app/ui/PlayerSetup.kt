/*
 * Loads the channel named by the player intent, resolves the URL to play and prepares the player
 * screen. Repository reads run on the IO dispatcher, and their results go into the activity's
 * channel, streamUrl and position fields. When an archive start is given, a catch-up URL replaces
 * the channel's own URL. After all loads, the code checks again that the activity still holds the
 * same channel, that the channel still exists and that it is allowed. Only then are the controls
 * enabled, and playback starts only if the activity is at least STARTED.
 */
package app.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import app.guide.ArchiveUrl
import app.guide.Programme
import app.importstate.SourceHelper
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setupPlayer(
    activity: PlayerActivity,
    savedInstanceState: Bundle?
) {
    val repository = (activity.application as GrnApplication).repository
    val channelId = activity.intent.getLongExtra("channel_id", -1L)

    val resolvedChannel = withContext(Dispatchers.IO) { repository.findChannel(channelId) }
    activity.channel = resolvedChannel
    val channel = activity.channel
    // The parental check comes before any URL is built, so a locked channel shows only the lock
    // screen.
    if (channel != null && !activity.isChannelAllowed(channel)) {
        activity.showParentalLock()
        return
    }
    if (channel != null) {
        activity.updateQueryToken(channel)
    }
    activity.streamUrl = activity.channel?.url
    val archiveStart = activity.intent.getLongExtra("archive_start", -1L)
    val archiveEnd = activity.intent.getLongExtra("archive_end", -1L)
    val currentChannel = activity.channel
    if (archiveStart >= 0L && currentChannel != null) {
        val programme = Programme(currentChannel.epgId, archiveStart, archiveEnd, "", "")
        val source = withContext(Dispatchers.IO) { repository.source() }
        // Sources of kind "xtream" get a timeshift URL from SourceHelper, and every other source
        // uses ArchiveUrl.
        activity.streamUrl = if (source?.kind == "xtream") {
            SourceHelper.buildTimeshiftUrl(SourceHelper(source), activity.channel!!, programme)
        } else {
            ArchiveUrl.archiveUrl(activity.channel!!, programme)
        }
        // A null catch-up URL clears the channel and shows the unavailable message instead of
        // playing.
        if (activity.streamUrl == null) {
            activity.channel = null
            activity.status.setText(R.string.catchup_unavailable)
            return
        }
    }
    val progress = withContext(Dispatchers.IO) {
        repository.findProgress(activity.streamUrl)
    }
    // A saved position is applied only on a fresh start and only for unfinished progress, so a
    // recreated activity keeps its own position.
    if (savedInstanceState == null && progress != null && !progress.completed) {
        activity.position = progress.position
    }
    val favorite = withContext(Dispatchers.IO) { repository.isFavorite(channelId) }
    val nextResolved = withContext(Dispatchers.IO) {
        channel?.let { activity.findNextEpisode(channelId, it) }
    }

    // When there is no channel, the second lookup is skipped and the channel counts as present.
    val stillPresent = channel == null || withContext(Dispatchers.IO) { repository.findChannel(channelId) } != null

    // The activity may have switched to another channel while loading.
    if (activity.channel != channel || activity.intent.getLongExtra("channel_id", -1L) != channelId) return
    if (channel != null && !stillPresent) {
        activity.finish()
        return
    }
    // The parental check is repeated with the state after the loads.
    if (channel != null && !activity.isChannelAllowed(channel)) {
        activity.showParentalLock()
        return
    }
    activity.pause.isEnabled = true
    activity.favorite.isEnabled = true
    // The next-episode button shows only when both the child and parent channels pass the parental
    // check.
    if (nextResolved != null && activity.isChannelAllowed(nextResolved.child) && activity.isChannelAllowed(nextResolved.parent)) {
        activity.nextEpisode.visibility = View.VISIBLE
    } else {
        activity.hideNextEpisode()
    }
    activity.favorite.setText(if (favorite) R.string.remove_favorite else R.string.add_favorite)
    activity.title.text = activity.channel?.name.orEmpty()
    activity.updateChannelControls()
    when {
        activity.channel == null -> activity.status.setText(R.string.missing_channel)
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) -> activity.startPlayback()
    }
    // The guide summary loads only for live channels outside catch-up.
    if (activity.channel?.kind == "live" && archiveStart < 0L) {
        activity.loadGuideSummary()
    }
}
