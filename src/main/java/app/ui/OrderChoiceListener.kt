package app.ui

import android.content.DialogInterface
import app.backup.ChannelRow
import app.backup.LiveOrderPage
import dev.valvitix.prototype.ChannelOrderActivity

/**
 * The move dialog of the channel order screen: [which] indexes [actions], in the order the labels
 * are shown, and the chosen action is applied to [channel] on the page it was chosen from. kind 0
 * is the only kind the screen builds.
 */
class OrderChoiceListener(
    private val activity: ChannelOrderActivity,
    private val page: LiveOrderPage,
    private val channel: ChannelRow,
    private val actions: List<String>,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        activity.viewModel.applyOrder(page, channel.id, actions[which])
    }
}
