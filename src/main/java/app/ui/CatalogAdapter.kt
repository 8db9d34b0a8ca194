/*
 * Drives a channel and catalog list as a RecyclerView adapter whose rows are built in code rather
 * than inflated from layouts. submitItems swaps the list through DiffUtil, onCreateViewHolder
 * builds one of two row shapes chosen by horizontalLayout, and bindItem fills in text, progress,
 * the spoken description, listeners and artwork for a position. Programme-guide data comes in
 * through updateSchedule, is kept in a per-channel cache and is drawn by bindEpgGrid. Artwork
 * loads run as Jobs returned by artworkLoader. Bound holders are tracked so that clearEpgState and
 * setArtworkEnabled can reach them without a rebind, and onViewRecycled releases that state.
 */
package app.ui

import android.text.Layout
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.backup.ChannelRow
import com.valvitix.direct.R
import app.guide.Programme as EpgProgram
import app.ui.ListDiffCallback as ItemDiffCallback
import kotlinx.coroutines.Job

/**
 * onItemClick serves clicks and the fullscreen accessibility action. onItemLongPress serves long
 * press, the actions accessibility action and D-pad left on a selected timeline row. onItemFocused
 * fires when a row gains focus. The Job returned by artworkLoader is stored on the holder so it
 * can be cancelled.
 */
