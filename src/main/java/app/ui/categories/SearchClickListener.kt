package app.ui.categories

import android.view.View
import app.ui.LiveBrowserView

/** The live browser's search button (16): asks the screen to open the search. */
class SearchClickListener(
    val kind: Int,
    val target: Any?,
) : View.OnClickListener {
    override fun onClick(view: View) {
        (target as LiveBrowserView).searchRequested()
    }
}
