package app.ui

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.valvitix.direct.R
import dev.valvitix.prototype.ChannelOrderActivity
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Draws one PageState of the channel order screen: the spinner while busy, the message, the list's
 * name and category, the page's rows, and the previous/next buttons, each enabled only when there
 * is such a page. After a move the moved row (focusId) is selected again; otherwise the list keeps
 * the first row it showed before ([pendingPosition]).
 */
internal class OrderListBinder(
    private val controller: UiStateControllerCoroutine,
    private val list: ListView,
    private val adapter: Ref.ObjectRef<Any?>,
    private val pendingPosition: Ref.ObjectRef<Any?>,
    private val previous: Button,
    private val next: Button,
    private val title: TextView,
    private val placeholder: TextView,
    private val activity: ChannelOrderActivity,
    private val emptyHelp: TextView,
) : FlowCollector<PageState> {
    override suspend fun emit(value: PageState) {
        controller.spinner.visibility = if (value.busy) View.VISIBLE else View.GONE
        placeholder.visibility = if (value.message != 0) View.VISIBLE else View.GONE
        if (value.message != 0) placeholder.setText(value.message)
        val page = value.page
        title.text = if (page == null) "" else listOfNotNull(
            page.listName, page.category ?: activity.getString(R.string.order_all_categories),
        ).joinToString(" · ")
        val rows = page?.page?.rows.orEmpty()
        if (list.count > 0) pendingPosition.element = list.firstVisiblePosition
        val names = ArrayList<Any>(rows.map { it.name })
        val current = adapter.element as SelectableListAdapter?
        if (current == null) {
            adapter.element = SelectableListAdapter(activity, names).also { list.adapter = it }
        } else {
            current.clear()
            current.addAll(names)
        }
        list.isEnabled = !value.busy
        emptyHelp.visibility = if (page != null && rows.isEmpty()) View.VISIBLE else View.GONE
        previous.isEnabled = !value.busy && page != null && page.page.offset > 0
        next.isEnabled = !value.busy && page != null && page.page.offset + rows.size < page.page.total
        val moved = rows.indexOfFirst { it.id == value.focusId }
        if (moved >= 0) {
            list.setSelection(moved)
        } else if (rows.isNotEmpty()) {
            list.setSelection(((pendingPosition.element as Int?) ?: 0).coerceAtMost(rows.size - 1))
        }
    }
}
