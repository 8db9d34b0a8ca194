/*
 * Builds a horizontal three-column catalogue screen: a categories card on the left, the caller's
 * list in the middle and a detail card on the right. showPage feeds rows and categories in, and
 * setDetailItem narrows the chosen row to a playable live channel before filling the detail card.
 * onMeasure decides from the measured size and font scale which side columns show. The state
 * shared between these paths is liveActive, items, selectedItem, panelShown and wideLayout, and
 * changing liveActive, previewMode or timelineEnabled requests a new layout so onMeasure
 * re-evaluates it. Whenever a panel that held focus is hidden, fallbackSupplier is called to move
 * focus elsewhere.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvitix.direct.R

import dev.valvitix.prototype.MainActivity

import androidx.core.view.ViewCompat as AccessibilityUtil
import app.backup.ChannelRow
import app.background.ParentalLock
import app.focus.PositionFocusRunnable
import app.guide.Programme
import app.listeners.MappingFunction
import app.listeners.ResultSupplier
import app.listeners.TaskDispatcher
import app.ui.categories.CategoryListAdapter
import app.ui.categories.SearchClickListener
import app.ui.DialogViews.addBottomSpaced
import app.ui.DialogViews.createBodyText
import app.ui.DialogViews.createButton
import app.ui.DialogViews.createButtonBackground
import app.ui.DialogViews.createCard
import app.ui.DialogViews.createTextView
import app.ui.DialogViews.dpToPx
import app.ui.DialogViews.formatResumeTime
import app.ui.DialogViews.hintColor
import app.ui.DialogViews.makeHeading
import app.ui.DialogViews.outlineColor
import app.ui.DialogViews.textColor

import java.text.DateFormat
import java.util.Date

/**
 * The recycler passed in becomes the middle column with weight 1, so it takes whatever width the
 * two side columns leave.
 */
