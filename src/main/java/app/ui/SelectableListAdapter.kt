/*
 * ArrayAdapter that styles list rows for two activities. The private constructor receives a
 * layoutMode from the public ones: ChannelOrderActivity gets single-item rows in mode 1, and
 * CategoryVisibilityActivity gets multiple-choice rows in mode 0. getView lets ArrayAdapter
 * inflate or reuse each row, then applies the text colour, 16sp text size, a 48dp minimum height,
 * line wrapping, padding and a button background.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.TextView
import dev.valvitix.prototype.CategoryVisibilityActivity
import dev.valvitix.prototype.ChannelOrderActivity

class SelectableListAdapter private constructor(
    private val host: ThemedBaseActivity,
    private val layoutMode: Int,
    resource: Int,
    items: List<Any>
) : ArrayAdapter<Any>(host, resource, items) {

    constructor(activity: ChannelOrderActivity, list: ArrayList<Any>) :
        this(
            host = activity,
            layoutMode = 1,
            resource = android.R.layout.simple_list_item_1,
            items = list
        )

    constructor(activity: CategoryVisibilityActivity, list: List<Any>) :
        this(
            host = activity,
            layoutMode = 0,
            resource = android.R.layout.simple_list_item_multiple_choice,
            items = list
        )

    /**
     * The casts depend on each constructor pairing its layoutMode with the right host and layout.
     * The mode 0 layout inflates to a CheckedTextView, and any other mode is treated as a plain
     * TextView. Styling runs again on every call, so recycled rows are styled as well.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = when (layoutMode) {
        0 -> (super.getView(position, convertView, parent) as CheckedTextView).apply {
            val activity = host as CategoryVisibilityActivity
            setTextColor(DialogViews.textColor)
            textSize = 16f
            minHeight = DialogViews.dpToPx(activity, 48)
            isSingleLine = false
            setPadding(
                DialogViews.dpToPx(activity, 12), DialogViews.dpToPx(activity, 10),
                DialogViews.dpToPx(activity, 12), DialogViews.dpToPx(activity, 10)
            )
            background = DialogViews.createButtonBackground(activity)
        }
        else -> (super.getView(position, convertView, parent) as TextView).apply {
            val activity = host as ChannelOrderActivity
            setTextColor(DialogViews.textColor)
            textSize = 16f
            minHeight = DialogViews.dpToPx(activity, 48)
            isSingleLine = false
            setPadding(
                DialogViews.dpToPx(activity, 12), DialogViews.dpToPx(activity, 10),
                DialogViews.dpToPx(activity, 12), DialogViews.dpToPx(activity, 10)
            )
            background = DialogViews.createButtonBackground(activity)
        }
    }
}
