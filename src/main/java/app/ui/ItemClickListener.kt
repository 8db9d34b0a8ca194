package app.ui

import android.view.View
import app.backup.ChannelRow
import listeners.ItemListener

/** Kind 0 forwards a click to the adapter's click callback; kind 1 forwards a long press and returns its result. */
class ItemClickListener(
    val owner: CatalogAdapter,
    val item: ChannelRow,
    val kind: Int,
) : ItemListener {

    override fun handle(view: View): Boolean {
        return if (kind == 0) {
            owner.onItemClick.invoke(item)
            true
        } else {
            // The cast fails if the long-press callback returns anything other than a Boolean.
            owner.onItemLongPress.invoke(item) as Boolean
        }
    }
}