class CatalogAdapter(
    internal val onItemClick: (ChannelRow) -> Unit,
    private val artworkLoader: (ChannelRow, ImageView, TextView) -> Job?,
    private val onItemFocused: (ChannelRow) -> Unit,
    internal val onItemLongPress: (ChannelRow) -> Unit
) : RecyclerView.Adapter<EpisodeViewHolder>() {
    /**
     * Holds each holder from bindItem until onViewRecycled. clearEpgState and setArtworkEnabled
     * walk this set, so it must only contain holders that are currently bound.
     */
    private val boundHolders = mutableSetOf<EpisodeViewHolder>()
    /**
     * Replace it through submitItems so the diff is dispatched; assigning this property directly
     * sends no notification.
     */
    var items: List<ChannelRow> = emptyList()
    var showGroupName = true
    /**
     * When true, getItemViewType returns VIEW_VERTICAL for every row; when false, it returns
     * VIEW_HORIZONTAL. Existing holders keep their shape until the adapter is notified.
     */
    var horizontalLayout = false
    /**
     * If either liveActive or epgEnabled is set, bindItem applies the tighter live-list sizing: a
     * 36dp thumbnail, a 48dp minimum height and a 2dp bottom margin.
     */
    var liveActive = false
    /**
     * Turning this on also hides the subtitle, shows the timeline and narrows the info column to
     * the font-scaled width.
     */
    var epgEnabled = false
    /**
     * Start and end of the guide window last passed to updateSchedule. Null means no window yet,
     * and bindEpgGrid then clears the timeline.
     */
    var epgWindow: Pair<Long, Long>? = null
    /**
     * When set, every timeline shows the unavailable message instead of a schedule.
     */
    var epgUnavailable = false
    /**
     * Only items of kind "live" with this id count as previewing.
     */
    var previewChannelId: Long? = null
    private var artworkEnabled = false
    /**
     * Rows whose position is below this value get nextFocusUpId as their up-focus target. With the
     * default of 1 only position 0 gets it, and 0 gives it to no row.
     */
    var focusUpLimit = 1
    var nextFocusUpId = View.NO_ID
    /**
     * Guide programmes keyed by channel id, filled only for ids present in items. A missing key is
     * drawn as loading.
     */
    private val scheduleByChannel = mutableMapOf<Long, List<EpgProgram>>()
    override fun getItemCount(): Int = items.size
    init {
        // Stable ids let RecyclerView keep holders and focus across updates, which requires
        // ChannelRow ids to be unique within items.
        setHasStableIds(true)
    }
    override fun getItemId(position: Int): Long = items[position].id
    /**
     * VIEW_VERTICAL is the stacked shape with the thumbnail over the text; VIEW_HORIZONTAL is the
     * side-by-side shape that carries a timeline.
     */
    override fun getItemViewType(position: Int): Int = if (horizontalLayout) VIEW_VERTICAL else VIEW_HORIZONTAL
    /**
     * Drops the cached schedules and the window. Then, for each bound holder, it clears the
     * timeline and restores the description to currentKey, the base text without the guide summary
     * that bindEpgGrid appends.
     */
    fun clearEpgState() {
        scheduleByChannel.clear()
        epgWindow = null
        epgUnavailable = false
        boundHolders.forEach { holder ->
            holder.timelineView?.clear()
            holder.itemView.contentDescription = holder.currentKey
        }
    }
    /**
     * Returns false and changes nothing when newItems equals the current list. Otherwise it clears
     * guide state, because the cache is keyed to the old list, and returns true.
     */
    fun submitItems(newItems: ArrayList<ChannelRow>): Boolean {
        if (items == newItems) return false
        clearEpgState()
        val oldItems = items
        // The diff is computed synchronously on the calling thread.
        val diff = DiffUtil.calculateDiff(ItemDiffCallback(oldItems, newItems, 1))
        // items must hold the new list before dispatch, because the binds triggered by
        // dispatchUpdatesTo read items by position.
        items = newItems
        diff.dispatchUpdatesTo(this)
        return true
    }
    /**
     * A VIEW_HORIZONTAL row holds an info block (a 36dp thumbnail plus the text column) at
     * font-scaled width, followed by a timeline that fills the rest. Other rows place a 56dp
     * square thumbnail beside the text, or in compact mode a full-width thumbnail above full-width
     * text. Both shapes end the text column with a duration line and a progress bar.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val ctx = parent.context
        val compact = viewType == VIEW_VERTICAL
        val listPipeline = viewType == VIEW_HORIZONTAL
        val row = LinearLayout(ctx).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            isFocusable = true
            isClickable = true
            background = DialogViews.createButtonBackground(ctx)
            // Compact rows get 10dp side padding and the others 16dp; bindItem overrides these
            // values for VIEW_HORIZONTAL rows.
            setPadding(
                DialogViews.dpToPx(ctx, if (compact) 10 else 16),
                DialogViews.dpToPx(ctx, 10),
                DialogViews.dpToPx(ctx, if (compact) 10 else 16),
                DialogViews.dpToPx(ctx, 12)
            )
            layoutParams = RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = DialogViews.dpToPx(ctx, 10)
                if (compact) {
                    leftMargin = DialogViews.dpToPx(ctx, 4)
                    rightMargin = DialogViews.dpToPx(ctx, 4)
                }
            }
        }
        val titleView = DialogViews.createBodyText(ctx, "", if (compact) 16f else 17f, maxLines = 4).apply {
            if (compact) {
                typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
            } else {
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            if (compact && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                breakStrategy = Layout.BREAK_STRATEGY_BALANCED
            }
            // This limit of 2 replaces the 4 passed to createBodyText, because it is set after the
            // factory returns.
            this.maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        val subtitleView = DialogViews.createTextView(ctx, "", 12f, DialogViews.hintColor).apply {
            maxLines = if (compact) 1 else 2
            ellipsize = TextUtils.TruncateAt.END
        }
        val thumbnailView = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Placeholder letter showing the name's initial, at 30sp in compact rows and 22sp
        // otherwise.
        val dateView = DialogViews.createTextView(
            ctx,
            "",
            if (compact) 30f else 22f,
            DialogViews.outlineColor
        ).apply {
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val thumbnailHolder = WideFrameLayout(ctx, compact).apply {
            background = DialogViews.createRoundedBackground(ctx, 6)
            clipToOutline = true
            // dateView is added before thumbnailView, so a loaded image draws over the initial
            // letter.
            addView(dateView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(thumbnailView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        val previewBadge = ImageView(ctx).apply {
            tag = "channel_preview_badge"
            setImageResource(R.drawable.ic_channel_preview)
            imageTintList = android.content.res.ColorStateList.valueOf(DialogViews.outlineColor)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            visibility = View.GONE
        }
        val titleRow = LinearLayout(ctx).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            // The title takes weight 1 with zero width, so a long title ellipsizes while the 16dp
            // badge keeps its place at the end.
            addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(previewBadge, LinearLayout.LayoutParams(
                DialogViews.dpToPx(ctx, 16),
                DialogViews.dpToPx(ctx, 16)
            ).apply {
                marginStart = DialogViews.dpToPx(ctx, 8)
            })
        }
        val textColumn = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleRow)
            addView(subtitleView)
        }
        // Only VIEW_HORIZONTAL rows get a timeline. It is not focusable or clickable, so D-pad
        // focus and clicks stay on the row, and bindEpgGrid returns early when it is null.
        val actionsHolder = if (listPipeline) GuideTimelineView(ctx).apply {
            isFocusable = false
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            clipChildren = true
            tag = "live_epg_schedule"
        } else {
            null
        }
        if (listPipeline) {
            val infoRow = LinearLayout(ctx).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL
                val thumbnailSize = DialogViews.dpToPx(ctx, 36)
                addView(thumbnailHolder, LinearLayout.LayoutParams(thumbnailSize, thumbnailSize).apply {
                    marginEnd = DialogViews.dpToPx(ctx, 12)
                })
                addView(textColumn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            val infoWidth = AppHelpers.getFontScaledSize(ctx)
            // infoRow must remain child 0 of row, because bindItem reads getChildAt(0) to resize
            // it.
            row.addView(infoRow, LinearLayout.LayoutParams(infoWidth, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = DialogViews.dpToPx(ctx, 12)
            })
            // Zero width with weight 1 gives the timeline whatever width the info block leaves.
            actionsHolder?.let { grid ->
                row.addView(grid, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        } else {
            // Compact rows stretch the thumbnail across the row above the text; other rows use a
            // 56dp square with a 14dp gap to the text.
            val mediaWidth = if (compact) LinearLayout.LayoutParams.MATCH_PARENT else DialogViews.dpToPx(ctx, 56)
            val mediaHeight = if (compact) LinearLayout.LayoutParams.WRAP_CONTENT else DialogViews.dpToPx(ctx, 56)
            row.addView(thumbnailHolder, LinearLayout.LayoutParams(mediaWidth, mediaHeight).apply {
                if (compact) bottomMargin = DialogViews.dpToPx(ctx, 10) else rightMargin = DialogViews.dpToPx(ctx, 14)
            })
            row.addView(textColumn, if (compact) LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) else LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Shows the episode label and the resume or watched text joined by bindItem, and is hidden
        // when both are empty.
        val durationView = DialogViews.createTextView(ctx, "", 12f, DialogViews.outlineColor).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            if (compact) {
                this.maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
        }
        textColumn.addView(durationView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = DialogViews.dpToPx(ctx, 4)
        })
        // The 0 to 100 scale matches the percent computed in bindItem. The bar is shown only for
        // partly watched movies and series.
        val progressView = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            tag = "catalog_watch_progress"
            isIndeterminate = false
            max = 100
            progressTintList = android.content.res.ColorStateList.valueOf(DialogViews.outlineColor)
            progressBackgroundTintList = android.content.res.ColorStateList.valueOf(
                DialogViews.pickColor(0xFFA6B8CD, 0xFF354458)
            )
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            isFocusable = false
            visibility = View.GONE
        }
        textColumn.addView(progressView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DialogViews.dpToPx(ctx, 4)).apply {
            topMargin = DialogViews.dpToPx(ctx, 8)
        })
        return EpisodeViewHolder(row, titleView, subtitleView, thumbnailView, dateView, durationView, progressView, thumbnailHolder, actionsHolder, previewBadge)
    }
    /**
     * Full binds go through bindItem; the payload overload handles partial updates.
     */
    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        bindItem(holder, position)
    }
    /**
     * Cancels the pending artwork Job and clears the image tag and drawable so the reused view
     * starts blank. It also resets the timeline, descriptions and preview state, and drops the
     * holder from boundHolders.
     */
    override fun onViewRecycled(holder: EpisodeViewHolder) {
        val imageView = holder.iconView
        boundHolders.remove(holder)
        holder.item?.cancel()
        imageView.tag = null
        imageView.setImageDrawable(null)
        holder.dateView.visibility = View.VISIBLE
        holder.timelineView?.clear()
        holder.currentKey = ""
        holder.itemView.contentDescription = null
        org.catalogservice.ui.AccessibilityUtil.setSupplementalDescription(holder.itemView, null)
        holder.thumbnailView.visibility = View.GONE
    }
    fun bindItem(holder: EpisodeViewHolder, position: Int) {
        // Only VIEW_HORIZONTAL rows enter the sizing block below; VIEW_VERTICAL rows keep the
        // sizes set in onCreateViewHolder.
        val liveCompact = holder.itemViewType == 0 || holder.itemViewType == VIEW_HORIZONTAL
        val progressView = holder.progressBar
        val thumbnailHolder = holder.menuHolder
        val imageView = holder.iconView
        val dateView = holder.dateView
        val durationView = holder.durationView
        val titleView = holder.titleView
        val subtitleView = holder.subtitleView
        val item = items[position]
        if (liveCompact) {
            val ctx = holder.itemView.context
            val liveList = liveActive || epgEnabled
            if (holder.itemViewType == VIEW_HORIZONTAL) {
                val infoColumn = (holder.itemView as ViewGroup).getChildAt(0)
                val infoParams = infoColumn.layoutParams as LinearLayout.LayoutParams
                // With the guide on, the info column keeps the font-scaled width and a 12dp gap
                // before the timeline; with it off, the column takes the full row.
                val targetWidth = if (epgEnabled) AppHelpers.getFontScaledSize(ctx) else LinearLayout.LayoutParams.MATCH_PARENT
                infoParams.width = targetWidth
                val targetEnd = if (epgEnabled) DialogViews.dpToPx(ctx, 12) else 0
                infoParams.marginEnd = targetEnd
                infoColumn.layoutParams = infoParams
            }
            val cardSize = DialogViews.dpToPx(ctx, if (liveList) 36 else 56)
            val mediaParams = thumbnailHolder.layoutParams as LinearLayout.LayoutParams
            val mediaEnd = DialogViews.dpToPx(ctx, if (liveList) 12 else 14)
            // The params are reassigned only when a value differs, which avoids a layout request
            // on every bind.
            if (
                mediaParams.width != cardSize ||
                mediaParams.height != cardSize ||
                mediaParams.marginEnd != mediaEnd
            ) {
                mediaParams.width = cardSize
                mediaParams.height = cardSize
                // Both rightMargin and marginEnd are set, so the gap is the same whichever margin
                // the layout resolves.
                mediaParams.rightMargin = mediaEnd
                mediaParams.marginEnd = mediaEnd
                thumbnailHolder.layoutParams = mediaParams
            }
            // For example, epgEnabled gives 2dp top and bottom padding, liveActive alone gives
            // 4dp, and neither gives 10dp top and 12dp bottom.
            val paddingTop = if (epgEnabled) 2 else if (liveList) 4 else 10
            holder.itemView.setPadding(
                DialogViews.dpToPx(ctx, if (liveList) 12 else 16),
                DialogViews.dpToPx(ctx, paddingTop),
                DialogViews.dpToPx(ctx, if (liveList) 12 else 16),
                DialogViews.dpToPx(ctx, if (epgEnabled) 2 else if (liveList) 4 else 12)
            )
            holder.itemView.minimumHeight = if (liveList) DialogViews.dpToPx(ctx, 48) else 0
            (holder.itemView as LinearLayout).gravity = if (liveList) {
                android.view.Gravity.CENTER_VERTICAL
            } else {
                android.view.Gravity.TOP
            }
            titleView.textSize = if (liveList) 16f else 17f
            val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
            val bottomMargin = DialogViews.dpToPx(ctx, if (liveList) 2 else 10)
            // Same changed-only check as for the thumbnail params.
            if (layoutParams.bottomMargin != bottomMargin) {
                layoutParams.bottomMargin = bottomMargin
                holder.itemView.layoutParams = layoutParams
            }
            subtitleView.maxLines = if (liveList) 1 else 2
        }
        // Set on every bind because holders move between positions. With focusUpLimit 1, position
        // 0 gets nextFocusUpId and position 3 gets NO_ID.
        holder.itemView.nextFocusUpId = if (position < focusUpLimit) nextFocusUpId else View.NO_ID
        val favorite = item.favorite
        val playedPrev = item.watched
        val episode = item.episodeName
        val group = item.group
        val resume = item.resumePosition
        val item2 = item.name
        // Favourites get a leading star in the title text. The spoken description uses the bare
        // name plus a separate favourite label.
        val namePrefix = if (favorite) "\u2605 " else ""
        titleView.text = namePrefix + item2
        val subtitle = if (group.isBlank()) holder.itemView.context.getString(R.string.unnamed_group) else group
        subtitleView.text = subtitle
        // Hidden whenever the guide is on. Otherwise VIEW_HORIZONTAL rows always show it, while
        // VIEW_VERTICAL rows show it only when showGroupName is set and the group is not blank, so
        // the unnamed fallback never appears there.
        subtitleView.visibility = if (!epgEnabled && (holder.itemViewType != VIEW_VERTICAL || (showGroupName && !group.isBlank()))) View.VISIBLE else View.GONE
        val durationText = if (episode.isEmpty()) {
            ""
        } else {
            AppHelpers.formatEpisodeLabel(holder.itemView.context, item.season, item.episode, episode)
        }
        // Watched takes priority over a resume position; a zero or negative resume gives no label.
        val resumeLabel = if (playedPrev) {
            holder.itemView.context.getString(R.string.watched)
        } else if (resume > 0L) {
            DialogViews.formatResumeTime(holder.itemView.context, resume)
        } else {
            ""
        }
        // Empty parts are dropped, so the separator appears only when both parts exist, for
        // example "label · time".
        durationView.text = listOf(durationText, resumeLabel).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
        durationView.visibility = if (durationView.text.isEmpty()) View.GONE else View.VISIBLE
        // Only movie or series items that are not watched and have a positive resume and duration
        // get a percent. For example, a resume of 30000 against a duration of 120000 gives 25, and
        // a resume past the duration is clamped to 100.
        val watchPercent = if (item.kind in arrayOf("movie", "series") && !playedPrev && resume > 0L && item.resumeDuration > 0L) {
            (resume.toDouble() / item.resumeDuration * 100).toInt().coerceIn(0, 100)
        } else {
            null
        }
        progressView.visibility = if (watchPercent == null) View.GONE else View.VISIBLE
        progressView.progress = watchPercent ?: 0
        // First character of the trimmed name, uppercased; a blank name shows "G".
        val initial = item2.trim().take(1).uppercase()
        dateView.text = if (initial.isBlank()) "G" else initial
        dateView.visibility = View.VISIBLE
        // The subtitle contributes only when it is visible, and blank parts are dropped before the
        // parts are joined with ", ".
        holder.itemView.contentDescription = listOf(
            item2,
            if (subtitleView.visibility == View.VISIBLE) subtitleView.text.toString() else "",
            durationView.text.toString(),
            if (item.favorite) holder.itemView.context.getString(R.string.favorite_item) else "",
            watchPercent?.let { holder.itemView.context.getString(R.string.watch_progress_percent, it) }.orEmpty()
        ).filter { !it.isBlank() }.joinToString(", ")
        // currentKey keeps this base description so bindEpgGrid can append the guide summary and
        // clearEpgState can restore it. It must be set before bindEpgGrid runs.
        holder.currentKey = holder.itemView.contentDescription.toString()
        bindEpgGrid(holder, item)
        bindPreviewState(holder, item)
        // Title and subtitle are hidden from accessibility because the row's description already
        // includes their text.
        titleView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        subtitleView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        holder.itemView.setOnClickListener { onItemClick(item) }
        holder.itemView.setOnLongClickListener {
            onItemLongPress(item)
            true
        }
        // Gives assistive services the same action list that long press opens.
        org.catalogservice.ui.AccessibilityUtil.addAccessibilityAction(holder.itemView, org.catalogservice.accessibility.AccessibilityActions.ACTIONS, holder.itemView.context.getString(R.string.catalog_item_actions)) { onItemLongPress(item) }
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onItemFocused(item) }
        // A rebound view that already holds focus receives no focus-change event, so the callback
        // is called directly.
        if (holder.itemView.hasFocus()) {
            onItemFocused(item)
        }
        // On a selected VIEW_HORIZONTAL row, D-pad left key-down runs the long-press action and
        // consumes the event. Every other key falls through to default handling.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (holder.itemViewType == VIEW_HORIZONTAL && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN && holder.itemView.isSelected) {
                onItemLongPress(item)
                return@setOnKeyListener true
            }
            false
        }
        // Cancels any load still running for the previous item before the new one starts.
        holder.item?.cancel()
        imageView.setImageDrawable(null)
        boundHolders += holder
        // The tag records which item this image view is bound to. It is cleared on recycle and
        // when artwork is disabled.
        imageView.tag = item
        // With artwork disabled no Job is stored, so the initial letter stays visible.
        holder.item = if (!artworkEnabled) {
            null
        } else {
            artworkLoader(item, imageView, dateView)
        }
    }
    /**
     * Enabling posts PAYLOAD_ARTWORK to every row. That payload is outside the partial set, so
     * each row gets a full bindItem, which starts its load. Disabling cancels the Jobs of bound
     * holders and clears their tags, but leaves images already drawn in place.
     */
    fun setArtworkEnabled(enabled: Boolean) {
        if (artworkEnabled == enabled) return
        artworkEnabled = enabled
        if (enabled) {
            if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, PAYLOAD_ARTWORK)
        } else {
            boundHolders.forEach { holder ->
                holder.item?.cancel()
                holder.item = null
                holder.iconView.tag = null
            }
        }
    }
    /**
     * Returns -1 when no item matches, including when channelId is null.
     */
    fun indexOfChannel(channelId: Long?): Int {
        return items.indexOfFirst { it.id == channelId }
    }
    fun updateSchedule(start: Long, end: Long, schedule: Map<Long, List<EpgProgram>>, unavailable: Boolean) {
        // The cache is cleared when the window differs from the last one or the guide is
        // unavailable; otherwise new entries are merged in. Two calls with the same start and end
        // keep the earlier channels and add the new ones, while a call with a new end drops them
        // first.
        val changed = epgWindow != start to end
        if (changed) scheduleByChannel.clear()
        if (unavailable) scheduleByChannel.clear()
        epgUnavailable = unavailable
        epgWindow = start to end
        // Entries for channels that are not in items are discarded.
        val visibleIds = items.map { it.id }.toSet()
        scheduleByChannel.putAll(schedule.filterKeys { it in visibleIds })
        // PAYLOAD_EPG refreshes only focus wiring and timelines, not the rest of the row.
        if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, PAYLOAD_EPG)
    }
    private fun bindPreviewState(holder: EpisodeViewHolder, item: ChannelRow) {
        // For non-previewing items, both the supplemental description and the fullscreen action
        // label are passed as null.
        val isPreviewing = previewChannelId == item.id && item.kind == "live"
        holder.thumbnailView.visibility = if (isPreviewing) View.VISIBLE else View.GONE
        org.catalogservice.ui.AccessibilityUtil.setSupplementalDescription(holder.itemView, if (isPreviewing) holder.itemView.context.getString(R.string.channel_in_preview) else null)
        org.catalogservice.ui.AccessibilityUtil.addAccessibilityAction(holder.itemView, org.catalogservice.accessibility.AccessibilityActions.FULLSCREEN, if (isPreviewing) holder.itemView.context.getString(R.string.player_fullscreen) else null) { onItemClick(item) }
    }
    /**
     * Clears the timeline and reverts the description to currentKey when the guide is off or no
     * window exists. Otherwise "unavailable" takes priority over "loading", which covers channels
     * with no cached entry, and a cached list is drawn across the window.
     */
    private fun bindEpgGrid(holder: EpisodeViewHolder, item: ChannelRow) {
        val grid = holder.timelineView ?: return
        grid.visibility = if (epgEnabled) View.VISIBLE else View.GONE
        if (!epgEnabled) {
            grid.clear()
            holder.itemView.contentDescription = holder.currentKey
            return
        }
        val window = epgWindow
        if (window == null) {
            grid.clear()
            holder.itemView.contentDescription = holder.currentKey
            return
        }
        val (start, end) = window
        val summary = scheduleByChannel[item.id]
        if (epgUnavailable) {
            grid.showMessage(R.string.epg_grid_unavailable, start, end)
        } else if (summary == null) {
            grid.showMessage(R.string.epg_grid_loading, start, end)
        } else {
            grid.setWindow(start, end, summary)
        }
        // The guide summary is appended to the base currentKey rather than to the current
        // description, so repeated binds never stack summaries.
        holder.itemView.contentDescription = listOf(holder.currentKey, grid.spokenSummary)
            .filter { !it.isBlank() }
            .joinToString(", ")
    }
    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int, payloads: MutableList<Any>) {
        // No payload, or any payload outside PAYLOAD_FOCUS, PAYLOAD_EPG and PAYLOAD_PREVIEW such
        // as PAYLOAD_ARTWORK, leads to a full bindItem.
        if (payloads.isNotEmpty()) {
            // Partial payloads only refresh focus wiring, the EPG grid and the preview badge
            if (payloads.all { it == PAYLOAD_FOCUS || it == PAYLOAD_EPG || it == PAYLOAD_PREVIEW }) {
                // Focus wiring is refreshed for every partial payload, since a holder's position
                // may have changed.
                holder.itemView.nextFocusUpId = if (position < focusUpLimit) nextFocusUpId else View.NO_ID
                if (payloads.contains(PAYLOAD_EPG)) bindEpgGrid(holder, items[position])
                if (payloads.contains(PAYLOAD_PREVIEW)) bindPreviewState(holder, items[position])
            } else {
                bindItem(holder, position)
            }
        } else {
            bindItem(holder, position)
        }
    }
    private companion object {
        const val VIEW_VERTICAL = 1
        const val VIEW_HORIZONTAL = 2
        /**
         * Payload strings are matched by equality in onBindViewHolder.
         */
        const val PAYLOAD_PREVIEW = "preview_state"
        const val PAYLOAD_FOCUS = "focus_navigation"
        const val PAYLOAD_ARTWORK = "artwork"
        const val PAYLOAD_EPG = "schedule_window"
    }
}
