/*
 * Builds a live channel preview panel that shows either a compact header (channel name and guide
 * line) or, while playback is active, a scrolling block with the programme title, a video frame,
 * the guide time and stop and fullscreen buttons. Outside code sets playbackState, previewVisible
 * and availableHeight directly, then calls refreshContent or refreshActions to apply them.
 * selectRow and updateGuide fill titleText and descriptionText, which updateSubtitle turns into
 * the subtitle text and its spoken description. updateVisibility swaps header and content and
 * hands sizing to updatePreviewSize, which onMeasure and onSizeChanged also call so the frame
 * keeps its shape through layout passes.
 */
package app.ui

import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.text.HtmlCompat
import androidx.media3.ui.PlayerView
import app.backup.ChannelRow
import app.guide.Programme
import app.util.CommonUtils
import app.ui.ActionClickListener as ActionClickListenerPlaceholder
import app.ui.LoadingSpinnerView as EmptyStateView
import app.ui.PlaybackState as LivePreviewState
import com.valvitix.direct.R
import dev.valvitix.prototype.MainActivity
import java.util.Date

class LivePreviewView(
    activity: MainActivity,
    stopAction: MainActivityAction2,
    private val primaryState: RowActionHandler,
    private val secondaryState: RowActionHandler,
) : LinearLayout(activity) {
    /**
     * True in every playback state except STOPPED, so an ended preview still counts as an attempt.
     */
    val hasPreviewAttempt: Boolean get() = playbackState != LivePreviewState.STOPPED
    /**
     * No-op by default; other code reads it through onFocusTargetChanged.
     */
    var modeChanged: () -> Unit = {}
    private val title = DialogViews.createBodyText(activity, "", 18f, 4).apply {
        DialogViews.makeHeading(this)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val subtitle = DialogViews.createTextView(activity, "", 14f, DialogViews.hintColor).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Shown above the video while the scrolling content is up; selectRow copies the channel name
     * into it.
     */
    private val programmeTitle = DialogViews.createBodyText(activity, "", 16f, 4).apply {
        DialogViews.makeHeading(this)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Starts empty; other code reaches it as statusText.
     */
    private val guideTime = DialogViews.createTextView(activity, "", 12f, DialogViews.hintColor)
    private val failureHelp = DialogViews.createTextView(
        context = activity,
        text = activity.getString(R.string.live_preview_failure_help),
        size = 14f,
        color = DialogViews.hintColor,
    ).apply { gravity = Gravity.CENTER }
    /**
     * Hidden until other code shows it through failureView; the polite live region lets
     * accessibility services announce the failure message when it appears without cutting off
     * current speech.
     */
    private val failureBox = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        setPadding(
            DialogViews.dpToPx(context, 12),
            DialogViews.dpToPx(context, 10),
            DialogViews.dpToPx(context, 12),
            DialogViews.dpToPx(context, 10),
        )
        addView(DialogViews.createBodyText(activity, activity.getString(R.string.live_preview_failed), 19f, 4).apply {
            DialogViews.makeHeading(this)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(failureHelp, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = DialogViews.dpToPx(context, 4)
        })
    }
    /**
     * Centred over the video and hidden at first; other code reaches it as progressView.
     */
    private val loadingIndicator = EmptyStateView(activity, 56, false).apply {
        visibility = View.GONE
    }
    /**
     * Inflated without attaching to this layout because previewFrame adds it;
     * setKeepContentOnPlayerReset(false) drops the last shown frame when the player is reset, so a
     * stale picture does not linger.
     */
    val video: PlayerView = (LayoutInflater.from(activity).inflate(R.layout.view_live_preview, this, false) as PlayerView).apply {
        setKeepContentOnPlayerReset(false)
    }
    /**
     * Only selectRow changes it, so the guide text and the row comparison always match the row on
     * screen.
     */
    var selectedRow: ChannelRow? = null
        private set
    var previewVisible = false
    var availableHeight = 0
    /**
     * Read by isPlaybackActive, updateSubtitle and updatePreviewSize; assigning it changes nothing
     * on screen until refreshContent or refreshActions runs.
     */
    var playbackState = LivePreviewState.STOPPED
    private var titleText = ""
    private var descriptionText = ""
    internal val stopButton = createButton(R.drawable.ic_preview_stop, R.string.live_preview_stop) { stopAction() }
    /**
     * Fullscreen asks the hosting MainActivity and does nothing when the context is of another
     * type.
     */
    internal val fullscreenButton = createButton(R.drawable.ic_preview_fullscreen, R.string.player_fullscreen) { (context as? MainActivity)?.openActivePreviewFullscreen() }
    /**
     * The rounded background plus clipToOutline trims the video and overlays to rounded corners;
     * the spinner and failure box stack above the video in child order.
     */
    private val previewFrame = FrameLayout(activity).apply {
        tag = "live_preview_frame"
        background = DialogViews.createRoundedBackground(context, 6)
        clipToOutline = true
        addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(loadingIndicator, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(failureBox, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    private val scrollContent = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(programmeTitle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = DialogViews.dpToPx(activity, 8)
        })
        // Starts at 160 dp tall; updatePreviewSize replaces both width and height once playback is
        // active and a width is known.
        addView(previewFrame, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DialogViews.dpToPx(activity, 160),
        ))
        // The guide time takes the leftover width through its weight, keeping the two 48 dp
        // buttons at the end.
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(guideTime, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(LinearLayout(activity).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                addView(stopButton, LinearLayout.LayoutParams(DialogViews.dpToPx(activity, 48), DialogViews.dpToPx(activity, 48)))
                addView(fullscreenButton, LinearLayout.LayoutParams(DialogViews.dpToPx(activity, 48), DialogViews.dpToPx(activity, 48)).apply {
                    marginStart = DialogViews.dpToPx(context, 8)
                })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = DialogViews.dpToPx(context, 8)
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = DialogViews.dpToPx(context, 8)
        })
    }
    /**
     * Not focusable itself, so key focus lands on the buttons inside rather than on the scroll
     * container.
     */
    private val content = ViewportScrollView(activity).apply {
        isFocusable = false
        addView(scrollContent)
    }
    private val header = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(subtitle)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    init {
        tag = "live_selection_header"
        orientation = VERTICAL
        setPadding(0, DialogViews.dpToPx(context, 4), 0, DialogViews.dpToPx(context, 8))
        addView(header)
        addView(content)
        listOf(stopButton, fullscreenButton).forEach {
            it.setOnKeyListener(KeyNavigationListener(1, this))
        }
        // Starts with no row: the title shows the select prompt, the guide is reset, and because
        // previewVisible is false the whole view is gone.
        selectRow(null)
        updateVisibility()
    }

    // The names the state renderer (RowActionHandler 2), the key listener and the row play action
    // read: the parts above, and the callbacks handed in.
    internal val failureHelpText get() = failureHelp
    internal val progressView get() = loadingIndicator
    internal val failureView get() = failureBox
    internal val statusText get() = guideTime
    internal val actionButton get() = stopButton
    internal val previewTarget get() = selectedRow
    internal val onFocusTargetChanged get() = modeChanged
    internal val failureLayout get() = primaryState
    internal val onRowSelected get() = secondaryState

    /** The header offers a control to focus while it is shown with the preview frame. */
    fun hasFocusTarget(): Boolean = previewVisible && isPlaybackActive()

    /** Applies the playback state to the guide line and to which part of the header shows. */
    fun refreshContent() {
        updateSubtitle()
        updateVisibility()
    }

    /** The stop and fullscreen buttons act only while the preview frame is up. */
    fun refreshActions() {
        stopButton.isEnabled = isPlaybackActive()
        fullscreenButton.isEnabled = isPlaybackActive()
    }

    fun selectRow(row: ChannelRow?) {
        // itemChanged is false only when both rows are non-null and match on id, name, group and
        // adult; null always counts as a change. Reselecting the same channel keeps the guide and
        // scroll position, while switching channels resets the guide to its loading line and
        // scrolls back to the top.
        val itemChanged = selectedRow.let { current ->
            current != null && row != null && current.id == row.id && current.name == row.name &&
                current.group == row.group && current.adult == row.adult
        } != true || row == null
        // Assigned before updateGuide runs, so titleText and descriptionText are built for the new
        // row, or emptied when it is null.
        selectedRow = row
        title.text = row?.name ?: context.getString(R.string.live_preview_select)
        programmeTitle.text = title.text
        if (itemChanged) {
            updateGuide(null)
            content.scrollTo(0, 0)
        }
    }

    /**
     * Builds a focusable button with 12 dp padding whose label doubles as its tooltip on API 26
     * and up; clicks go through ActionClickListenerPlaceholder with the given block.
     */
    fun createButton(
        icon: Int,
        label: Int,
        block: () -> Unit,
    ) = ImageButton(context).apply {
        setImageResource(icon)
        contentDescription = context.getString(label)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tooltipText = contentDescription
        }
        background = DialogViews.createButtonBackground(context)
        setPadding(
            DialogViews.dpToPx(context, 12),
            DialogViews.dpToPx(context, 12),
            DialogViews.dpToPx(context, 12),
            DialogViews.dpToPx(context, 12),
        )
        isFocusable = true
        setOnClickListener(ActionClickListenerPlaceholder(0, block))
    }

    // The three states that keep the preview frame on screen instead of the header.
    fun isPlaybackActive(): Boolean {
        // Relies on the enum's declaration order, so reordering LivePreviewState values changes
        // which states show the frame.
        val ordinal = playbackState.ordinal
        return ordinal == 1 || ordinal == 2 || ordinal == 3
    }

    fun updateGuide(programmes: List<Programme>?) {
        val now = System.currentTimeMillis()
        // current comes from findMaxBy and next from findMinBy over start and end at the present
        // time; a null list yields neither.
        val current = programmes?.let {
            CommonUtils.findMaxBy(it, now, { programme -> programme.start }, { programme -> programme.end })
        }
        val next = programmes?.let {
            CommonUtils.findMinBy(it, now, { programme -> programme.start }, { programme -> programme.end })
        }
        // Falls back in order: current's title, then next's title wrapped in the next-programme
        // text, then a loading text when no list was given or an empty-guide text when the list
        // gave no match; blank titles become the untitled text.
        val guideLine = current?.title?.let { if (it.isBlank()) context.getString(R.string.epg_grid_untitled) else it }
            ?: next?.let {
                val nextTitle = if (it.title.isBlank()) context.getString(R.string.epg_grid_untitled) else it.title
                context.getString(R.string.programme_next, nextTitle)
            }
            ?: context.getString(if (programmes == null) R.string.epg_grid_loading else R.string.live_cached_guide_empty)
        titleText = if (selectedRow == null) "" else guideLine
        // The time range and description come from the current programme, else the next one; with
        // neither, both stay empty.
        val programme = current ?: next
        val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
        val timeRange = programme?.let {
            context.getString(
                R.string.live_preview_time_range,
                timeFormat.format(Date(it.start)),
                timeFormat.format(Date(it.end)),
            )
        } ?: ""
        var description = programme?.description ?: ""
        // Only text containing '<' is parsed as HTML, so plain descriptions skip the parse; parsed
        // text is trimmed.
        if (description.contains('<')) {
            description = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        }
        // Joins the non-blank parts with newlines: title, time range and description give three
        // lines, and a programme without a description gives two.
        descriptionText = if (selectedRow != null) {
            listOf(titleText, timeRange, description).filterNot { it.isBlank() }.joinToString("\n")
        } else {
            ""
        }
        updateSubtitle()
    }

    fun updateSubtitle() {
        // ENDED overrides the guide line both on screen and in the spoken description; every other
        // state shows the guide line while screen readers get the fuller descriptionText.
        val text = when (playbackState) {
            LivePreviewState.ENDED -> context.getString(R.string.live_preview_ended)
            else -> titleText
        }
        subtitle.text = text
        subtitle.contentDescription = if (playbackState == LivePreviewState.ENDED) subtitle.text else descriptionText
    }

    fun updateVisibility() {
        // Header and content are never visible together; previewVisible hides or shows the whole
        // view whatever the state.
        content.visibility = if (isPlaybackActive()) View.VISIBLE else View.GONE
        header.visibility = if (isPlaybackActive()) View.GONE else View.VISIBLE
        visibility = if (previewVisible) View.VISIBLE else View.GONE
        // Before the first layout the width is 0, so this makes no change until onMeasure or
        // onSizeChanged supplies a width.
        updatePreviewSize(width)
    }

    // Fits the preview frame to 16:9 within the width and the available height; a failed preview wraps its message.
    fun updatePreviewSize(width: Int) {
        // Negative when padding exceeds the width; clamped to 0, which skips resizing.
        var frameWidth = width - paddingLeft - paddingRight
        if (frameWidth < 0) {
            frameWidth = 0
        }
        if (isPlaybackActive() && frameWidth != 0) {
            // Space left after reserving 108 dp, never below 54 dp. With frameWidth 640 and 270
            // pixels left above that floor, the height is min(360, 270) = 270 and the width
            // shrinks to 270 * 16 / 9 = 480, centred.
            val heightLeft = availableHeight - DialogViews.dpToPx(context, 108)
            val minHeight = DialogViews.dpToPx(context, 54)
            var frameHeight = minOf(frameWidth * 9 / 16, if (heightLeft < minHeight) minHeight else heightLeft)
            // A failed preview keeps the full width and wraps its height around the failure
            // message instead of holding 16:9.
            val failed = playbackState == LivePreviewState.FAILED
            if (!failed) {
                frameWidth = minOf(frameWidth, frameHeight * 16 / 9)
            }
            if (failed) {
                frameHeight = LinearLayout.LayoutParams.WRAP_CONTENT
            }
            // Params are reassigned only on a real change, since setting layoutParams requests a
            // new layout and this also runs from onMeasure.
            if (previewFrame.layoutParams.height != frameHeight || previewFrame.layoutParams.width != frameWidth) {
                val params = previewFrame.layoutParams as LinearLayout.LayoutParams
                params.height = frameHeight
                params.width = frameWidth
                params.gravity = Gravity.CENTER_HORIZONTAL
                previewFrame.layoutParams = params
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Resizing before super.onMeasure lets this same pass measure the frame with its new
        // params.
        updatePreviewSize(View.MeasureSpec.getSize(widthMeasureSpec))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == oldw && h == oldh) {
            return
        }
        // width already holds the new w here.
        updatePreviewSize(width)
    }
}
