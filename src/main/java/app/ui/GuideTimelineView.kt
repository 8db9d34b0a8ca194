/*
 * Lays out a horizontal strip of programme cells across a time window. setWindow sweeps the
 * clipped start and end of each programme and keeps, for each interval, the first programme in the
 * active set's order. It merges neighbouring intervals that have the same winner into GuideCells
 * and adds one TextView child per cell, in cell order. onMeasure and onLayout turn each cell's
 * times into x positions through timeToX, and they rely on child i belonging to cell i. clear
 * removes the children, empties the cells and summary, and hides the view; showMessage runs
 * setWindow with no programmes to show a single text cell.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import app.guide.Programme
import app.timeline.Edge
import app.timeline.GuideCell
import app.timeline.GuideSegment
import app.timeline.ProgrammeOrderComparator
import app.util.CommonUtils
import com.valvitix.direct.R
import java.util.Date
import java.util.TreeSet
import kotlin.math.max
import kotlin.math.roundToInt

class GuideTimelineView(
    context: Context
) : ViewGroup(context) {

    /**
     * The window bounds are read by timeToX during measure and layout, so they must describe the
     * cells currently held.
     */
    private var windowStart = 0L
    private var windowEnd = 0L
    private var cells = emptyList<GuideCell>()

    var spokenSummary = ""
        private set

    fun setWindow(
        windowStart: Long,
        windowEnd: Long,
        programmes: List<Programme>
    ) {
        // Old children are removed first, so cell indices and child indices start aligned. The
        // window fields are stored before the check below, so a rejected window leaves them
        // holding the rejected values.
        clear()

        this.windowStart = windowStart
        this.windowEnd = windowEnd

        require(
            windowStart >= 0L && windowEnd > windowStart
        ) {
            "Invalid guide window"
        }

        // A snapshot copy: edge and segment indices point into this list, and sorted::get resolves
        // them later against the same snapshot.
        val sorted = programmes.toList()

        val ranges = sorted.map {
            it.start to it.end
        }

        // Keys are times kept in ascending order. The window start and end are always present, so
        // the sweep covers the whole window; an empty programme list gives times [start, end] and
        // one gap segment.
        val boundaries = sortedMapOf<Long, MutableList<Edge>>()
        boundaries[windowStart] = mutableListOf()
        boundaries[windowEnd] = mutableListOf()

        // Each programme is clipped to the window. For a window 100..200 and a programme 50..150,
        // an add edge goes in at 100 and a remove edge at 150. Programmes with zero or negative
        // length, or lying wholly outside the window, add no edges.
        ranges.forEachIndexed { programmeIndex, range ->
            val clippedStart = maxOf(windowStart, range.first)
            val clippedEnd = minOf(windowEnd, range.second)

            if (range.second > range.first && clippedEnd > clippedStart) {
                boundaries.getOrPut(clippedStart) {
                    mutableListOf()
                }.add(
                    Edge(
                        programmeIndex = programmeIndex,
                        added = true
                    )
                )

                boundaries.getOrPut(clippedEnd) {
                    mutableListOf()
                }.add(
                    Edge(
                        programmeIndex = programmeIndex,
                        added = false
                    )
                )
            }
        }

        // Programmes currently overlapping the sweep position, ordered by the guide's ranking.
        val active = TreeSet<Int>(
            ProgrammeOrderComparator(1, ProgrammeOrderComparator(0, ranges))
        )
        // The loop stops one key short because each pass covers [time, nextTime).
        val times = boundaries.keys.toList()
        val result = mutableListOf<GuideSegment>()

        for (index in 0 until times.lastIndex) {
            val time = times[index]

            // All edges at this time are applied before the winner for the interval that starts
            // here is chosen.
            boundaries
                .getValue(time)
                .forEach { edge ->
                    if (edge.added) {
                        active.add(edge.programmeIndex)
                    } else {
                        active.remove(edge.programmeIndex)
                    }
                }

            val nextTime = times[index + 1]
            // This is null when no programme covers the interval, and the interval becomes a gap
            // cell.
            val segmentIndex = active.firstOrNull()
            val previous = result.lastOrNull()

            // A run with the same winner, including consecutive null gaps, is merged. For example,
            // A over [100,150) and A over [150,180) become a single A over [100,180).
            if (
                previous != null &&
                previous.programmeIndex == segmentIndex
            ) {
                result[result.lastIndex] =
                    GuideSegment(
                        programmeIndex = previous.programmeIndex,
                        start = previous.start,
                        end = nextTime
                    )
            } else {
                result += GuideSegment(
                    programmeIndex = segmentIndex,
                    start = time,
                    end = nextTime
                )
            }
        }

        // Index-based segments become programme cells; gaps keep a null programme.
        cells = result.map { cell ->
            GuideCell(
                programme = cell.programmeIndex?.let(sorted::get),
                start = cell.start,
                end = cell.end
            )
        }

        val now = System.currentTimeMillis()

        // This result is matched by identity below to decide which cell gets the highlighted
        // colours.
        val currentProgramme = CommonUtils.findMaxBy(
            programmes,
            now,
            { it.start },
            { it.end }
        )

        // This is true when every cell is a gap, which includes the case of an empty programme
        // list.
        val hasNoProgrammes = cells.none {
            it.programme != null
        }

        val timeFormat =
            android.text.format.DateFormat.getTimeFormat(
                context
            )

        // Each distinct programme, in cell order, is read as its unclipped start time in the
        // device time format followed by its title. When there are no programmes, the summary
        // falls back to the empty-guide string.
        spokenSummary = cells
            .mapNotNull { it.programme }
            .distinct()
            .joinToString("; ") {
                timeFormat.format(Date(it.start)) + " " +
                    it.title.ifBlank {
                        context.getString(
                            R.string.epg_grid_untitled
                        )
                    }
            }
            .ifBlank {
                context.getString(
                    R.string.live_cached_guide_empty
                )
            }

        // Children are added in cell order; onMeasure and onLayout match child i to cell i.
        cells.forEach { cell ->
            val isNow =
                cell.programme != null &&
                    cell.programme === currentProgramme &&
                    cell.start <= now &&
                    now < cell.end

            // A programme with a blank title shows the untitled string. A gap shows the
            // empty-guide string only when the whole window has no programmes; other gaps stay
            // blank.
            val text = cell.programme?.title.orEmpty()
                .ifBlank {
                    cell.programme?.let {
                        context.getString(
                            R.string.epg_grid_untitled
                        )
                    } ?: if (hasNoProgrammes) {
                        context.getString(
                            R.string.live_cached_guide_empty
                        )
                    } else {
                        ""
                    }
                }

            addView(
                DialogViews.createTextView(
                    context = context,
                    text = text,
                    size = 14f,
                    color = if (cell.programme == null) {
                        DialogViews.hintColor
                    } else {
                        DialogViews.textColor
                    }
                ).apply {
                    // Cells are kept out of focus, clicks and accessibility one by one.
                    isFocusable = false
                    isClickable = false
                    importantForAccessibility =
                        android.view.View
                            .IMPORTANT_FOR_ACCESSIBILITY_NO

                    maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    gravity = android.view.Gravity.CENTER_VERTICAL

                    setPadding(
                        DialogViews.dpToPx(context, 8),
                        DialogViews.dpToPx(context, 6),
                        DialogViews.dpToPx(context, 8),
                        DialogViews.dpToPx(context, 6)
                    )

                    background =
                        GradientDrawable().apply {
                            setColor(
                                if (isNow) {
                                    DialogViews.cardColor
                                } else {
                                    DialogViews.pickColor(
                                        0xffffffffL,
                                        0xff192330L
                                    )
                                }
                            )

                            setStroke(
                                DialogViews.dpToPx(
                                    context,
                                    1
                                ),
                                if (isNow) {
                                    DialogViews.outlineColor
                                } else {
                                    DialogViews.pickColor(
                                        0xffa6b8cdL,
                                        0xff354458L
                                    )
                                }
                            )

                            cornerRadius =
                                DialogViews.dpToPx(
                                    context,
                                    4
                                ).toFloat()
                        }
                },
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

        // The view is shown again because clear() left it GONE.
        visibility = VISIBLE
        requestLayout()
    }

    /**
     * This leaves the view GONE and without cells until the next setWindow.
     */
    fun clear() {
        for (index in 0 until childCount) {
            val child = getChildAt(index)

            if (child is TextView) {
                child.text = ""
            }
        }

        removeAllViews()
        cells = emptyList()
        spokenSummary = ""
        visibility = GONE
    }

    /**
     * This maps a time to its fraction of the window, scaled to width and clamped to [0, width].
     * With a window of 100..200 and width 300, time 150 gives ratio 0.5 and x 150. Neighbouring
     * cells share an edge time, so they meet without gaps or overlaps.
     */
    private fun timeToX(width: Int, time: Long): Int {
        val ratio =
            (time - windowStart).toDouble() /
                (windowEnd - windowStart).toDouble()
        return (width * ratio).roundToInt().coerceIn(0, width)
    }

    /**
     * With no programmes, setWindow builds exactly one gap cell spanning the window, so child 0 is
     * that cell. Its text and the summary are then replaced by the message. The window must still
     * pass setWindow's check.
     */
    fun showMessage(
        textRes: Int,
        windowStart: Long,
        windowEnd: Long
    ) {
        setWindow(windowStart, windowEnd, emptyList())
        val text = context.getString(textRes)
        (getChildAt(0) as? TextView)?.text = text
        spokenSummary = text
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        val width = if (
            MeasureSpec.getMode(widthMeasureSpec) ==
            MeasureSpec.UNSPECIFIED
        ) {
            // An unconstrained width falls back to 320dp.
            DialogViews.dpToPx(context, 320)
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }

        val usableWidth = (
            width - paddingLeft - paddingRight
            ).coerceAtLeast(0)

        val metrics =
            (getChildAt(0) as? TextView)?.paint?.fontMetricsInt

        // This fits two lines of text, each with 2dp of slack, plus 12dp for the 6dp top and
        // bottom padding set on each cell. It is 0 when there is no child to read metrics from.
        val oneLine =
            if (metrics != null) {
                (
                    metrics.bottom - metrics.top +
                        DialogViews.dpToPx(context, 2)
                    ) * 2 +
                    DialogViews.dpToPx(context, 12)
            } else {
                0
            }

        val cellHeight = max(
            DialogViews.dpToPx(context, 48),
            oneLine
        )

        var maximumChildHeight = cellHeight

        // The first pass fixes each child's width and leaves its height free, to find the tallest
        // child.
        cells.forEachIndexed { index, cell ->
            val childWidth =
                timeToX(usableWidth, cell.end) -
                    timeToX(usableWidth, cell.start)

            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(
                    childWidth,
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    0,
                    MeasureSpec.UNSPECIFIED
                )
            )

            maximumChildHeight = max(
                maximumChildHeight,
                getChildAt(index).measuredHeight
            )
        }

        val height = resolveSize(
            maximumChildHeight + paddingTop + paddingBottom,
            heightMeasureSpec
        )

        // The second pass forces every child to the resolved inner height, so all cells are
        // equally tall.
        cells.forEachIndexed { index, cell ->
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(
                    timeToX(usableWidth, cell.end) -
                        timeToX(usableWidth, cell.start),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    (
                        height -
                            paddingTop -
                            paddingBottom
                        ).coerceAtLeast(0),
                    MeasureSpec.EXACTLY
                )
            )
        }

        setMeasuredDimension(width, height)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // The same timeToX mapping as onMeasure is used, so positions match the measured widths.
        val usableWidth = (
            width - paddingLeft - paddingRight
            ).coerceAtLeast(0)

        cells.forEachIndexed { index, cell ->
            val leftEdge =
                paddingLeft + timeToX(
                    usableWidth,
                    cell.start
                )

            val rightEdge =
                paddingLeft + timeToX(
                    usableWidth,
                    cell.end
                )

            getChildAt(index).layout(
                leftEdge,
                paddingTop,
                rightEdge,
                height - paddingBottom
            )
        }
    }
}
