package app.focus

import android.view.View
import app.ui.LiveBrowserView

/**
 * Posted after the category list scrolled to [position]: focuses that row once it is laid out,
 * while [owner], the view the key came from, still holds focus.
 */
class PositionFocusRunnable(
    private val browser: LiveBrowserView,
    private val owner: View,
    private val position: Int,
) : Runnable {
    override fun run() {
        if (!owner.hasFocus() || browser.categoriesPanel.visibility != View.VISIBLE) return
        browser.categoryList.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
    }
}
