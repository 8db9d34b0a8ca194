package app.ui

import android.view.View

/**
 * LiveBrowserView's row callback: moves focus to the row with this id (null: the pending row),
 * from the view that had it.
 */
typealias ItemActionHandler = (Long?, View) -> Unit
