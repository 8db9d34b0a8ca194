package core

import android.view.View

/**
 * A channel-switch control that had focus when a switch began: PlayerActivity.restoreFocus gives
 * it focus back only while the player is still on [channelId] and in the same focus [generation].
 */
data class FocusTarget(val view: View, val channelId: Long, val generation: Long)
