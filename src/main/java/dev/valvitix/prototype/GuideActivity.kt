/*
 * Shows the programme guide for one channel. onCreate builds a title and status header, a
 * scrolling list of rows and a bottom bar of buttons, then starts a TaskRunner coroutine. Loading
 * runs `GuideLoader(...).load()` in `loadJob`, and re-filtering runs a `GuideRefreshTask` in
 * `refreshJob`. Both are launched in `lifecycleScope` and receive this activity, so they work on
 * its public fields. Each entry point (`loadGuide`, `refreshGuide`, `handleLoadError`, `onStart`)
 * first calls `checkSelectionState`, which cancels both jobs and clears the screen once the
 * channel stops being the active selection or the parental lock forbids it. `upcomingOnly` and
 * `guideOffset` survive recreation through the saved instance state.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat as AccessibilityUtil
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.background.ParentalLock
import app.guide.ArchiveUrl
import app.guide.EmptyGuideException
import app.guide.HttpStatusException
import app.guide.Programme
import app.home.SourceChannel
import app.home.SourceConfig
import app.importstate.SourceHelper
import app.iptv.AppUtils
import app.listeners.ClickHandler
import app.listeners.IntegerAction
import app.flow2.TaskRunner
import app.ui.GuideLoader
import app.guide.GuideRefreshTask
import app.ui.GuideUpdateAction
import app.ui.LoadingSpinnerView
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.ui.ViewportLayoutListener
import app.ui.ViewportScrollView
import app.ui.VpnManager
import app.ui.DialogViews.addBottomSpaced
import app.ui.DialogViews.addWeighted
import app.ui.DialogViews.createBodyText
import app.ui.DialogViews.createButton
import app.ui.DialogViews.createTextView
import app.ui.DialogViews.dpToPx
import app.ui.DialogViews.hintColor
import app.ui.DialogViews.isTelevision
import app.ui.DialogViews.makeHeading
import com.valvitix.direct.R
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParserException

class GuideActivity : ThemedBaseActivity() {
    /**
     * These views are assigned only in onCreate, so any method reaching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channelTitle: TextView
    lateinit var status: TextView
    lateinit var rows: LinearLayout
    lateinit var previous: Button
    lateinit var next: Button
    lateinit var back: Button
    /**
     * Channel whose guide is shown. When it is null, loadGuide, refreshGuide and handleLoadError
     * return early. It is cleared when the source changes or the lock applies in onStart.
     */
    var selectedRequest: SourceChannel? = null
    var playlistSource: SourceConfig? = null
    /**
     * Page offset kept across recreation. showError enables previous only when this is above 0.
     */
    var guideOffset: Long = 0
    /**
     * Chooses how loading and error text appear. When true, only the status line changes and the
     * rows stay; when false, showError replaces the rows. showError and showLockedState reset it
     * to false.
     */
    var contentShown = false

    /**
     * Defaults to true. It is passed to the refresh task as hideEnded and decides the history
     * button's label.
     */
    var upcomingOnly = true
    var programmes: List<Programme>? = null
    /**
     * checkSelectionState compares the whole pair with the repository's lookup of the intent's
     * channel, compares first with the current channel, and lock-checks second.
     */
    var pendingSelection: Pair<Any?, SourceChannel>? = null
    /**
     * Once true, checkSelectionState returns false on every later call; nothing in this class sets
     * it back.
     */
    var cancelled = false
    var refreshing = false
    var progressDialog: AlertDialog? = null
    var errorDialog: AlertDialog? = null
    /**
     * While false, checkSelectionState fails and onStart never refreshes.
     */
    var resumed = false
    var loadJob: Job? = null
    var refreshJob: Job? = null
    /**
     * Filled in onCreate with every bottom-bar button except back.
     */
    val focusableButtons = ArrayList<Button>()

    /**
     * A new ParentalLock is built on each call and asked about the channel's group and adult flag.
     */
    fun isChannelAvailable(request: SourceChannel): Boolean =
        ParentalLock(this).isAllowed(request.group, request.adult)

    /**
     * Replaces the guide with the locked message, drops both dialogs and the programme list, and
     * disables paging. It does not cancel jobs itself; checkSelectionState and onStart cancel them
     * before calling it.
     */
    fun showLockedState() {
        val hadFocus = rows.hasFocus()
        progressDialog?.dismiss()
        progressDialog = null
        errorDialog?.dismiss()
        errorDialog = null
        channelTitle.text = getString(R.string.epg)
        contentShown = false
        programmes = null
        rows.removeAllViews()
        status.setText(R.string.parental_locked)
        status.visibility = View.VISIBLE
        previous.isEnabled = false
        next.isEnabled = false
        // Focus moves to back only if the rows held it, so focus elsewhere on screen is left
        // alone.
        if (hadFocus && rows.hasWindowFocus()) {
            back.requestFocus()
        }
    }

    // Returns true only while the guide's channel is still the active playback selection.
    fun checkSelectionState(): Boolean {
        // Until resumed, or after a permanent cancel, nothing counts as selected.
        if (!resumed || cancelled) {
            return false
        }
        // With no pending selection there is nothing to match, so the answer is false.
        val selection = pendingSelection ?: return false
        val selectedChannel = selection.second
        // The lock is checked before the repository comparison, so a locked channel shows the
        // locked message. `cancelled` stays false here, so a later call can succeed once the lock
        // allows the channel.
        if (!isChannelAvailable(selectedChannel)) {
            refreshing = false
            loadJob?.cancel(null)
            refreshJob?.cancel(null)
            showLockedState()
            return false
        }
        // All four must hold: the lookup of the intent's channel_id (default -1) equals the whole
        // pair, the current channel equals first, the active playlist equals playlistSource, and
        // the sha256Of digest of playlistSource equals the channel's scope. Any exception yields
        // false.
        val stillSelected = runCatching {
            val repo = getGrnApplication().repository
            repo.loadPair(intent.getLongExtra("channel_id", -1L)) == selection &&
                repo.currentGeneration() == selection.first &&
                repo.activeSource(false) == playlistSource &&
                playlistSource?.let { AppUtils.sourceFingerprint(it) } == selectedChannel.scope
        }.getOrDefault(false)
        if (stillSelected) {
            return true
        }
        // From here the guide is detached for good. Later checks fail through `cancelled`, both
        // jobs stop, state is cleared, and every button except back is disabled, so leaving is the
        // only action left.
        cancelled = true
        refreshing = false
        loadJob?.cancel(null)
        refreshJob?.cancel(null)
        progressDialog?.dismiss()
        progressDialog = null
        errorDialog?.dismiss()
        errorDialog = null
        programmes = null
        selectedRequest = null
        contentShown = false
        rows.removeAllViews()
        channelTitle.setText(R.string.epg)
        status.setText(R.string.playback_source_changed)
        status.visibility = View.VISIBLE
        for (button in focusableButtons) {
            button.isEnabled = false
        }
        if (rows.hasWindowFocus()) {
            back.requestFocus()
        }
        return false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first launch the bundle is null, giving true and 0; otherwise the values written in
        // onSaveInstanceState come back.
        upcomingOnly = savedInstanceState?.getBoolean("upcoming_only") ?: true
        guideOffset = savedInstanceState?.getLong("guide_offset") ?: 0L
        // Padding is 32dp on a television and 16dp otherwise.
        val padding = dpToPx(this, if (isTelevision(this)) 32 else 16)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.background = StyleBackgroundDrawable(this, NavTarget.CATALOG)
        root.setPadding(padding, padding, padding, padding)
        AccessibilityUtil.setOnApplyWindowInsetsListener(root) { view, insets ->
            // The system bars are added to the base padding each time, as in
            // DialogViews.createRootLayout, so repeated inset passes don't add up.
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(padding + bars.left, padding + bars.top, padding + bars.right, padding + bars.bottom)
            insets
        }
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        val scrollView = ViewportScrollView(this)
        scrollView.addView(content)
        root.addView(scrollView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        root.addOnLayoutChangeListener(ViewportLayoutListener(scrollView, root, 0))
        channelTitle = createBodyText(this, getString(R.string.epg), 18.0f, 4)
        makeHeading(channelTitle)
        val vpnStatusView = VpnManager.createStatusView(this)
        val titleRow = LinearLayout(this)
        titleRow.gravity = Gravity.CENTER_VERTICAL
        // Width 0 with weight 1 gives the title all remaining width, while the VPN status view
        // keeps its natural size.
        titleRow.addView(channelTitle, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        titleRow.addView(vpnStatusView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        addBottomSpaced(content, titleRow)
        status = createTextView(this, getString(R.string.loading_guide), 14.0f, hintColor)
        // A polite live region lets screen readers announce status changes without interrupting.
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addBottomSpaced(content, status)
        rows = LinearLayout(this)
        rows.orientation = LinearLayout.VERTICAL
        // The rows start with a spinner until the first content or error replaces them.
        addBottomSpaced(rows, LoadingSpinnerView(this, 56, false))
        val rowScroll = ScrollView(this)
        // The scroll container itself takes no focus.
        rowScroll.isFocusable = false
        rowScroll.addView(rows)
        // Height 0 with weight 1 makes the rows fill the space between the header and the bottom
        // bar.
        root.addView(rowScroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        val bottomBar = LinearLayout(this)
        val toggleButton = createButton(this, R.string.guide_show_history, IntegerAction(0x12))
        // The label is set from the restored upcomingOnly before the click handler is attached.
        toggleButton.updateHistoryButton()
        toggleButton.setOnClickListener(ClickHandler(7, this, toggleButton))
        addWeighted(bottomBar, toggleButton, 0f)
        addWeighted(bottomBar, createButton(this, R.string.xmltv_url, GuideUpdateAction(this, 0)), 0f)
        addWeighted(bottomBar, createButton(this, R.string.retry, GuideUpdateAction(this, 1)), 0f)
        previous = createButton(this, R.string.previous, GuideUpdateAction(this, 2))
        // Previous and next start disabled; in this class only showError ever enables previous.
        previous.isEnabled = false
        next = createButton(this, R.string.next, GuideUpdateAction(this, 3))
        next.isEnabled = false
        addWeighted(bottomBar, previous, 0f)
        addWeighted(bottomBar, next, 0f)
        back = createButton(this, R.string.back_channels, GuideUpdateAction(this, 4))
        addWeighted(bottomBar, back, 0f)
        // Every bottom-bar button except back gets disabled once the playback source changes.
        for (index in 0 until bottomBar.childCount) {
            val button = bottomBar.getChildAt(index) as? Button
            // `!==` compares identity, so only the exact back instance is excluded.
            if (button != null && button !== back) {
                focusableButtons.add(button)
            }
        }
        val bottomScroll = HorizontalScrollView(this)
        bottomScroll.addView(bottomBar)
        bottomScroll.isHorizontalScrollBarEnabled = false
        root.addView(bottomScroll)
        setContentView(root)
        // The runner lives in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { TaskRunner().loadGuide(this@GuideActivity) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These are the two values onCreate reads back.
        outState.putBoolean("upcoming_only", upcomingOnly)
        outState.putLong("guide_offset", guideOffset)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // If the channel is no longer selected, checkSelectionState has already cleared the
        // screen, so nothing more happens.
        if (resumed && !checkSelectionState()) {
            return
        }
        val request = selectedRequest
        // If the lock now forbids the channel, both jobs stop and the request is forgotten, so
        // later loads and refreshes return early.
        if (request != null && !ParentalLock(this).isAllowed(request.group, request.adult)) {
            loadJob?.cancel(null)
            refreshJob?.cancel(null)
            selectedRequest = null
            showLockedState()
            return
        }
        if (!resumed || request == null) {
            return
        }
        // Otherwise the guide is refreshed at its current offset, with false as the timeTravel
        // argument.
        refreshGuide(false)
    }

    override fun onStop() {
        // Dialogs are dismissed so they do not outlive the visible screen, and the fields are
        // nulled so later dismiss calls find nothing stale.
        progressDialog?.dismiss()
        progressDialog = null
        errorDialog?.dismiss()
        errorDialog = null
        super.onStop()
    }

    /**
     * The cast throws ClassCastException if the application object is not a GrnApplication.
     */
    fun getGrnApplication(): GrnApplication = application as GrnApplication

    fun loadGuide() {
        // Checks run in order: selection, then a required request and source, then the lock.
        if (!checkSelectionState()) {
            return
        }
        val request = selectedRequest ?: return
        val source = playlistSource ?: return
        if (!ParentalLock(this).isAllowed(request.group, request.adult)) {
            showLockedState()
            return
        }
        // `refreshing` is set before the job starts; handleLoadError clears it.
        refreshing = true
        showLoading()
        // Any earlier load is cancelled, so only one load job runs at a time.
        loadJob?.cancel(null)
        loadJob = lifecycleScope.launch {
            GuideLoader(
                this@GuideActivity,
                source,
                request,
                if (source.kind == "xtream") 1 else 0
            ).load()
        }
    }

    fun handleLoadError(exception: Exception) {
        // `refreshing` is cleared first, so it resets even on the early returns below.
        refreshing = false
        if (!checkSelectionState()) {
            return
        }
        val request = selectedRequest ?: return
        val allowed = ParentalLock(this).isAllowed(request.group, request.adult)
        if (!allowed) {
            showLockedState()
            return
        }
        // Below STARTED the failure is dropped without touching the UI.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        refreshJob?.cancel(null)
        // Only these exception types add a second line. For example, an HttpStatusException with
        // statusCode 404 adds guide_http_failure formatted with 404; any other exception adds
        // nothing.
        val extraMessage = when (exception) {
            is HttpStatusException -> getString(R.string.guide_http_failure, exception.statusCode)
            is EmptyGuideException -> getString(R.string.guide_no_programmes)
            is UnknownHostException -> getString(R.string.guide_dns_failure)
            is SocketTimeoutException, is ConnectException, is NoRouteToHostException -> getString(R.string.guide_connection_failure)
            is XmlPullParserException -> getString(R.string.guide_invalid_xml)
            else -> null
        }
        // When content is already shown, the failure goes into the status line and the rows stay.
        // Otherwise the rows are replaced by the guide_failed_empty message.
        if (contentShown) {
            status.text = listOfNotNull(getString(R.string.guide_failed), extraMessage).joinToString("\n")
            status.visibility = View.VISIBLE
        } else {
            showError(R.string.guide_failed_empty, extraMessage)
        }
    }

    fun refreshGuide(timeTravel: Boolean) {
        if (!checkSelectionState()) {
            return
        }
        val request = selectedRequest ?: return
        // Fields are copied before launching, so the task sees the values as of this call even if
        // they change later. currentTime is read once.
        val existingProgrammes = programmes
        val offset = guideOffset
        val hideEnded = upcomingOnly
        val currentTime = System.currentTimeMillis()
        // A running refresh is replaced, not queued.
        refreshJob?.cancel(null)
        refreshJob = lifecycleScope.launch {
            GuideRefreshTask(
                this@GuideActivity,
                request,
                offset,
                timeTravel,
                currentTime,
                existingProgrammes,
                hideEnded
            ).run()
        }
    }

    fun showLoading() {
        // When content is present, only the status text changes. Otherwise showError rebuilds the
        // rows, and because the id is loading_guide it adds a spinner.
        if (contentShown) {
            status.setText(R.string.loading_guide)
            status.visibility = View.VISIBLE
        } else {
            showError(R.string.loading_guide, null)
        }
    }

    fun showError(messageResId: Int, extra: String?) {
        // Focus state is read before the rows are removed, because removing them drops focus.
        val hadFocus = rows.hasFocus()
        contentShown = false
        status.text = ""
        status.visibility = View.GONE
        rows.removeAllViews()
        // A spinner is added only for the loading message, so real errors show just text.
        if (messageResId == R.string.loading_guide) {
            addBottomSpaced(rows, LoadingSpinnerView(this, 56, false))
        }
        // A null extra is dropped, so the result is one line or two joined by a newline.
        val message = listOfNotNull(getString(messageResId), extra).joinToString("\n")
        val errorView = createTextView(this, message, 16.0f, hintColor)
        errorView.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addBottomSpaced(rows, errorView)
        val request = selectedRequest
        // For example, with guideOffset 3 and an allowed channel, previous is enabled; at offset
        // 0, or with no request, it stays off. Next is always off here.
        previous.isEnabled = guideOffset > 0 && request != null && isChannelAvailable(request)
        next.isEnabled = false
        if (hadFocus && rows.hasWindowFocus()) {
            // Focus goes to previous when it can act, otherwise to back.
            val focusTarget = if (previous.isEnabled) previous else back
            focusTarget.requestFocus()
        }
    }

    fun Button.updateHistoryButton() {
        // The label names the view the button switches to, while the state description reports the
        // view now shown.
        setText(if (upcomingOnly) R.string.guide_show_history else R.string.guide_show_upcoming)
        AccessibilityUtil.setStateDescription(this, getString(if (upcomingOnly) R.string.guide_view_upcoming else R.string.guide_view_with_history))
    }

    companion object {
        // Catch-up address of a programme: Xtream sources build their own timeshift URL.
        @JvmStatic
        fun buildArchiveUrl(activity: GuideActivity, request: SourceChannel, programme: Programme): String? {
            // A missing playlistSource falls through to ArchiveUrl, the same as any source whose
            // kind is not "xtream".
            val source = activity.playlistSource
            return if (source != null && source.kind == "xtream") {
                SourceHelper.buildTimeshiftUrl(SourceHelper(source), request, programme)
            } else {
                ArchiveUrl.archiveUrl(request, programme)
            }
        }

        const val UNSET_VALUE = 0
    }
}
