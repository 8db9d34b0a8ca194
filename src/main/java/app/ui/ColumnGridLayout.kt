/*
 * Arranges its children in a grid of equal-width columns, with each row as tall as its tallest
 * cell. onMeasure picks the column count, cell width and row heights, and onLayout places each
 * cell from those values and sets its D-pad focus neighbours. The same row-major order (child
 * index = row × columns + column) is used in both passes, so onLayout depends on the state that
 * the latest onMeasure computed.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

class ColumnGridLayout(context: Context) : ViewGroup(context) {
    private var rowHeights = IntArray(0)
    var columnCount = 0
        private set
    private var cellWidth = 0
    private val gap: Int
        get() = DialogViews.dpToPx(context, 12)
    /**
     * Focus target for cells in the first row when moving up; 0 until a caller sets it.
     */
    var upperFocusId: Int = 0

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.GridLayout"
        // Reports itself as a GridLayout with rows × columns collection info, so accessibility
        // services can announce the grid position.
        info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(rowHeights.size, columnCount, false))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop
        for (r in rowHeights.indices) {
            for (c in 0 until columnCount) {
                val i = r * columnCount + c
                if (i >= childCount) break
                val cell = getChildAt(i)
                // In RTL the x position is mirrored, so column 0 sits against the right padding
                // and later columns extend to the left.
                val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - paddingRight - cellWidth - c * (cellWidth + gap)
                else paddingLeft + c * (cellWidth + gap)
                cell.layout(x, y, x + cellWidth, y + rowHeights[r])
                val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
                // Left and right neighbours stay within the row and follow the visual direction;
                // at a row edge, or where no neighbour child exists, the cell points to itself.
                cell.nextFocusLeftId = when {
                    !rtl && c > 0 -> getChildAt(i - 1).id
                    rtl && c < columnCount - 1 -> if (i + 1 < childCount) getChildAt(i + 1).id else cell.id
                    else -> cell.id
                }
                cell.nextFocusRightId = when {
                    !rtl && c < columnCount - 1 && i + 1 < childCount -> getChildAt(i + 1).id
                    rtl && c > 0 -> getChildAt(i - 1).id
                    else -> cell.id
                }
                // Moving down from any row but the last goes to the cell below, clamped to the
                // last child. With 5 children in 2 columns, child 3 has no cell below it, so its
                // down neighbour is child 4.
                cell.nextFocusUpId = if (i >= columnCount) getChildAt(i - columnCount).id else upperFocusId
                cell.nextFocusDownId = if (r < rowHeights.size - 1)
                    getChildAt(minOf(i + columnCount, childCount - 1)).id else cell.id
            }
            y += rowHeights[r] + gap
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
            resources.displayMetrics.widthPixels
        else View.MeasureSpec.getSize(widthMeasureSpec)
        val available = maxOf(1, maxWidth - paddingLeft - paddingRight)
        // Tablets (smallest width 600dp and up) get wider minimum cells.
        val minCell = DialogViews.dpToPx(context, if (context.resources.configuration.smallestScreenWidthDp >= 600) 200 else 160).toFloat()
        val fontScale = maxOf(1f, resources.configuration.fontScale)
        columnCount = (available / (minCell * fontScale)).toInt().coerceIn(1, 4)
        // With 2 columns and a 36px gap, each cell gets (1000 − 36) / 2 = 482px.
        cellWidth = maxOf(1, (available - (columnCount - 1) * gap) / columnCount)
        // Row count is the ceiling of childCount / columnCount, so 5 children in 2 columns give 3
        // rows; with no children the array is empty.
        rowHeights = IntArray((childCount + columnCount - 1) / columnCount)
        // First pass: measures each cell at the fixed width with unbounded height to find the
        // tallest cell in each row.
        for (i in 0 until childCount) {
            val cell = getChildAt(i)
            cell.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            rowHeights[i / columnCount] = maxOf(rowHeights[i / columnCount], cell.measuredHeight)
        }
        // Second pass: re-measures every cell to its row's exact height, so all cells in a row
        // match the height that onLayout gives them.
        for (i in 0 until childCount) {
            getChildAt(i).measure(
                View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rowHeights[i / columnCount], View.MeasureSpec.EXACTLY),
            )
        }
        // Gaps are counted only between rows, and coerceAtLeast keeps the gap term at 0 when there
        // are no rows.
        val height = paddingTop + paddingBottom + rowHeights.sum() + gap * (rowHeights.size - 1).coerceAtLeast(0)
        setMeasuredDimension(View.resolveSize(maxWidth, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec))
    }

    override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
