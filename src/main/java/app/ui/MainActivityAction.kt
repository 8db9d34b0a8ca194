/*
 * A Runnable whose action code picks a MainActivity step. Code 0 refreshes state. Code 1
 * refreshes, fires onStateRefreshed, then applies any pending state. Code 2 updates the channel
 * adapter's preview highlight. Any other code only applies pending state.
 */
package app.ui

import dev.valvitix.prototype.MainActivity

class MainActivityAction(private val activity: MainActivity, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                activity.refreshState()
            }
            1 -> {
                activity.refreshState()
                // The listener runs after refreshState and before pending state is applied.
                activity.onStateRefreshed.invoke()
                if (activity.hasPendingState) {
                    activity.applyPendingState()
                }
            }
            2 -> {
                val adapter = activity.channelAdapter
                val channel = activity.selectionHeader.selectedRow
                // The preview id is the selected row's id only while playback is active. Otherwise
                // it is null, which clears the preview.
                val id = if (channel != null && activity.selectionHeader.isPlaybackActive()) channel.id else null
                if (adapter.previewChannelId != id) {
                    // The old and new ids are captured before the overwrite so both rows can be
                    // redrawn.
                    val changed = arrayOf(adapter.previewChannelId, id)
                    adapter.previewChannelId = id
                    // Redraw the rows of the previous and the new preview channel
                    for (value in changed.filterNotNull().distinct()) {
                        val position = adapter.indexOfChannel(value.toLong())
                        // Channels not found in the adapter (negative position) are skipped. The
                        // payload marks a preview-only change.
                        if (position >= 0) adapter.notifyItemChanged(position, "preview_state")
                    }
                }
            }
            else -> {
                activity.applyPendingState()
            }
        }
    }
}