class LiveBrowserView(
    activity: MainActivity,
    recycler: LinearLayout,
    private val primaryHandler: RowActionHandler,
    private val secondaryHandler: RowActionHandler,
    private val itemHandler: ItemActionHandler,
    private val fallbackSupplier: FocusRestorer,
) : LinearLayout(activity) {

    /**
     * Maps each filter button (key) to the image button that mirrors it (value);
     * refreshFilterButtons copies state from key to value, and the insertion order of the
     * LinkedHashMap decides which entry firstOrNull picks in updateTitle and setPanelExpanded.
     */
    private val categoryButtons = LinkedHashMap<Button, ImageButton>()
    val categoriesPanel: LinearLayout
    /**
     * The adapter is built with one forwarder, and its host is replaced by a second forwarder at
     * the end of init.
     */
    private val categoryAdapter = CategoryListAdapter(ClickForwarder(this, 0))
    internal val categoryList: RecyclerView
    private val itemTitle: TextView
    private val itemGroup: TextView
    private val itemMeta: TextView
    private val cachedLabel: TextView
    private val selectHint: TextView
    internal val playButton: Button
    internal val detailScroll: ScrollView
    internal val searchButton: ImageButton
    private val searchRow: LinearLayout
    private val filterLabel: TextView
    private val filterPanel: LinearLayout

    /**
     * Both callbacks start as fallbackSupplier until a caller assigns its own.
     */
    var searchRequested: () -> Unit = fallbackSupplier
    var focusAboveFilters: () -> Unit = fallbackSupplier

    /**
     * While either filterRow or searchOverlay is null, setPanelExpanded returns at once, and
     * onMeasure only schedules its relayout task once filterRow is set.
     */
    private var filterRow: LinearLayout? = null
    private var searchOverlay: HorizontalScrollView? = null
    /**
     * selectionChanged receives the selected row only while the wide layout is active and null
     * otherwise, whereas visibleSelectionChanged always receives the row; panelToggled receives
     * the panel's shown state.
     */
    var selectionChanged = MappingFunction(21) as (ChannelRow?) -> Unit
    var visibleSelectionChanged = MappingFunction(21) as (ChannelRow?) -> Unit
    var panelToggled = MappingFunction(22) as (Boolean) -> Unit

    /**
     * The current page's rows; setDetailItem accepts a row only if one here has the same id.
     */
    internal var items = emptyList<ChannelRow>()
    internal var selectedItem: ChannelRow? = null

    internal var liveActive = false
    private var panelShown = false
    /**
     * Set before the relayout task is posted from onMeasure, so later measure passes do not post
     * it again while it stays true.
     */
    internal var layoutPending = false
    /**
     * True while the detail column is shown; it decides whether selectionChanged gets the real
     * row.
     */
    private var wideLayout = false

    init {
        searchButton = ImageButton(activity).apply {
            id = View.generateViewId()
            tag = "live_search"
            setImageResource(R.drawable.ic_filter_search)
            contentDescription = activity.getString(R.string.live_search_open)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tooltipText = contentDescription
            }
            isFocusable = true
            setPadding(
                dpToPx(activity, 15),
                dpToPx(activity, 15),
                dpToPx(activity, 15),
                dpToPx(activity, 15),
            )
            // The background is inset by 6dp inside the 15dp padding, so the drawn button is
            // smaller than its touch and focus area.
            background = InsetDrawable(createButtonBackground(activity), dpToPx(activity, 6))
            imageTintList = ColorStateList.valueOf(textColor)
            setOnClickListener(SearchClickListener(16, this@LiveBrowserView))
            onFocusChangeListener = FocusChangeListener(this@LiveBrowserView, 0)
            setOnKeyListener(KeyNavListener(this@LiveBrowserView, 0))
        }
        searchRow = LinearLayout(activity).apply {
            orientation = HORIZONTAL
        }
        // Skipped by accessibility services; its text repeats the label of the focused or selected
        // filter, as chosen by updateTitle.
        filterLabel = createTextView(activity, "", 12f, hintColor).apply {
            gravity = Gravity.CENTER
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Holds the search row and its label and starts hidden; setPanelExpanded toggles it.
        filterPanel = LinearLayout(activity).apply {
            tag = "live_library_filter"
            orientation = VERTICAL
            addView(searchRow, LayoutParams(-1, -2))
            addView(filterLabel, LayoutParams(-1, -2))
            visibility = GONE
        }
        categoryList = RecyclerView(activity).apply {
            tag = "live_categories"
            layoutManager = LinearLayoutManager(activity)
            adapter = categoryAdapter
            // With no item animator, category rows change without animation when the adapter
            // updates them.
            itemAnimator = null
            id = View.generateViewId()
        }
        categoriesPanel = createCard(activity).apply {
            setPadding(
                dpToPx(activity, 8),
                dpToPx(activity, 8),
                dpToPx(activity, 8),
                dpToPx(activity, 8),
            )
            addBottomSpaced(this, filterPanel)
            addBottomSpaced(this, createBodyText(activity, activity.getString(R.string.categories), 16f, 4).apply {
                makeHeading(this)
            })
            // Height 0 with weight 1 lets the list fill whatever card height is left after the
            // filter panel and the heading.
            addView(categoryList, LayoutParams(-1, 0, 1f))
            visibility = GONE
        }
        itemTitle = createBodyText(activity, "", 22f, 4).apply {
            makeHeading(this)
            visibility = GONE
        }
        itemGroup = createTextView(activity, "", 14f, hintColor).apply {
            visibility = GONE
        }
        itemMeta = createTextView(activity, "", 13f, outlineColor).apply {
            visibility = GONE
        }
        cachedLabel = createTextView(activity, "", 14f, hintColor).apply {
            tag = "live_cached_programmes"
            visibility = GONE
        }
        selectHint = createTextView(activity, activity.getString(R.string.live_detail_select), 14f, hintColor)
        playButton = createButton(activity, R.string.play, ResultSupplier(14, this)).apply {
            visibility = GONE
            setOnKeyListener(KeyNavListener(this@LiveBrowserView, 1))
        }
        // The scroll view itself does not take focus, so the play button is the focus target
        // inside the detail card.
        detailScroll = ScrollView(activity).apply {
            isFocusable = false
            addView(createCard(activity).apply {
                addBottomSpaced(this, createTextView(activity, activity.getString(R.string.live_detail_heading), 14f, hintColor).apply {
                    makeHeading(this)
                })
                addBottomSpaced(this, selectHint)
                addBottomSpaced(this, itemTitle)
                addBottomSpaced(this, itemGroup)
                addBottomSpaced(this, itemMeta)
                addBottomSpaced(this, cachedLabel)
                addView(playButton, LayoutParams(-1, -2))
            })
            visibility = GONE
        }

        orientation = HORIZONTAL
        // The 208dp and 224dp widths set here are overwritten on every measure with values
        // multiplied by the font scale.
        addView(categoriesPanel, LayoutParams(dpToPx(activity, 208), -1).apply {
            marginEnd = dpToPx(activity, 12)
        })
        addView(recycler, LayoutParams(0, -1, 1f))
        addView(detailScroll, LayoutParams(dpToPx(activity, 224), -1).apply {
            marginStart = dpToPx(activity, 12)
        })

        categoryAdapter.host = ClickForwarder(this, 1)
    }

    // The names the key and click handlers use for the callbacks handed in: focus to a row by id,
    // and the focus restore when a panel that held focus goes away.
    internal val itemActions get() = itemHandler
    internal val onPlaySelected get() = itemHandler
    internal val onFallback: () -> Unit get() = fallbackSupplier
    internal val filterButtons get() = categoryButtons
    internal val viewCallback get() = itemHandler
    /** A category row picks its category (null: all categories). */
    internal val callback: (String?) -> Unit = activity::selectCategory
    /** The detail panel's play button plays its row (ResultSupplier 14). */
    internal val onPlay: (ChannelRow) -> Unit = activity::playRow

    /**
     * The page the catalogue shows: its rows (the detail panel only keeps one of them), whether it
     * is the live kind (only live shows the side panels), and the live categories with the
     * selected one (null: all).
     */
    fun showPage(rows: List<ChannelRow>, live: Boolean, category: String?, categories: List<String>) {
        // Stores the rows first, because setDetailItem below checks the selection against them.
        items = rows
        categoryAdapter.updateCategories(category, categories, true)
        // Layout is requested only when the live flag actually changes, since onMeasure uses it to
        // decide on the side columns.
        if (liveActive != live) {
            liveActive = live
            requestLayout()
        }
        // Re-checks the current selection against the new page. For example, if the selected row's
        // id is no longer in rows, the row drops to null and the card shows the select hint again.
        setDetailItem(selectedItem)
    }

    /** Shows the row in the detail panel when it is a playable live row of the list (B3). */
    fun updateDetail(row: ChannelRow?) = setDetailItem(row)

    /**
     * previewMode and timelineEnabled both hide the detail column in onMeasure while true; each
     * setter requests layout only on a real change.
     */
    var previewMode = false
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    var timelineEnabled = false
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    /**
     * The overlay is visible only while the panel is collapsed and this flag is false.
     * panelToggled is passed panelShown, not the new flag value.
     */
    var searchOverlayShowing = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            searchOverlay?.visibility = if (!panelShown && !value) VISIBLE else GONE
            panelToggled(panelShown)
        }

    val searchActionId: Int
        get() = searchButton.id

    /**
     * Builds a ParentalLock for each check and asks it about the row's group and adult flag.
     */
    fun canPlay(item: ChannelRow) = ParentalLock(context).isAllowed(item.group, item.adult)

    fun reset() {
        // Collapses the filter panel first, so its own focus handling runs while the panels are
        // still visible.
        setPanelExpanded(false)
        // Focus has to move elsewhere if it sat inside one of the panels about to be hidden.
        val preserve = categoriesPanel.hasFocus() || detailScroll.hasFocus()
        liveActive = false
        items = emptyList()
        categoriesPanel.visibility = GONE
        detailScroll.visibility = GONE
        // Only the category rows currently attached to the RecyclerView are cleared of text,
        // description and state description.
        for (index in 0 until categoryList.childCount) {
            val child = categoryList.getChildAt(index)
            (categoryList.getChildViewHolder(child) as? ButtonViewHolder)?.button?.apply {
                text = ""
                contentDescription = null
                AccessibilityUtil.setStateDescription(this, null)
            }
        }
        categoryAdapter.updateCategories(null, emptyList(), false)
        setDetailItem(null)
        if (preserve) {
            fallbackSupplier()
        }
    }

    fun setPanelExpanded(expanded: Boolean) {
        // Nothing can change until both the filter row and the search overlay exist.
        val panel = filterRow ?: return
        val overlay = searchOverlay ?: return
        if (panelShown == expanded) {
            return
        }
        // When expanding, focus matters only if it is inside the filter row; when collapsing, only
        // if it is inside filterPanel. If neither holds focus, visibility changes and no focus is
        // moved.
        val focused = if (expanded) panel.findFocus() else filterPanel.takeIf(LinearLayout::hasFocus)
        val searchFocused = searchButton.hasFocus()
        filterPanel.visibility = if (expanded) VISIBLE else GONE
        overlay.visibility = if (expanded || searchOverlayShowing) GONE else VISIBLE
        panelShown = expanded
        panelToggled(expanded)

        if (focused == null) {
            return
        }
        if (expanded) {
            // Prefers the mirror of the selected filter if it is shown and enabled; otherwise it
            // takes the first shown, enabled mirror.
            var target = categoryButtons.entries
                .firstOrNull { it.key.isSelected && it.value.isShown && it.value.isEnabled }
                ?.value
            if (target == null) {
                target = categoryButtons.values.firstOrNull { it.isShown && it.isEnabled }
            }
            target?.requestFocus()
        } else if (searchFocused) {
            fallbackSupplier()
        } else {
            // Otherwise focus goes to the first selected, visible child of the filter row, if
            // there is one.
            ArrayList<View>().apply {
                for (index in 0 until panel.childCount) {
                    add(panel.getChildAt(index))
                }
            }.firstOrNull { it.isSelected && it.visibility == VISIBLE }?.requestFocus()
        }
    }

    /**
     * Returns false without scrolling when the categories panel is hidden or has no rows.
     * Otherwise it scrolls to the selected category, or to row 0 when none is selected, and
     * returns true.
     */
    fun scrollToSelectedCategory(owner: View): Boolean {
        if (categoriesPanel.visibility != VISIBLE) {
            return false
        }
        val itemCount = (categoryAdapter.items as List<*>).size
        if (itemCount == 0) {
            return false
        }
        val selectedPosition = (categoryAdapter.items as List<Category>).indexOfFirst { it.selected }
        val position = if (selectedPosition >= 0) selectedPosition else 0
        categoryList.scrollToPosition(position)
        // The focus step is posted, so it runs after the current pass, once the scroll has been
        // applied.
        categoryList.post(PositionFocusRunnable(this, owner, position))
        return true
    }

    // Only playable live channels from the current list are shown in the detail panel.
    private fun setDetailItem(detailItem: ChannelRow?) {
        // A row survives only if the page is live, the row is of kind "live", a row with its id is
        // in items, and canPlay allows it; otherwise it becomes null.
        val item = detailItem?.takeIf {
            liveActive && it.kind == "live" && items.any { entry -> entry.id == it.id } && canPlay(it)
        }
        // Read before the button can be hidden below, since a hidden button no longer reports
        // focus.
        val playerFocused = playButton.hasFocus()
        // When the filtered row equals the current selection, no field or callback is touched.
        if (selectedItem == item) {
            return
        }
        selectedItem = item
        cachedLabel.text = ""
        cachedLabel.visibility = GONE
        selectionChanged(if (wideLayout) item else null)
        visibleSelectionChanged(item)
        itemTitle.text = item?.name.orEmpty()
        // A non-blank group is shown as is, a blank group shows the unnamed_group string, and a
        // null group or null row shows nothing.
        itemGroup.text = item?.group
            ?.takeUnless { it.isBlank() }
            ?: context.getString(R.string.unnamed_group)
            .takeIf { item?.group != null }.orEmpty()
        // Joins the favourite label with either the watched label or the resume time, using a
        // middle dot. For example, a favourite row with resumePosition 90000 and watched false
        // gets both parts, while a watched row never shows its resume time.
        itemMeta.text = if (item == null) {
            ""
        } else {
            listOfNotNull(
                context.getString(R.string.favorite_item).takeIf { item.favorite },
                when {
                    item.watched -> context.getString(R.string.watched)
                    item.resumePosition > 0L -> formatResumeTime(context, item.resumePosition)
                    else -> null
                },
            ).joinToString(" \u00b7 ")
        }
        selectHint.visibility = if (item == null) VISIBLE else GONE
        itemTitle.visibility = if (item == null) GONE else VISIBLE
        itemGroup.visibility = itemTitle.visibility
        // The meta line is hidden whenever neither part applies.
        itemMeta.visibility = if (itemMeta.text.isEmpty()) GONE else VISIBLE
        playButton.visibility = if (item == null) GONE else VISIBLE
        // If the play button held focus and the card has just emptied, focus is handed to the
        // fallback.
        if (playerFocused && item == null) {
            fallbackSupplier()
        }
    }

    fun updateTitle() {
        // Picks the search label while the search button has focus; otherwise the text of the
        // filter whose mirror has focus, then the selected filter, then the all label. Only filter
        // buttons that are VISIBLE are considered.
        val label = if (searchButton.hasFocus()) {
            context.getString(R.string.live_search_open)
        } else {
            categoryButtons.entries
                .firstOrNull { it.value.hasFocus() && it.key.visibility == VISIBLE }
                ?.key
                ?.text
                ?: categoryButtons.keys.firstOrNull { it.isSelected && it.visibility == VISIBLE }?.text
                ?: context.getString(R.string.catalog_filter_all)
        }
        // Assigns only on change, so an unchanged label does not set the text again.
        if (filterLabel.text != label) {
            filterLabel.text = label
        }
    }

    fun refreshFilterButtons() {
        // Each mirror takes its filter's visibility, enabled and selected state, and uses the
        // filter's text as its description and tooltip.
        categoryButtons.forEach { (source, target) ->
            target.visibility = source.visibility
            target.isEnabled = source.isEnabled
            target.isSelected = source.isSelected
            target.contentDescription = source.text
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                target.tooltipText = source.text
            }
            AccessibilityUtil.setStateDescription(
                target,
                context.getString(R.string.section_selected).takeIf { source.isSelected },
            )
        }
        updateTitle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Clamped to at least 1, so a small font scale never lowers the thresholds below their dp
        // values.
        val scale = maxOf(resources.configuration.fontScale, 1f)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Thresholds grow with font scale. At fontScale 1.3, with 1px per dp, the tablet layout
        // needs a height of at least 208px, categories need a width of at least 832px, and the
        // detail column needs at least 1040px.
        val usesTabletLayout = liveActive && height >= dpToPx(context, 160) * scale
        val showsCategories = usesTabletLayout && width >= dpToPx(context, 640) * scale
        val showsCachedHints = usesTabletLayout && !timelineEnabled &&
            !previewMode && width >= dpToPx(context, 800) * scale
        // When the wide layout switches off, the cached label is cleared. selectionChanged is told
        // the selected row, or null, so it follows the column's visibility.
        if (wideLayout != showsCachedHints) {
            wideLayout = showsCachedHints
            if (!showsCachedHints) {
                cachedLabel.text = ""
                cachedLabel.visibility = GONE
            }
            selectionChanged(if (showsCachedHints) selectedItem else null)
        }
        // If the filter panel state disagrees with the categories column, a task is posted instead
        // of changing state during measure; layoutPending keeps a second one from being posted.
        if (filterRow != null &&
            panelShown != showsCategories &&
            !layoutPending
        ) {
            layoutPending = true
            post(TaskDispatcher(18, this))
        }
        // Focus is lost when a panel that is about to be hidden currently holds it.
        val focusWasLost = !(showsCategories || !categoriesPanel.hasFocus()) ||
            !(showsCachedHints || !detailScroll.hasFocus())
        categoriesPanel.visibility = if (showsCategories) VISIBLE else GONE
        detailScroll.visibility = if (showsCachedHints) VISIBLE else GONE
        // Widths scale with font scale, for example 208dp × 1.3 ≈ 270dp. They are set before
        // super.onMeasure, so they apply in this same pass.
        categoriesPanel.layoutParams.width = (scale * dpToPx(context, 208)).toInt()
        detailScroll.layoutParams.width = (scale * dpToPx(context, 224)).toInt()
        if (focusWasLost) {
            fallbackSupplier()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        internal const val DEFAULT_STATE = 0

        // Presses the view on key down and clicks it on key up; returns null for keys other than select/enter.
        internal fun handleSelectKey(owner: View, keyCode: Int, event: KeyEvent): Boolean? {
            // Returning null tells the caller the key was not handled here, so other handling can
            // take it.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
                keyCode != KeyEvent.KEYCODE_ENTER &&
                keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER
            ) {
                return null
            }
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Only the first down event presses the view. Repeats are still consumed, so
                    // holding the key produces a single click.
                    if (event.repeatCount == 0 && owner.isEnabled) {
                        owner.isPressed = true
                    }
                    return true
                }

                KeyEvent.ACTION_UP -> {
                    // Clicks only if the press survived: not cancelled, and the view still
                    // enabled, focused and shown. The pressed state is cleared either way.
                    val shouldClick = owner.isPressed &&
                        !event.isCanceled &&
                        owner.isEnabled &&
                        owner.hasFocus() &&
                        owner.isShown
                    owner.isPressed = false
                    if (shouldClick) {
                        owner.performClick()
                    }
                    return true
                }

                else -> return true
            }
        }

        /**
         * Formats the programme's start and end, as epoch milliseconds through Date, and passes
         * them with the title as the three arguments of the given string resource.
         */
        internal fun formatProgrammeTimes(
            owner: LiveBrowserView,
            dateFormat: DateFormat,
            resId: Int,
            programme: Programme,
        ): String = owner.context.getString(
            resId,
            dateFormat.format(Date(programme.start)),
            dateFormat.format(Date(programme.end)),
            programme.title,
        )
    }
}
