package app.ui

import android.view.View

/** Channel and button that hold zap focus, with the interaction that set it. */
data class ZapFocus(
    val channelId: Long,
    val button: View,
    val interaction: Long,
)
