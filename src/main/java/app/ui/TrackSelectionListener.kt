/*
 * Applies the track chosen in a dialog for one track type to the player, and records that choice
 * for the channel. Before anything changes, it checks several things: the parental lock allows the
 * channel, the chosen track is still in the player's current tracks and supported, and the
 * activity still plays the same player, channel and source. If any check fails, the dialog closes
 * with a tracks-changed message and nothing is applied. Dialog item 0 is the off or automatic
 * entry, and item n maps to trackOptions[n - 1]. After applying, PrefStore keeps the audio
 * language or the subtitle setting for the channel.
 */
package app.ui

import androidx.media3.common.C
import android.content.DialogInterface
import android.widget.Toast
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.google.common.collect.ImmutableList
import com.valvitix.direct.R
import dev.valvitix.prototype.PlayerActivity

/**
 * Each trackOptions pair holds a TrackGroup and a track index within it.
 */
class TrackSelectionListener(val playerActivity: dev.valvitix.prototype.PlayerActivity, val channelInfo: app.home.SourceChannel, val trackOptions: ArrayList<out Pair<*, *>>, val player: androidx.media3.exoplayer.ExoPlayer, val trackType: Int, val repository: app.backup.AppContainer, val channelId: Long, val streamUrl: String) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        val activity = playerActivity
        val parentalLock = app.background.ParentalLock(activity)
        val channel = channelInfo
        val allowed = parentalLock.isAllowed(channel.group, channel.adult)
        // Item 0 gives index -1, so getOrNull returns null. For example, which = 3 reads
        // options[2].
        val optionIndex = which - 1
        val options = trackOptions
        val option = options.getOrNull(optionIndex)
        val exoPlayer = player
        // The chosen track must still be present and supported
        val available: Int = if (option == null) {
            // Item 0 needs no track to exist, so it always counts as available.
            1
        } else {
            val number = option.second as Number
            val groups = exoPlayer.currentTracks.groups
            // The group must match, and the index must fall inside it and be supported. For
            // example, index 2 fails in a group of length 2.
            val matched = groups.any { group ->
                group.mediaTrackGroup == option.first &&
                    number.toInt() < group.length &&
                    group.isTrackSupported(number.toInt())
            }
            if (matched) 1 else 0
        }
        // The identity checks keep a choice from being applied after the player or channel changed
        // while the dialog was open.
        if (activity.player === exoPlayer && activity.channel === channel && allowed && available != 0 &&
            activity.isSameSource(repository, channelId, streamUrl, channel)) {
            val parameters = exoPlayer.trackSelectionParameters as DefaultTrackSelector.Parameters
            val builder = parameters.buildUpon()
            val type = trackType
            // Old overrides of this type are cleared first, so the new choice replaces them
            // instead of adding to them.
            builder.clearOverridesOfType(type)
            if (which == 0) {
                // The first option disables text tracks and returns other types to automatic selection
                builder.setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT)
            } else {
                // Re-enables the type in case an earlier "off" choice disabled it.
                builder.setTrackTypeDisabled(type, false)
                val selected = options[optionIndex]
                val trackGroup = selected.first as TrackGroup
                val trackIndex = (selected.second as Number).toInt()
                builder.addOverride(TrackSelectionOverride(trackGroup, ImmutableList.of(trackIndex)))
            }
            exoPlayer.trackSelectionParameters = builder.build()
            val prefStore = app.background.PrefStore(activity, 1)
            // This flag picks which preference field is written: audio or subtitles.
            val audio = if (type == C.TRACK_TYPE_AUDIO) 1 else 0
            var language: String? = null
            if (option == null) {
                // For item 0, the audio preference is reset to null, while subtitles are stored as
                // "off".
                if (audio != 0) {
                    prefStore.updateEntry(channel) { it.copy(audio = null) }
                } else {
                    prefStore.updateEntry(channel) { it.copy(subtitles = "off") }
                }
            } else {
                val trackGroup = option.first as TrackGroup
                val trackIndex = (option.second as Number).toInt()
                val code = trackGroup.getFormat(trackIndex).language
                // Blank or "und" language codes leave language null, so no language is stored for
                // that choice.
                if (code != null && !code.isBlank() && code != "und") {
                    language = code
                }
                if (audio != 0) {
                    prefStore.updateEntry(channel) { it.copy(audio = language) }
                } else {
                    prefStore.updateEntry(channel) { it.copy(subtitles = language) }
                }
            }
            dialog.dismiss()
            return
        }
        // Reached when any check failed: the dialog closes and nothing is applied or stored.
        dialog.dismiss()
        android.widget.Toast.makeText(activity, com.valvitix.direct.R.string.tracks_changed, 0).show()
    }
}
