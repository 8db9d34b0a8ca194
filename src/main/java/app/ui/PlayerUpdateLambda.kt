/*
 * Carries out one of three player updates chosen by mode. Each update does its lookup on the IO
 * dispatcher and then touches the activity only if it still shows the same channel and its
 * channel_id extra still equals channelId. Mode 0 toggles the favorite and relabels the favorite
 * button, mode 1 opens the next episode, and any other mode only reveals the next-episode control.
 * In every mode, a channel that fails isChannelAllowed shows the parental lock instead.
 */
package app.ui

import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import app.home.SourceChannel
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlayerUpdateLambda(
    val mode: Int,
    val channelId: Long,
    val activity: PlayerActivity,
    val channel: SourceChannel
) {
    suspend operator fun invoke() {
        when (mode) {
            0 -> {
                // The toggle and the re-read share one IO block, so the label follows the stored
                // state after the toggle rather than assuming it flipped.
                val isFavorite = withContext(Dispatchers.IO) { FavoriteToggleTask(activity, channelId, 2).toggle(); (activity.application as GrnApplication).repository.isFavorite(channelId) }
                // Ignore the result if the player has moved on to another channel meanwhile
                if (activity.channel == channel && activity.intent.getLongExtra("channel_id", -1L) == channelId) {
                    if (!activity.isChannelAllowed(channel)) {
                        activity.showParentalLock()
                    } else {
                        activity.favorite.setText(
                            if (isFavorite) {
                                R.string.remove_favorite
                            } else {
                                R.string.add_favorite
                            }
                        )
                        activity.updateFavoriteState()
                    }
                }
            }
            1 -> {
                val resolvedNext = withContext(Dispatchers.IO) { activity.findNextEpisode(channelId, channel) }
                // This path also requires the lifecycle to be at least STARTED, so a result
                // arriving while the player is stopped is dropped. The favorite path has no such
                // check.
                if (activity.channel == channel && activity.intent.getLongExtra("channel_id", -1L) == channelId &&
                    activity.lifecycle.currentState >= Lifecycle.State.STARTED
                ) {
                    if (!activity.isChannelAllowed(channel)) {
                        activity.showParentalLock()
                    } else if (resolvedNext != null && activity.isChannelAllowed(resolvedNext.child) && activity.isChannelAllowed(resolvedNext.parent)) {
                        val nextIntent = Intent(
                            activity,
                            PlayerActivity::class.java
                        ).putExtra("channel_id", resolvedNext.id)
                        activity.startActivity(nextIntent)
                        // Finishing after starting the new PlayerActivity replaces the current
                        // player rather than leaving it on the back stack.
                        activity.finish()
                    } else {
                        activity.hideNextEpisode()
                    }
                }
            }
            else -> {
                // This does the same lookup and checks as mode 1, but a found episode only makes
                // the nextEpisode view visible instead of opening it.
                val resolvedNext = withContext(Dispatchers.IO) { activity.findNextEpisode(channelId, channel) }
                if (activity.channel == channel && activity.intent.getLongExtra("channel_id", -1L) == channelId &&
                    activity.lifecycle.currentState >= Lifecycle.State.STARTED
                ) {
                    if (!activity.isChannelAllowed(channel)) {
                        activity.showParentalLock()
                    } else if (resolvedNext != null && activity.isChannelAllowed(resolvedNext.child) && activity.isChannelAllowed(resolvedNext.parent)) {
                        activity.nextEpisode.visibility = View.VISIBLE
                    } else {
                        activity.hideNextEpisode()
                    }
                }
            }
        }
    }
}
