/*
 * Forwards a click to LiveBrowserView: kind 0 passes a category key to callback, but only while
 * liveActive, and any other kind passes the clicked View to viewCallback.
 */
package app.ui

import android.view.View

class ClickForwarder(
    val owner: LiveBrowserView,
    val kind: Int,
) : Function1<Any?, Unit> {

    override fun invoke(param: Any?) {
        when (kind) {
            0 -> {
                val category = param as String?
                if (owner.liveActive) {
                    owner.callback(category)
                }
            }

            else -> {
                val child = param as View
                // The first argument to viewCallback is always null here.
                owner.viewCallback(null, child)
            }
        }
    }

    /** A category row's click (CategoryListAdapter): its key, null for all categories. */
    fun onItemClick(item: Category) = invoke(item.key)
}
