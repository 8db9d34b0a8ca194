/*
 * Builds the scrollable landing screen and keeps it in step with the catalog state. It shows a
 * brand header, a title, three section buttons (live, movie, series), a status area with progress
 * and cancel, a retry button and a settings/change/update row. Every child view is a field built
 * before init runs. init then assembles them into one column, so applyState, focusSection and
 * setTitle can change them directly later. applyState turns one CatalogUiState into enabled flags,
 * visibility, status wording and a vertical or horizontal status layout. When a control loses
 * focus because it was disabled or hidden, applyState moves focus to retry, cancel or settings.
 */
package app.ui

import actions.ActionListener
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valvitix.direct.R
import dev.valvitix.prototype.MainActivity
import app.ui.DialogViews.addBottomSpaced
import app.ui.DialogViews.createBodyText
import app.ui.DialogViews.createButton
import app.ui.DialogViews.createTextView
import app.ui.DialogViews.dpToPx
import app.ui.DialogViews.hintColor
import app.ui.DialogViews.outlineColor
import app.ui.DialogViews.styleButton
import app.ui.DialogViews.createContentLayout as createColumn
import app.ui.DialogViews.makeHeading as markHeading
import app.ui.RowActionHandler as SectionNavigator

class LandingView(
    activity: MainActivity,
    handler: SectionNavigator,
    settingsAction: MainActivityAction2,
    sourcesAction: MainActivityAction2,
    refreshAction: MainActivityAction2,
    cancelAction: MainActivityAction2,
    retryAction: MainActivityAction2,
    headerText: TextView
) : ScrollView(activity) {
    /**
     * Transparent (0) so the ScrollView's own background drawable shows through the column.
     */
    val content = createColumn(activity).apply {
        setBackgroundColor(0)
    }
    /**
     * Starts with the default landing name; setTitle replaces it later.
     */
    val titleView = createBodyText(activity, activity.getString(R.string.list_landing_name), 26f, 4).apply {
        markHeading(this)
        tag = "list_landing_name"
    }
    val sectionList = LinearLayout(activity)
    /**
     * Keyed by section kind in insertion order (live, movie, series); focusSection looks up
     * buttons here by that kind.
     */
    val sectionButtons = linkedMapOf<String, Button>()
    val progressView = LoadingSpinnerView(activity, 48, false).apply {
        visibility = View.GONE
    }
    /**
     * The polite live region lets accessibility services announce status changes without
     * interrupting speech in progress.
     */
    val statusText = createTextView(activity, "", 14f, hintColor).apply {
        accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    val countsText = createTextView(activity, "", 14f, hintColor)
    val cancelButton = createButton(activity, R.string.cancel, { cancelAction() })
    val statusRow = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL; orientation = LinearLayout.VERTICAL
    }
    /**
     * Remembers which status-row layout is applied, so applyState rebuilds layout params only when
     * its background flag flips.
     */
    var horizontal = false
    val retryButton = createButton(activity, R.string.library_retry_view, { retryAction() }).apply {
        visibility = View.GONE
    }
    val actionRow = LinearLayout(activity)
    val settingsButton = createButton(activity, R.string.display_settings_title, { settingsAction() }).also {
        styleButton(it, true)
    }
    val changeButton = createButton(activity, R.string.list_landing_change, { sourcesAction() }).also {
        styleButton(it, true)
    }
    val updateButton = createButton(activity, R.string.update_source, { refreshAction() }).also {
        styleButton(it, true)
    }
    var lastEmptyState: Boolean? = null
    init {
        isFocusable = false
        background = StyleBackgroundDrawable(activity, NavTarget.SECTIONS)
        // Header row: a 32dp icon, the app name taking all leftover width through weight 1, and
        // headerText sized to its content at the end.
        addBottomSpaced(
            content,
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(activity).apply {
                    setImageResource(R.drawable.ic_grn_brand)
                    // The brand icon is decorative, so accessibility services skip it.
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dpToPx(activity, 32), dpToPx(activity, 32)).apply {
                    marginEnd = dpToPx(activity, 10)
                })
                addView(
                    createBodyText(activity, activity.getString(R.string.app_name), 20f, 4).apply {
                        setTypeface(typeface, Typeface.BOLD)
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(headerText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        )
        addBottomSpaced(content, titleView)
        addBottomSpaced(
            content,
            createTextView(activity, activity.getString(R.string.list_landing_intro), 16f, hintColor)
        )
        val sections = arrayOf("live" to R.string.list_landing_tv, "movie" to R.string.movies_library, "series" to R.string.series_library)
        for ((kind, labelRes) in sections) {
            // Each click goes through an ActionListener built from the handler and this section's
            // kind string.
            sectionButtons[kind] = createButton(activity, labelRes,
                ActionListener(29, handler, kind)).apply {
                setTextSize(20f)
                minHeight = dpToPx(activity, 112)
                // Any kind other than live or movie gets the series icon.
                val icon = if (kind == "live") R.drawable.ic_section_tv else if (kind == "movie") R.drawable.ic_section_movies else R.drawable.ic_section_series
                tag = "list_landing_section_$kind"
                applyIcon(this, icon, wide = false)
                // The first matching state set wins, so disabled buttons tint with hintColor and
                // all others with outlineColor; the empty catch-all must stay last.
                compoundDrawableTintList = ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(hintColor, outlineColor)
                )
                compoundDrawablePadding = dpToPx(activity, 12)
                setPadding(dpToPx(activity, 16), dpToPx(activity, 16), dpToPx(activity, 16), dpToPx(activity, 16))
                sectionList.addView(this)
            }
        }
        addBottomSpaced(content, sectionList)
        addBottomSpaced(content, progressView)
        statusRow.addView(statusText)
        statusRow.addView(cancelButton)
        addBottomSpaced(content, statusRow)
        addBottomSpaced(content, countsText)
        addBottomSpaced(content, retryButton)
        for (button in arrayOf(settingsButton, changeButton, updateButton)) {
            actionRow.addView(button)
        }
        addBottomSpaced(content, actionRow)
        addView(content)
        // Reruns only when the column's width changes, but it sizes by screen height:
        // screenHeightDp 800 gives 112dp buttons, and 640 gives 56dp.
        content.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) {
                val minHeight = activity.resources.getConfiguration().screenHeightDp >= 720
                for (button in sectionButtons.values) {
                    button.minHeight = dpToPx(activity, if (minHeight) 112 else 56)
                }
            }
        }
    }
    /**
     * Returns false without moving focus while the view is off screen or its window lacks focus.
     * An unknown or disabled kind falls back to retry, then cancel, each only if visible, and
     * otherwise to settings.
     */
    fun focusSection(kind: String): Boolean {
        if (!isShown || !hasWindowFocus()) return false
        val target = sectionButtons[kind]
        if (target?.isEnabled == true) return target.requestFocus()
        if (retryButton.visibility == View.VISIBLE) return retryButton.requestFocus()
        if (cancelButton.visibility == View.VISIBLE) return cancelButton.requestFocus()
        return settingsButton.requestFocus()
    }

    fun applyState(state: CatalogUiState) {
        // A library counts as configured once a filter is set; section browsing and background
        // imports both need it.
        val configured = state.filter != null
        val operation = state.loading || state.refreshing
        // Captured before any enabled or visibility change, so the check at the end can tell
        // whether focus was left on a control that just became disabled or hidden.
        val focused = findFocus()
        // Section buttons open only when the library is initialized, updatable and configured, and
        // no removal is running.
        for (button in sectionButtons.values) button.isEnabled = state.initialized && state.canUpdate && configured && !state.removing
        changeButton.isEnabled = !state.loading && !state.removing
        updateButton.isEnabled = state.initialized && state.canUpdate && !state.loading && !state.mutationBusy
        cancelButton.visibility = if (state.loading || state.refreshing) View.VISIBLE else View.GONE
        retryButton.visibility = if (state.initializationFailed) View.VISIBLE else View.GONE

        // True when an import or refresh runs but browsing still works. For example, refreshing
        // with canUpdate, a filter set, no page failure and page.total 10 gives true. The status
        // row then lies horizontally with a compact cancel button, and the spinner and counts stay
        // hidden.
        val background = operation && state.canUpdate && configured && !state.pageFailure &&
            (state.liveAvailableDuringImport || state.page.total > 0L)
        if (horizontal != background) {
            horizontal = background
            statusRow.orientation = if (background) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            statusText.layoutParams = LinearLayout.LayoutParams(
                if (background) 0 else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                if (background) 1f else 0f
            )
            cancelButton.layoutParams = LinearLayout.LayoutParams(
                if (background) LinearLayout.LayoutParams.WRAP_CONTENT
                else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Restyles the cancel button to match the new layout.
            styleButton(cancelButton, background)
        }

        val baseStatus = context.getString(state.message)
        // Precedence: start failure, then not yet initialized, then background wording around the
        // base message, then the plain message during foreground work. When idle, the HTTP status
        // wraps the message and any repair summary follows on a new line.
        val status = when {
            state.initializationFailed -> context.getString(R.string.library_start_failed)
            !state.initialized -> context.getString(R.string.library_loading)
            background -> context.getString(R.string.import_background_status, baseStatus)
            operation -> baseStatus
            else -> {
                val httpText = state.httpStatus?.let { context.getString(R.string.import_http_detail, it, baseStatus) } ?: baseStatus
                val repairText = state.repairSummary?.let {
                    "\n${context.getString(R.string.library_repair_summary, it.transferred, it.pendingEpisodes, it.unmatched)}"
                }.orEmpty()
                httpText + repairText
            }
        }
        // Skips setText when the text is unchanged, avoiding redundant text updates.
        if (statusText.text.toString() != status) {
            statusText.text = status
        }
        // The status row is hidden only while the library is idle, configured and plainly ready.
        val statusVisible = operation || !(state.initialized && !state.initializationFailed && state.canUpdate && configured &&
            !state.pageFailure && state.message == R.string.ready && state.httpStatus == null &&
            state.repairSummary == null)
        statusRow.visibility = if (statusVisible) View.VISIBLE else View.GONE
        // The spinner shows while initialization is pending, unless it failed, and during
        // foreground operations; background imports keep it hidden.
        progressView.visibility = if (!state.initializationFailed && (!state.initialized || (operation && !background))) View.VISIBLE else View.GONE
        countsText.visibility = if (operation && !background) View.VISIBLE else View.GONE
        if (operation && !background) {
            // The browse-available note is appended only when sections are usable during the
            // import.
            val availability = if (state.canUpdate && configured) "\n${context.getString(R.string.loading_browse_available)}" else ""
            val counts = context.getString(R.string.counts, state.imported, state.invalid) + availability
            if (countsText.text.toString() != counts) {
                countsText.text = counts
            }
        }
        // Focus moves only if it sat on a control this update disabled or hid. It goes to the most
        // relevant visible control: retry on failure, cancel during work, otherwise settings.
        if (isShown && hasWindowFocus() && focused != null && (!focused.isEnabled || !focused.isShown)) {
            when {
                state.initializationFailed -> retryButton.requestFocus()
                state.loading || state.refreshing -> cancelButton.requestFocus()
                else -> settingsButton.requestFocus()
            }
        }
    }

    /**
     * Font scale is clamped to 1 to 1.4. For example, scale 1.3 gives 32 × 1.3 = 41.6, truncated
     * to 41dp, and scale 2 gives 44dp. Wide icons sit on top and others at the start. mutate keeps
     * this bounds and tint change off other users of the same drawable. If the drawable is null,
     * both slots are cleared.
     */
    fun applyIcon(button: Button, resId: Int, wide: Boolean) {
        val scale = resources.getConfiguration().fontScale.coerceIn(1f, 1.4f)
        val size = dpToPx(context, ((if (wide) 56 else 32) * scale).toInt())
        context.getDrawable(resId)?.mutate()?.also {
            it.setBounds(0, 0, size, size)
            it.setTintList(ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(hintColor, outlineColor)
            ))
        }.let {
            button.setCompoundDrawablesRelative(if (wide) null else it, if (wide) it else null, null, null)
        }
    }

    /**
     * A non-null name always wins. Otherwise a positive listNumber fills the numbered-list string,
     * and null or 0 falls back to the default landing name.
     */
    fun setTitle(listNumber: Int?, name: String?) {
        val text = name ?: listNumber?.takeIf { it > 0 }?.let {
            context.getString(R.string.home_saved_list_number, it)
        } ?: context.getString(R.string.list_landing_name)
        if (titleView.text.toString() != text) {
            titleView.text = text
        }
    }
}
