/*
 * Handles a tap on a channel-order row by finding the tapped channel in the current page and
 * showing a four-choice move dialog. OrderChoiceListener receives the page, the channel and a
 * parallel list of action keys to act on the chosen index.
 */
package app.ui

import android.view.View
import android.widget.AdapterView
import com.valvitix.direct.R
import dev.valvitix.prototype.ChannelOrderActivity

class ChannelOrderItemClickListener(private val activity: ChannelOrderActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Assumes the state currently holds a PageState; with no loaded page the tap is ignored.
        val rows = (activity.viewModel.state.value as PageState).page ?: return
        // A position past the current row count yields null and shows nothing.
        val channel = rows.page.rows.getOrNull(position) ?: return
        // Keys share order with the string resources below, so index 2 means "first" and
        // R.string.order_first.
        val actions = listOf("up", "down", "first", "last")
        ChannelOrderActivity.showDialog(
            activity,
            DialogViews.createDialogBuilder(activity).setTitle(channel.name)
                .setItems(
                    listOf(R.string.order_up, R.string.order_down, R.string.order_first, R.string.order_last)
                        .map { activity.getString(it) }
                        .toTypedArray(),
                    OrderChoiceListener(activity, rows, channel, actions, 0),
                )
                .setNegativeButton(R.string.cancel, null),
        )
    }
}
