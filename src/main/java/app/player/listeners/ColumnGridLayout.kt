/*
 * Lays children out as a grid of equal-width cells, with one to four columns chosen from the
 * available width, the tablet check and the font scale. onMeasure sets columnCount, cellWidth and
 * rowHeights. onLayout then reads them to place children row by row and to wire D-pad focus
 * neighbours, so it relies on a prior measure over the same children. The same gap separates both
 * rows and columns.
 */
package app.player.listeners

import android.content.Context
import android.view.ViewGroup
import app.ui.DialogViews

class ColumnGridLayout(context: Context) : ViewGroup(context) {

    /**
     * Stays 0 until the first measure. Accessibility info and layout both read it.
     */
    var columnCount: Int = 0
        private set
    private var cellWidth: Int = 0
    private var rowHeights: IntArray = intArrayOf()
    /**
     * First-row children send up-focus here. It is only applied during onLayout, so a change takes
     * effect at the next layout pass.
     */
    var upperFocusId: Int = 0

    /**
     * Re-evaluated on every read, so onMeasure and onLayout copy it into a local once.
     */
    private val gap: Int
        get() = DialogViews.dpToPx(context, 12)

    override fun onInitializeAccessibilityNodeInfo(info: android.view.accessibility.AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.GridLayout"
        // Row and column counts come from the last measure; before any measure both are 0.
        info.collectionInfo = android.view.accessibility.AccessibilityNodeInfo.CollectionInfo.obtain(
            rowHeights.size, columnCount, false
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With an UNSPECIFIED width there is no parent size, so the display width is used instead.
        val widthSize = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            resources.displayMetrics.widthPixels
        else
            MeasureSpec.getSize(widthMeasureSpec)
        val availWidth = (widthSize - paddingLeft - paddingRight).coerceAtLeast(1)

        // Base column width grows with large screens and with font scaling above 1.0.
        val baseCol = if (context.isTablet) 200 else 160
        val baseColPx = DialogViews.dpToPx(context, baseCol)
        val fs = resources.configuration.fontScale.coerceAtLeast(1.0f)
        // Example: with availWidth 1000, baseColPx 320 and fs 1.0, 1000 / 320 = 3.125 truncates to
        // 3 columns. A larger font scale shrinks the count, but it never drops below 1.
        columnCount = (availWidth / (baseColPx * fs)).toInt().coerceIn(1, 4)

        val gap = gap
        // Gaps sit only between columns. With 3 columns and a gap of 24: (1000 - 48) / 3 = 317.
        cellWidth = ((availWidth - (columnCount - 1) * gap) / columnCount).coerceAtLeast(1)

        // Ceiling division: 7 children over 3 columns gives (7 + 2) / 3 = 3 rows, and 0 children
        // gives 0 rows.
        rowHeights = IntArray((childCount + columnCount - 1) / columnCount)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // First pass fixes the width and lets height be free, to find each row's tallest
            // child.
            child.measure(
                MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            rowHeights[i / columnCount] = maxOf(rowHeights[i / columnCount], child.measuredHeight)
        }
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Second pass forces every cell in a row to that row's height, so the cells line up.
            child.measure(
                MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rowHeights[i / columnCount], MeasureSpec.EXACTLY)
            )
        }

        // n rows have n - 1 gaps. The coerce stops an empty grid from adding a negative gap.
        val totalHeight = paddingTop + paddingBottom + rowHeights.sum() + gap * (rowHeights.size - 1).coerceAtLeast(0)
        setMeasuredDimension(
            resolveSize(widthSize, widthMeasureSpec),
            resolveSize(totalHeight, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var currentY = paddingTop
        val gap = gap
        for (row in rowHeights.indices) {
            for (col in 0 until columnCount) {
                val index = row * columnCount + col
                // The last row may be partial, so columns past the final child are skipped.
                if (index >= childCount) break
                val child = getChildAt(index)

                // RTL-aware x position: in RTL layouts the "first" column logically
                // sits on the right side, so mirror from the right edge.
                val x: Int = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                    // In RTL, column 0 starts at the right padding edge and later columns step
                    // leftward by cellWidth + gap.
                    width - paddingRight - cellWidth - col * (cellWidth + gap)
                } else {
                    paddingLeft + col * (cellWidth + gap)
                }

                child.layout(x, currentY, x + cellWidth, currentY + rowHeights[row])

                // ── RTL-aware focus neighbours ─────────────────────────────
                // In LTR: focus moves left → previous (lower) column.
                // In RTL: focus moves left → next (higher) column.

                val l: Int
                val plCol = if (layoutDirection == LAYOUT_DIRECTION_RTL) col + 1 else col - 1
                // At a row edge the neighbour is the child's own id, so sideways focus stays put
                // instead of wrapping to another row.
                l = if (plCol >= 0 && plCol < columnCount && index + (if (layoutDirection == LAYOUT_DIRECTION_RTL) 1 else -1) < childCount) {
                    getChildAt(index + (if (layoutDirection == LAYOUT_DIRECTION_RTL) 1 else -1)).id
                } else {
                    child.id
                }
                child.nextFocusLeftId = l

                val r2: Int
                val prCol = if (layoutDirection == LAYOUT_DIRECTION_RTL) col - 1 else col + 1
                r2 = if (prCol in 0..<columnCount && index + (if (layoutDirection == LAYOUT_DIRECTION_RTL) -1 else 1) < childCount) {
                    getChildAt(index + (if (layoutDirection == LAYOUT_DIRECTION_RTL) -1 else 1)).id
                } else {
                    child.id
                }
                child.nextFocusRightId = r2

                val b2: Int
                b2 = if (index >= columnCount) {
                    getChildAt(index - columnCount).id
                } else {
                    // Children in the first row have no cell above them, so up-focus leaves the
                    // grid through upperFocusId.
                    upperFocusId
                }
                child.nextFocusUpId = b2

                val belowIndex = index + columnCount
                val nextFocusDownId: Int
                if (row < rowHeights.size - 1) {
                    // A full row above a partial last row clamps to the final child. With 7
                    // children in 3 columns, index 4 gets 7, which clamps to 6.
                    val targetIndex = if (belowIndex > childCount - 1) childCount - 1 else belowIndex
                    nextFocusDownId = getChildAt(targetIndex).id
                } else {
                    // On the last row, down-focus stays on the child itself.
                    nextFocusDownId = child.id
                }
                child.nextFocusDownId = nextFocusDownId
            }
            currentY += rowHeights[row] + gap
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

}
