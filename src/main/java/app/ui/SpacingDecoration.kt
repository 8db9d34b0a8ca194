package app.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [spacing] pixels after every item but the last, so a list of rows gets even gaps between
 * them and none below the final one.
 */
class SpacingDecoration(val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = state.itemCount - 1
        outRect.set(0, 0, 0, if (position != RecyclerView.NO_POSITION && position < last) spacing else 0)
    }
}
