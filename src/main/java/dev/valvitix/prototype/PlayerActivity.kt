/*
 * Runs a media playback screen that builds its whole view tree in code in onCreate, creates or
 * takes over an ExoPlayer in startPlayback from onStart, and releases it again in onStop. The
 * intent extra "channel_id" is the key for every repository lookup, and resumeTarget holds the
 * source pair loaded at start. isCurrentPlayer checks that pair against the repository before
 * playback resumes, and finishes the activity or shows the parental lock when they no longer
 * match. Playback failures go through handlePlaybackFailure, which makes bounded automatic retries
 * and then shows the recovery panel, while connectivity callbacks feed networkGate and can trigger
 * resumeAfterNetworkBack. Live channel changes are queued in pendingKeys and applied by
 * switchChannel, and handOffToGuide can pass a running live player to the application instead of
 * releasing it.
 */
package dev.valvitix.prototype

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

import com.valvitix.direct.R

import app.ui.ThemedBaseActivity as BaseActivity
import app.ui.AdaptiveLoadControl as BufferLoadControl
import app.ui.PlayerUpdateLambda as ChannelStateTask
import app.ui.ActivityCoroutine
import app.ui.ScreenCoroutine as ChannelSwitchTask
import core.FocusTarget
import app.ui.KeyAwarePlayerView as GrnPlayerView
import app.ui.GuideSummaryUpdater
import core.HeaderClock
import app.ui.ViewportLayoutListener as LayoutSync
import app.ui.PlayerLayoutListener as LayoutWatcher
import app.ui.ViewportScrollView as LimitedScrollView
import app.ui.RecoveryWatchdog as LiveWatchdogTask
import app.ui.LoadingSpinnerView as LoadingLogo
import app.ui.NetworkStateCallback as NetworkWatcher
import core.NextEpisode
import app.ui.DeferredClickAction as OptionClick
import app.ui.PlayerEventListener as PlaybackListener
import android.widget.LinearLayout as PlaybackRootLayout
import app.ui.PlayerCommand as PlayerAction
import app.ui.PlayerCallbacks as PlayerCallback
import core.PlayerDefaults
import app.ui.PlayerInsetsListener as PlayerViewCallbacks
import app.ui.setupPlayer
import app.ui.UnsetTimeSource as RetryPolicy
import app.ui.reconnectCoroutine
import app.ui.ProgressSyncJob
import app.ui.TrackSelectionListener as TrackChoiceListener
import app.ui.PlayerDialogDismissListener as TrackDialogDismiss
import app.ui.AppHelpers
import app.ui.ChannelLayoutLabels
import app.ui.PlayerCallbacks
import app.ui.PlaybackPreferences as TrackPreferences
import app.ui.ExtractorFactory as TransferHook
import app.ui.DialogViews

import app.backup.AppContainer

import app.background.DismissHandler as OptionsDismiss
import app.background.ParentalLock as ParentalControl

import core.ControllerTimeoutHold

import app.listeners.TaskDispatcher as DeferredResume
import app.listeners.ResultSupplier as DismissClick
import app.listeners.ClickHandler as QuickClick

import app.home.SourceChannel as MediaEntry

import core.NetworkRecovery

import app.iptv.PlaybackBufferProfile as BufferConfig
import app.iptv.ElapsedTracker as RetryBudget
import app.iptv.TimeoutTimer as SleepTimer
import app.iptv.PlaybackStats as StallMonitor
import app.iptv.SeekState as StallState

import core.HoldRelease

import core.PlayerBridge

import app.importstate.SourceHelper as SourceFactory

import core.SettingsWatch

import java.text.NumberFormat
import java.util.IdentityHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most state here is valid only between onStart and onStop: player, playerListener, resumeTarget
 * and the coroutine jobs are set while started and cleared or cancelled in onStop, switchChannel
 * and handOffToGuide. The lateinit views are assigned in onCreate, so code that can run earlier
 * checks isInitialized first.
 */
class PlayerActivity : BaseActivity() {
    /**
     * Row of option Buttons filled in onCreate; showOptionsDialog reads their visible children in
     * order and copies their text and enabled state into the dialog, so the order they are added
     * to this row is the order the dialog lists them in.
     */
    lateinit var optionActions: LinearLayout
    /**
     * The options dialog currently open, if any; showOptionsDialog dismisses the old one before
     * building a new one, and handleDpadKey treats a non-null value as a dialog being up.
     */
    var optionsDialog: Dialog? = null
    lateinit var fullscreenButton: Button
    /**
     * Registered disabled in onCreate; setFullscreen enables it only while fullscreen, so back
     * presses reach its handler only in that mode.
     */
    lateinit var fullscreenBack: OnBackPressedCallback
    var isFullscreen = false
    /**
     * True only while setFullscreen calls video.setFullscreenButtonState; the finally block resets
     * it even when that call throws.
     */
    var fullscreenUpdating = false
    lateinit var status: TextView
    lateinit var title: TextView
    lateinit var guideSummary: TextView
    lateinit var pause: Button
    lateinit var favorite: Button
    lateinit var nextEpisode: Button
    lateinit var previousChannel: Button
    lateinit var nextChannel: Button
    lateinit var lastChannelButton: Button
    lateinit var sleepButton: Button
    lateinit var rewind: Button
    lateinit var forward: Button
    lateinit var restart: Button
    lateinit var guide: Button
    /**
     * Start position in milliseconds for a freshly built player; restored from saved state,
     * captured from the player in onStop, and reset to 0 by switchChannel.
     */
    var position = 0L
    /**
     * Whether a new player should start playing; saved and restored along with position so a
     * paused stream comes back paused.
     */
    var playWhenReady = true
    /**
     * URL reloaded by togglePlayback when a forced reload is needed; switchChannel replaces it
     * with the new entry's URL.
     */
    var streamUrl: String? = null
    /**
     * Retry budget for handlePlaybackFailure: errorCount counts automatic retries, and when
     * startTime is set and the time from tick() is 30 s or more past it, the count starts again
     * from zero.
     */
    val retryBackoff = RetryBudget().also { it.lastClock = SystemClock.elapsedRealtime() }
    /**
     * Shared with connectivity callbacks, so its onlineSince, validated, autoResumes and
     * lastAutoResumeAt fields are read and written under synchronized(networkGate) in this class.
     */
    val networkGate = NetworkRecovery()
    var networkCallback: NetworkWatcher? = null
    /**
     * Networks currently reported as available; whether it is empty decides the online state
     * passed to networkGate.setOnline.
     */
    val networks = LinkedHashSet<Network>()
    var recoveryJob: Job? = null
    var channelSwitchJob: Job? = null
    /**
     * Queued channel steps (1, -1 or 0) waiting for the switch worker; queueChannelSwitch caps it
     * at five entries and onStop and handOffToGuide clear it.
     */
    val pendingKeys = ArrayDeque<Int>()
    var player: ExoPlayer? = null
    var liveMonitorJob: Job? = null
    var playerListener: PlaybackListener? = null
    /**
     * True while a stall recovery is under way; togglePlayback uses it to cancel recovery on pause
     * and to force a reload on play.
     */
    var recovering = false
    /**
     * Set by handOffToGuide once the player has been given away, so onStop does not clear
     * backend.active a second time.
     */
    var handoffPending = false
    lateinit var recoveryPanel: LinearLayout
    /**
     * Key code whose down event was consumed to reveal the controller; handleDpadKey swallows
     * further events for that key until its ACTION_UP.
     */
    var pendingKeyCode: Int? = null
    lateinit var retryPlayback: Button
    /**
     * Compared with FocusTarget.generation in restoreFocus; a focus target saved under a different
     * value is dropped instead of restored.
     */
    var focusGeneration = 0L
    lateinit var recoveryBack: Button
    var focusRestore: FocusTarget? = null
    lateinit var recoveryActions: LinearLayout
    var channel: MediaEntry? = null
    lateinit var recoveryTitle: TextView
    lateinit var video: GrnPlayerView
    lateinit var recoveryDetail: TextView
    lateinit var playbackLoadingLogo: LoadingLogo
    /**
     * When set, showRecovery shows this detail text in place of the default stalled message.
     */
    var recoveryDetailRes: Int? = null
    lateinit var playbackRoot: PlaybackRootLayout
    /**
     * Bottom inset added to the subtitle padding in updateSubtitlePadding, on top of the room
     * reserved for visible controls.
     */
    var subtitleBottomInset = 0
    lateinit var playbackHeader: LimitedScrollView
    var guideSummaryJob: Job? = null
    lateinit var playbackControls: ImageButton
    /**
     * History token for the current entry from repository.newHistoryToken; saveProgress records
     * nothing while it is null.
     */
    var historyRecordingToken: String? = null
    lateinit var optionsButton: ImageButton
    /**
     * uniqueKey of the entry that historyRecordingToken was issued for, so updateQueryToken asks
     * for a new token only when the entry changes.
     */
    var historyRecordingIdentity: String? = null
    lateinit var quickActions: HorizontalScrollView
    /**
     * Repository pair (generation, entry) loaded when playback started; isCurrentPlayer and
     * handOffToGuide require the repository to still return an equal pair.
     */
    var resumeTarget: Pair<String?, MediaEntry>? = null
    lateinit var previousQuick: ImageButton
    /**
     * Holds R.string.retry_exhausted once automatic retries are used up; handlePlaybackFailure
     * then ignores further failures and resumeAfterNetworkBack acts only in that state.
     */
    var retryStatusRes: Int? = null
    lateinit var nextQuick: ImageButton
    /**
     * Stats of the current player; before the player is released it is accumulated and marked
     * released.
     */
    var playbackStats: StallMonitor? = null
    lateinit var lastQuick: ImageButton
    @JvmField
    var trackDialog: AlertDialog? = null
    lateinit var favoriteQuick: ImageButton
    /**
     * Null until the first setRecoveryLayout call, so that call always applies a layout; later
     * calls with an unchanged value return at once.
     */
    var wideRecoveryLayout: Boolean? = null
    var controlsVisible = true
    /**
     * Controller auto-hide delay in milliseconds; starts at 5000 and onCreate may raise it to the
     * accessibility-recommended timeout.
     */
    var controllerTimeout = 5000
    /**
     * Built from its PlayerAction only on first access, not during construction.
     */
    val deferredState by lazy(PlayerAction(this, 19))
    /**
     * Holds the controller open while dialogs are shown; showOptionsDialog counts holders on it
     * and calls onAcquire only for the first.
     */
    val controllerHold = ControllerTimeoutHold(PlayerAction(this, 20), PlayerCallback(this, 1))

    /**
     * Pausing only pauses, and cancels a running recovery job if recovering. Playing first checks
     * through isCurrentPlayer that this player still matches the stored source, and reloads the
     * stream when a reload is forced, the recovery panel is up, the player has an error, or a
     * recovery is waiting in a paused state.
     */
    fun togglePlayback(play: Boolean? = null, forceReload: Boolean = false, seekToStart: Boolean = false) {
        val current = player ?: return
        // With play null the call toggles: a player with playWhenReady true is paused, one with
        // false is started.
        val shouldPlay = play ?: !current.playWhenReady
        if (!shouldPlay) {
            if (recovering) {
                recoveryJob?.cancel()
            }
            current.pause()
            return
        }
        // isCurrentPlayer can stop the player and show the parental lock or finish the activity,
        // so nothing is started when it returns false.
        if (!isCurrentPlayer(current)) return
        if (forceReload || recoveryPanel.isShown || current.playerError != null ||
            (recovering && !current.playWhenReady)
        ) {
            val url = streamUrl ?: return
            recoveryJob?.cancel()
            // A manual or network-triggered reload resets the retry budget, so failures after it
            // get a fresh set of automatic attempts instead of hitting the exhausted state at
            // once.
            retryBackoff.errorCount = 0
            retryBackoff.startTime = null
            retryBackoff.tick()
            retryStatusRes = null
            recoveryDetailRes = null
            recoveryPanel.visibility = View.GONE
            status.setText(R.string.connecting)
            recovering = false
            // Live streams without an archive_start extra reload at the default position, while
            // other content reloads at the player's current position (see setMediaSource).
            setMediaSource(
                current,
                url,
                channel?.kind == "live" && intent.getLongExtra("archive_start", -1L) < 0L
            )
        }
        if (seekToStart) {
            current.seekTo(0L)
        }
        current.play()
    }

    /**
     * Converts milliseconds to seconds in the locale's number format with at most one fraction
     * digit, e.g. 1500 gives "1.5", 1234 gives "1.2" and 2000 gives "2", and inserts the result
     * into the playback_info_seconds string.
     */
    fun formatSeconds(millis: Long): String {
        val numberFormat = NumberFormat.getNumberInstance()
        numberFormat.maximumFractionDigits = 1
        return getString(R.string.playback_info_seconds, numberFormat.format(millis / 1000.0))
    }

    /**
     * Decides between another automatic retry and the recovery panel. While a recovery job is
     * active, or after retries are marked exhausted, it does nothing. Otherwise it counts the
     * failure into retryBackoff and either launches reconnectCoroutine for the next attempt or
     * shows the exhausted recovery state, then checks whether the network came back recently
     * enough to schedule a deferred resume.
     */
    fun handlePlaybackFailure(
        entry: MediaEntry,
        channelId: Long,
        source: Pair<String?, MediaEntry>,
        monitor: StallMonitor,
        live: Boolean,
        database: AppContainer,
        failedPlayer: ExoPlayer,
        stalled: Boolean
    ) {
        val job = recoveryJob
        // A failure reported while a reconnect is still running belongs to that attempt and must
        // not start a second one.
        if (job != null && job.isActive) return
        if (retryStatusRes == R.string.retry_exhausted) return
        val now = retryBackoff.tick()
        val lastFailure = retryBackoff.startTime
        // A failure more than 30 s after the reference time starts a new count: with errorCount 2
        // and a reference 40 s old, the count drops to 0 and this failure becomes attempt 1
        // instead of exhausting the budget.
        if (lastFailure != null && now - lastFailure >= 30_000L) {
            retryBackoff.errorCount = 0
        }
        retryBackoff.startTime = null
        // At most three automatic retries before the recovery panel is shown.
        val attempts = retryBackoff.errorCount
        // errorCount 0, 1 and 2 become attempts 1, 2 and 3 and the count is stored; at 3 the
        // attempt is null and execution falls through to the exhausted branch.
        val attempt: Int? = if (attempts >= 3) null else (attempts + 1).also { retryBackoff.errorCount = it }
        if (attempt != null) {
            recoveryJob?.cancel()
            // Any older job is cancelled first so only one reconnect coroutine runs; the attempt
            // number lets it vary its behaviour per try.
            recoveryJob = lifecycleScope.launch(
                block = { reconnectCoroutine(this@PlayerActivity, attempt, failedPlayer, entry, channelId, source, stalled, monitor, live, database) }
            )
            return
        }
        retryStatusRes = R.string.retry_exhausted
        status.setText(R.string.retry_exhausted)
        playbackLoadingLogo.visibility = View.GONE
        // Once set, recovering stays true here; a stalled failure also sets it.
        recovering = recovering || stalled
        showRecovery(stalled, true)
        // True only when the network is validated and came online no more than 60 s ago:
        // onlineSince 10 s in the past gives elapsed 10 000, which is in range, while 90 s gives
        // false, as does a negative elapsed value.
        val recentlyOnline = synchronized(networkGate) {
            val onlineSince = networkGate.onlineSince
            if (onlineSince == null) {
                false
            } else if (networkGate.validated == true) {
                val elapsed = SystemClock.elapsedRealtime() - onlineSince
                elapsed in 0L..60_000L
            } else {
                false
            }
        }
        if (recentlyOnline) {
            // The resume is posted to the player view rather than run directly, so it executes
            // after the current work on the main thread has finished.
            video.post(DeferredResume(20, this))
        }
    }

    /**
     * True only when the intent still points at channelId, the repository still stores the same
     * generation and an equal entry for it, and that entry passes the parental check; any
     * exception from the lookup counts as false.
     */
    fun isSameSource(database: AppContainer, channelId: Long, generation: String, entry: MediaEntry): Boolean =
        runCatching {
            val source = database.loadPair(channelId)
            val current = source?.second
            intent.getLongExtra("channel_id", -1L) == channelId && source?.first == generation &&
                current != null && current == entry && isChannelAllowed(current)
        }.getOrDefault(false)

    /**
     * Moves to the channel chosen by ActivityCoroutine.resolveChannel for direction (0 selects the
     * last-channel case, as the toast text shows). The lookup runs on the IO dispatcher, then the
     * old player is saved and released, the intent, result and per-channel state are reset, and
     * startPlayback builds a player for the new entry.
     */
    suspend fun switchChannel(direction: Int) {
        val previousId = intent.getLongExtra("channel_id", -1L)
        // Only focus on one of the six channel-switch buttons is remembered, so focus can return
        // to that button after the controls are refreshed for the new channel.
        val focused = currentFocus?.takeIf {
            listOf<View>(previousQuick, nextQuick, lastQuick, previousChannel, nextChannel, lastChannelButton)
                .contains(it)
        }
        // Captured before the suspending lookup so restoreFocus can tell whether focus state moved
        // on while this switch was in flight.
        val generation = focusGeneration
        val database = (application as GrnApplication).repository
        val target = withContext(Dispatchers.IO) { ActivityCoroutine.resolveChannel(direction, this@PlayerActivity, database, previousId) }
        // The activity may have stopped or started finishing during the IO lookup; switching then
        // would start a player that onStop no longer releases.
        if (isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (target == null) {
            Toast.makeText(
                this,
                if (direction == 0) R.string.no_last_channel else R.string.no_other_channels,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val channelId = target.first
        val entry = target.second
        if (!isChannelAllowed(entry)) return
        // Old jobs and the old player are torn down before any field changes, so none of them can
        // act on the new channel's state.
        recoveryJob?.cancel()
        guideSummaryJob?.cancel()
        saveProgress()
        liveMonitorJob?.cancel()
        recoveryPanel.visibility = View.GONE
        // Stats are accumulated before being marked released so the time up to this switch is
        // counted once.
        playbackStats?.let {
            it.accumulate()
            it.released = true
        }
        player?.release()
        player = null
        video.player = null
        // Must precede startPlayback, which reads the channel id from the intent extra to load the
        // source pair.
        intent.putExtra("channel_id", channelId)
        focusRestore = if (focused != null) FocusTarget(focused, channelId, generation) else null
        channel = entry
        streamUrl = entry.url
        position = 0L
        playWhenReady = true
        // A new channel gets a fresh retry budget and fresh network auto-resume limits instead of
        // inheriting the previous channel's counts.
        retryBackoff.errorCount = 0
        retryBackoff.startTime = null
        retryBackoff.tick()
        synchronized(networkGate) {
            networkGate.autoResumes = 0
            networkGate.lastAutoResumeAt = null
            networkGate.onlineSince = null
        }
        // The caller receives the channel now playing, not the one the activity was opened with.
        setResult(RESULT_OK, Intent().putExtra("channel_id", channelId))
        title.text = entry.name
        guideSummary.text = ""
        status.setText(R.string.changing_channel)
        hideNextEpisode()
        startPlayback()
        video.showController()
        // Passing false keeps focusRestore set, so a later restoreFocus call can try again once
        // the button is shown.
        restoreFocus(false)
        loadGuideSummary()
        // The favorite flag is read on the IO dispatcher; the button text it sets is what
        // updateFavoriteState reads to mark the quick favorite icon.
        val isFavorite = withContext(Dispatchers.IO) { database.isFavorite(channelId) }
        favorite.setText(if (isFavorite) R.string.remove_favorite else R.string.add_favorite)
        updateFavoriteState()
    }

    /**
     * Records channelId as the current live channel in the shared lastLive memory and returns the
     * channel remembered before it. The result is null unless the memory's generation and current
     * channel match, and the remembered channel still exists, is live, and belongs to the same
     * generation.
     */
    fun previousLiveChannel(database: AppContainer, channelId: Long): Long? {
        val generation = database.generationOf(channelId) ?: return null
        val memory = (application as GrnApplication).lastLive
        val previous: Long? = synchronized(memory) {
            memory.remember(channelId, generation)
            val remembered = memory.previousChannelId
            val current = memory.currentChannelId
            // A memory holding another generation or another current channel could point at a
            // channel from a different source, so nothing is returned in that case.
            if (memory.generation != generation || current == null || current != channelId) null else remembered
        }
        if (previous != null) {
            val entry = database.findChannel(previous)
            if (entry != null && entry.kind == "live" && database.generationOf(previous) == generation) {
                return previous
            }
        }
        return null
    }

    /**
     * Each callback event updates the network set; when networkGate.setOnline returns true for the
     * resulting state, an automatic resume is attempted.
     */
    fun onNetworkChanged(network: Network, available: Boolean) {
        if (available) {
            networks.add(network)
        } else {
            networks.remove(network)
        }
        if (networkGate.setOnline(networks.isNotEmpty())) {
            resumeAfterNetworkBack()
        }
    }

    fun hideControllerIfShown() {
        // May be called before onCreate has assigned the view, hence the isInitialized check.
        if (this::video.isInitialized && video.isControllerFullyVisible) {
            video.hideController()
        }
    }

    /**
     * Finds the episode after this one in its series. The current entry must be an allowed episode
     * with a non-empty scope and parent. Series lookup and episode list are read inside one
     * non-exclusive transaction; afterwards the next entry and the series are checked against the
     * current one's scope, parent, generation and parental rules, and the current row is read
     * again to confirm it is unchanged.
     */
    fun findNextEpisode(channelId: Long, entry: MediaEntry): NextEpisode? {
        val database = (application as GrnApplication).repository
        val current = database.findChannel(channelId) ?: return null
        val seriesId = current.parent
        val playlistKey = current.scope
        val generation = database.generationOf(channelId)
        if (generation == null || current != entry || current.kind != "episode" || playlistKey.isEmpty() ||
            seriesId.isEmpty() || !isChannelAllowed(current)
        ) {
            return null
        }
        val readable = database.readableDatabase
        readable.beginTransactionNonExclusive()
        val next = try {
            // The next id is the one after channelId in the series list: for ids [10, 11, 12] and
            // channelId 11 it is 12; for 12, getOrNull(3) gives null; an id not in the list gives
            // index -1 and null.
            database.seriesForChannel(channelId)?.let { (seriesEntry, _) -> database.getSeriesEpisodes(seriesEntry).map { it.first }
                .let { ids -> ids.indexOf(channelId).takeIf { it >= 0 }?.let { ids.getOrNull(it + 1) } }?.let { it to seriesEntry } }
        } finally {
            readable.endTransaction()
        }
        if (next == null) return null
        val nextId = next.first
        val seriesEntryId = next.second
        val nextEntry = database.findChannel(nextId) ?: return null
        val series = database.findChannel(seriesEntryId) ?: return null
        if (series.kind != "series" || series.scope != playlistKey) return null
        val seriesKey = series.parent
        // A series with an empty parent is matched by its uniqueKey; otherwise its parent must
        // equal the episode's parent. Every generation is checked again so a source refresh
        // between the reads cannot pair episodes from different generations.
        if ((if (seriesKey.isEmpty()) series.uniqueKey() else seriesKey) == seriesId && isChannelAllowed(series) &&
            database.generationOf(seriesEntryId) == generation &&
            nextEntry.kind == "episode" && nextEntry.scope == playlistKey && nextEntry.parent == seriesId &&
            isChannelAllowed(nextEntry) && database.generationOf(nextId) == generation &&
            database.generationOf(channelId) == generation && database.findChannel(channelId) == current
        ) {
            return NextEpisode(nextId, nextEntry, series)
        }
        return null
    }

    /**
     * Builds a 48 dp focusable icon button with a generated id, adds it to layout with a 4 dp
     * start margin and returns it. actionTag is stored as the view tag, and the click runs action
     * through QuickClick.
     */
    fun addQuickAction(
        layout: LinearLayout,
        iconRes: Int,
        labelRes: Int,
        actionTag: String,
        action: () -> Any?
    ): ImageButton {
        val button = ImageButton(this)
        button.id = View.generateViewId()
        button.tag = actionTag
        button.setImageResource(iconRes)
        button.contentDescription = getString(labelRes)
        val background = StateListDrawable()
        // Focused and pressed states share the rounded highlight; other states fall through to a
        // transparent fill.
        background.addState(intArrayOf(android.R.attr.state_focused), DialogViews.createRoundedBackground(this, 4))
        background.addState(intArrayOf(android.R.attr.state_pressed), DialogViews.createRoundedBackground(this, 4))
        // An empty state set matches every state, so it has to be the last entry or it would hide
        // the focused and pressed backgrounds.
        background.addState(IntArray(0), ColorDrawable(0))
        button.background = background
        // The first matching state wins: disabled buttons take hintColor, selected ones (the
        // favorite icon when favorited) take outlineColor, and all others take textColor.
        button.imageTintList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_selected), IntArray(0)),
            intArrayOf(DialogViews.hintColor, DialogViews.outlineColor, DialogViews.textColor)
        )
        button.setPadding(
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12)
        )
        button.isFocusable = true
        button.setOnClickListener(QuickClick(12, this, action))
        val params = LinearLayout.LayoutParams(DialogViews.dpToPx(this, 48), DialogViews.dpToPx(this, 48))
        params.marginStart = DialogViews.dpToPx(this, 4)
        layout.addView(button, params)
        return button
    }

    /**
     * Position, duration and ended state are read from the player on the calling thread before the
     * job starts, because callers such as switchChannel and onStop release the player right after
     * this call. The write runs in app.appScope, not this activity's lifecycleScope, and nothing
     * is recorded without a channel, a player and a history token.
     */
    fun saveProgress() {
        val entry = channel ?: return
        val current = player ?: return
        val positionMs = current.currentPosition
        val durationMs = current.duration
        val ended = current.playbackState == Player.STATE_ENDED
        val app = application as GrnApplication
        val token = historyRecordingToken ?: return
        app.appScope.launch { ProgressSyncJob(app, entry, positionMs, durationMs, ended, token).run() }
    }

    /**
     * Same click handling as a DialogViews button, but its idle background is transparent with a 1
     * dp outline and a 16 dp corner radius, while focus and press show the rounded highlight.
     */
    fun outlinedButton(textRes: Int, action: () -> Any?): Button {
        val button = DialogViews.createButton(this, textRes, action)
        val background = StateListDrawable()
        background.addState(intArrayOf(android.R.attr.state_focused), DialogViews.createRoundedBackground(this, 4))
        background.addState(intArrayOf(android.R.attr.state_pressed), DialogViews.createRoundedBackground(this, 4))
        val idle = GradientDrawable()
        idle.setColor(0)
        idle.cornerRadius = DialogViews.dpToPx(this, 16).toFloat()
        idle.setStroke(DialogViews.dpToPx(this, 1), DialogViews.pickColor(4289116365L, 4281680984L))
        background.addState(IntArray(0), idle)
        button.background = background
        button.setPadding(
            DialogViews.dpToPx(this, 16),
            DialogViews.dpToPx(this, 10),
            DialogViews.dpToPx(this, 16),
            DialogViews.dpToPx(this, 10)
        )
        return button
    }

    /**
     * Switches the window between fullscreen and windowed layout. System bars are hidden or shown
     * through the insets controller, and the video's layout params and the back callback follow
     * the mode. Header and controls stay visible in both modes.
     */
    fun setFullscreen(fullscreen: Boolean, requestFocus: Boolean) {
        isFullscreen = fullscreen
        playbackHeader.visibility = View.VISIBLE
        playbackControls.visibility = View.VISIBLE
        fullscreenUpdating = true
        try {
            video.setFullscreenButtonState(fullscreen)
        } finally {
            fullscreenUpdating = false
        }
        fullscreenBack.isEnabled = fullscreen
        val insetsController = WindowInsetsControllerCompat(window, playbackRoot)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
        playbackRoot.setPadding(0, 0, 0, 0)
        playbackRoot.gravity = Gravity.CENTER
        // Windowed mode gives the video 65 % of the display height with no weight, e.g. 1920 px
        // becomes 1248 px; fullscreen uses height 0 with weight 1 so the video fills the space
        // left in the root.
        val videoHeight = if (!fullscreen) (resources.displayMetrics.heightPixels * 0.65f).toInt() else 0
        video.layoutParams = LinearLayout.LayoutParams(-1, videoHeight, if (fullscreen) 1f else 0f)
        // Insets are requested again so the root's inset listener recalculates padding for the new
        // system-bar state.
        ViewCompat.requestApplyInsets(playbackRoot)
        if (requestFocus) {
            // Fullscreen focuses the video before showing the controller; windowed mode shows the
            // controller first and then focuses the video.
            if (fullscreen) {
                video.requestFocus()
                video.showController()
                return
            }
            video.showController()
            video.requestFocus()
        }
    }

    /**
     * Puts the screen into the locked state: the recovery panel, options dialog and track dialog
     * are closed, fullscreen is left, title and guide text are cleared, channel and seek controls
     * are hidden, and favorite and pause are disabled. If focus sat on one of those controls, it
     * moves to the options button so it does not stay on a hidden or disabled view.
     */
    fun showParentalLock() {
        recoveryPanel.visibility = View.GONE
        optionsDialog?.dismiss()
        if (isFullscreen) {
            setFullscreen(false, true)
        }
        trackDialog?.dismiss()
        trackDialog = null
        val focused = currentFocus
        // The list is built before the buttons are hidden, so the focus check below still works on
        // the view that had focus.
        val lockedControls: List<View?> = listOf(
            previousChannel, nextChannel, lastChannelButton, rewind, forward, restart, guide, nextEpisode,
            favorite, pause
        )
        title.text = ""
        guideSummary.text = ""
        status.setText(R.string.parental_locked)
        nextEpisode.visibility = View.GONE
        favorite.isEnabled = false
        pause.isEnabled = false
        previousQuick.visibility = View.GONE
        nextQuick.visibility = View.GONE
        lastQuick.visibility = View.GONE
        updateFavoriteState()
        for (button in listOf(previousChannel, nextChannel, lastChannelButton, rewind, forward, restart, guide)) {
            button.visibility = View.GONE
        }
        if (lockedControls.contains(focused)) {
            optionsButton.requestFocus()
        }
    }

    /**
     * Shows a side dialog that lists copies of the visible option buttons; each copy forwards its
     * click through OptionClick to the original button. Opening adds a holder to controllerHold,
     * and the dismiss listener releases it through releaseRef. Does nothing unless the activity is
     * at least STARTED.
     */
    fun showOptionsDialog() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        optionsDialog?.dismiss()
        val entry = channel
        val channelId = intent.getLongExtra("channel_id", -1L)
        // Refreshes the sleep button text first, so its copy shows the current remaining minutes.
        updateSleepButton()
        val actions = ArrayList<Button>()
        for (index in 0 until optionActions.childCount) {
            val child = optionActions.getChildAt(index)
            val button = child as? Button
            if (button != null) {
                actions.add(button)
            }
        }
        val visibleActions = actions.filter { it.visibility == View.VISIBLE }
        val dialog = Dialog(ContextThemeWrapper(this, R.style.GrnDialogTheme))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val panel = DialogViews.createCard(this)
        panel.tag = "player_options_panel"
        val heading = DialogViews.createTextView(this, getString(R.string.player_options), 14f, DialogViews.hintColor)
        DialogViews.makeHeading(heading)
        DialogViews.addBottomSpaced(panel, heading)
        if (entry != null) {
            // The channel name is shown only for an allowed entry with a non-blank name, so a
            // locked channel's name stays off this dialog.
            val shown = if (isChannelAllowed(entry) && !entry.name.isBlank()) entry else null
            if (shown != null) {
                val name = DialogViews.createBodyText(this, shown.name, 20f, 4)
                DialogViews.makeHeading(name)
                DialogViews.addBottomSpaced(panel, name)
            }
        }
        var firstEnabled: View? = null
        for (action in visibleActions) {
            // The resource passed here is only a placeholder; the copy's text and enabled state
            // are taken from the original button on the next lines.
            val copy = outlinedButton(
                R.string.player_options,
                OptionClick(dialog, this, entry, channelId, action, 1)
            )
            copy.text = action.text
            copy.isEnabled = action.isEnabled
            copy.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            if (firstEnabled == null && copy.isEnabled) {
                firstEnabled = copy
            }
            DialogViews.addBottomSpaced(panel, copy)
        }
        val close = DialogViews.createButton(this, R.string.player_options_close, DismissClick(19, dialog))
        panel.addView(close, LinearLayout.LayoutParams(-1, -2))
        val scroller = LimitedScrollView(this)
        scroller.isFocusable = false
        scroller.viewportLimit = ((scroller.resources.displayMetrics.heightPixels * 0.85f).toInt())
        scroller.addView(panel)
        dialog.setContentView(scroller)
        dialog.setCanceledOnTouchOutside(true)
        // Created empty and filled with the release action only after the hold is taken, but
        // before show can fail, so the dismiss listener and the error path release the same hold.
        val releaseRef = Ref.ObjectRef<Function0<Unit>>()
        dialog.setOnDismissListener(OptionsDismiss(this, dialog, releaseRef))
        optionsDialog = dialog
        // FLAG_SECURE keeps the dialog window out of screenshots and non-secure displays.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val lock = controllerHold
        // The first holder acquires the controller hold; each dialog adds one holder and its
        // dismiss listener releases it through releaseRef.
        if (lock.holders == 0) {
            lock.onAcquire(0)
        }
        lock.holders++
        val held = Ref.BooleanRef()
        held.element = true
        releaseRef.element = HoldRelease(26, held, lock)
        try {
            video.showController()
            dialog.show()
        } catch (e: RuntimeException) {
            // If show throws, the hold is released and the field cleared only when it still refers
            // to this dialog, then the exception is rethrown.
            releaseRef.element.invoke()
            if (optionsDialog === dialog) {
                optionsDialog = null
            }
            throw e
        }
        // Window background, dim and size are applied after show, on the dialog's live window.
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(ColorDrawable(0))
            dialogWindow.setDimAmount(0.35f)
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
            val widthPixels = resources.displayMetrics.widthPixels
            // Width is the smaller of 360 dp and 92 % of the screen width: at density 2 on a 720
            // px screen that is min(720, 662), so 662 px.
            dialogWindow.setLayout(minOf(DialogViews.dpToPx(this, 360), (widthPixels * 0.92f).toInt()), -2)
        }
        (firstEnabled ?: close).requestFocus()
    }

    /**
     * Shows the recovery panel over the video. The title shows exhaustion or a generic failure.
     * The detail is recoveryDetailRes when set, else the stalled message when stalled is true,
     * else hidden.
     */
    fun showRecovery(stalled: Boolean, exhausted: Boolean) {
        playbackLoadingLogo.visibility = View.GONE
        recoveryTitle.setText(if (exhausted) R.string.retry_exhausted else R.string.playback_cannot_play)
        val detailRes = recoveryDetailRes ?: if (stalled) R.string.playback_stalled else null
        if (detailRes != null) {
            recoveryDetail.setText(detailRes)
        }
        recoveryDetail.visibility = if (detailRes != null) View.VISIBLE else View.GONE
        recoveryPanel.visibility = View.VISIBLE
        recoveryPanel.bringToFront()
        video.showController()
        // Retry takes focus only on television devices with window focus, where D-pad users need a
        // focused target.
        if (hasWindowFocus() && DialogViews.isTelevision(this)) {
            retryPlayback.requestFocus()
        }
    }

    /**
     * Builds the player for the current channel, and does nothing if one already exists. The
     * source pair is loaded again and must hold an equal entry, or the activity finishes. A locked
     * entry shows the parental lock instead. Otherwise state is reset, track and subtitle settings
     * are applied, the player is attached to the view through a PlayerBridge, the listener and
     * live watchdog are started, and the player is stored last.
     */
    fun startPlayback() {
        if (player != null) return
        val entry = channel ?: return
        val type = entry.kind
        val channelId = intent.getLongExtra("channel_id", -1L)
        val database = (application as GrnApplication).repository
        // A failed lookup counts as missing, which leads to finish at the end of this method.
        val source = runCatching { database.loadPair(channelId) }.getOrNull()
        if (source != null) {
            val sourceEntry = source.second
            if (sourceEntry == entry) {
                if (!isChannelAllowed(sourceEntry)) {
                    showParentalLock()
                    return
                }
                // Stored so isCurrentPlayer can later tell whether the repository still holds this
                // exact source.
                resumeTarget = source
                retryStatusRes = null
                recoveryDetailRes = null
                recovering = false
                recoveryPanel.visibility = View.GONE
                // Live means a "live" entry opened without an archive_start extra; an archive
                // start of 0 or more marks catch-up playback, which is treated like on-demand
                // content.
                val live = type == "live" && intent.getLongExtra("archive_start", -1L) < 0L
                recoveryBack.setText(if (live) R.string.playback_back_to_guide else R.string.back_channels)
                if (live) {
                    val generation = database.generationOf(channelId)
                    if (generation != null) {
                        (application as GrnApplication).lastLive.remember(channelId, generation)
                    }
                }
                updateQueryToken(entry)
                val token = historyRecordingToken
                // The session is kept only for live channels when all three parts are non-null and
                // its generation equals the channel's; otherwise it becomes null, which also rules
                // out a handoff below.
                var session: Triple<*, *, *>? = (application as GrnApplication).repository.liveSession()
                if (type == "live") {
                    val generation = session?.first
                    if (generation != null && session?.second != null && session.third != null) {
                        if (generation != (application as GrnApplication).repository.generationOf(channelId)) {
                            session = null
                        }
                    } else {
                        session = null
                    }
                } else {
                    session = null
                }
                // Shared with the listener, which can set it to record that a failure has been
                // seen for this player.
                val failureSeen = Ref.BooleanRef()
                setResult(RESULT_OK, Intent().putExtra("channel_id", intent.getLongExtra("channel_id", -1L)))
                // HTTP connect and read each time out after 15 s.
                val httpFactory = DefaultHttpDataSource.Factory()
                    .setUserAgent("ValviTix/0.1")
                    .setConnectTimeoutMs(15_000)
                    .setReadTimeoutMs(15_000)
                val errorPolicy = RetryPolicy(0, 1)
                val autoPlay = playWhenReady
                val monitor = StallMonitor()
                monitor.lastUpdateMs = SystemClock.elapsedRealtime()
                monitor.playing = autoPlay
                monitor.ended = true
                monitor.state = StallState.NONE
                playbackStats = monitor
                val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                // The smaller buffer profile is used when the system reports a low-RAM device.
                val bufferConfig = if (activityManager.isLowRamDevice) {
                    BufferConfig(15000, 45000, 16777216)
                } else {
                    BufferConfig(20000, 60000, 67108864)
                }
                val app = application as GrnApplication
                // A player held by handOffToGuide can be taken back only for non-archive live
                // playback with a valid session; takePlayer may still return null, and then a new
                // player is built.
                val handoffPlayer = if (type == "live" && intent.getLongExtra("archive_start", -1L) < 0L &&
                    session != null
                ) {
                    app.liveHandoff.takePlayer(intent.getStringExtra("live_handoff"), channelId, source, session)
                } else {
                    null
                }
                // The handoff key is removed after one use, so a later startPlayback does not try
                // to take the same player again.
                intent.removeExtra("live_handoff")
                handoffPending = false
                val newPlayer: ExoPlayer = if (handoffPlayer == null) {
                    val context = applicationContext
                    val renderersFactory = DefaultRenderersFactory(context)
                    // Decoder fallback lets playback try another decoder when the preferred one
                    // fails to initialise.
                    renderersFactory.setEnableDecoderFallback(true)
                    val mediaSourceFactory = DefaultMediaSourceFactory(applicationContext)
                        .setDataSourceFactory(SourceFactory(2, httpFactory, TransferHook(0)))
                        .setLoadErrorHandlingPolicy(errorPolicy)
                    ExoPlayer.Builder(context, renderersFactory)
                        .setLoadControl(BufferLoadControl(bufferConfig, live))
                        .setSeekBackIncrementMs(10_000L)
                        .setSeekForwardIncrementMs(30_000L)
                        .setMediaSourceFactory(mediaSourceFactory)
                        .build()
                } else {
                    handoffPlayer
                }
                val trackPreferences = TrackPreferences(this)
                val builder = newPlayer.trackSelectionParameters.buildUpon()
                // Global preferences come first: "auto" leaves the audio language to the player,
                // and a subtitle_mode value missing from the allowed list is treated as "auto".
                if (trackPreferences.audioLanguage != "auto") {
                    builder.setPreferredAudioLanguage(trackPreferences.audioLanguage)
                }
                val prefs = trackPreferences.prefs
                val subtitleMode = (prefs.getString("subtitle_mode", "auto") ?: "")
                    .takeIf { TrackPreferences.subtitleLanguages.contains(it) } ?: "auto"
                if (subtitleMode == "off") {
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                } else if (subtitleMode != "auto") {
                    builder.setPreferredTextLanguage(subtitleMode)
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                }
                newPlayer.trackSelectionParameters = builder.build()
                val subtitleView = video.subtitleView
                if (subtitleView != null) {
                    // Only "large" (26 sp) and "larger" (32 sp) fix the size and turn off embedded
                    // sizes; "system" or an unknown value keeps the stream's own sizing.
                    val subtitleSize = (prefs.getString("subtitle_size", "system") ?: "")
                        .takeIf { TrackPreferences.textSizes.contains(it) } ?: "system"
                    if (subtitleSize == "large") {
                        subtitleView.setApplyEmbeddedFontSizes(false)
                        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
                    } else if (subtitleSize == "larger") {
                        subtitleView.setApplyEmbeddedFontSizes(false)
                        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
                    }
                    // High contrast drops embedded styles and draws white text on a black
                    // background with no edge.
                    if (prefs.getBoolean("subtitle_contrast", false)) {
                        subtitleView.setApplyEmbeddedStyles(false)
                        subtitleView.setStyle(
                            CaptionStyleCompat(
                                Color.WHITE,
                                Color.BLACK,
                                Color.TRANSPARENT,
                                CaptionStyleCompat.EDGE_TYPE_NONE,
                                Color.BLACK,
                                null
                            )
                        )
                    }
                }
                // Per-channel track memory is applied after the global settings, so a remembered
                // audio or subtitle choice overrides them; a remembered subtitle of "off" disables
                // text tracks.
                val remembered = AppHelpers.parseTrackEntry(
                    applicationContext.getSharedPreferences("track_memory", MODE_PRIVATE)
                        .getString(AppHelpers.getChannelKey(entry), null)
                )
                if (remembered != null) {
                    val rememberedBuilder = newPlayer.trackSelectionParameters.buildUpon()
                    val audio = remembered.audio
                    if (audio != null) {
                        rememberedBuilder.setPreferredAudioLanguage(audio)
                    }
                    val subtitle = remembered.subtitles
                    if (subtitle != null) {
                        if (subtitle == "off") {
                            rememberedBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        } else {
                            rememberedBuilder.setPreferredTextLanguage(subtitle)
                            rememberedBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        }
                    }
                    newPlayer.trackSelectionParameters = rememberedBuilder.build()
                }
                PlayerDefaults.configure(newPlayer)
                // The view receives the bridge rather than the raw player, with the player set as
                // primary and target and an empty identity map for listeners.
                val bridge = PlayerBridge(newPlayer)
                bridge.primary = newPlayer
                bridge.owner = this
                bridge.listeners = IdentityHashMap<Any, Any>()
                bridge.target = newPlayer
                video.player = bridge
                val listener = PlaybackListener(
                    this, newPlayer, live, monitor, entry, channelId, source, database, failureSeen, session, token
                )
                playerListener = listener
                newPlayer.addListener(listener)
                // A new player needs its media item and saved start position; a handed-over player
                // already has its media loaded.
                if (handoffPlayer == null) {
                    val url = streamUrl ?: channel!!.url
                    newPlayer.setMediaItem(MediaItem.fromUri(url))
                    newPlayer.seekTo(position)
                    newPlayer.prepare()
                } else if (newPlayer.videoSize.width > 0) {
                    // A handed-over player is already rendering, so it counts as started.
                    monitor.accumulate()
                    // The started mark is set only once, and not on released stats.
                    if (!monitor.released && monitor.seekStartMs == null) {
                        monitor.seekStartMs = 0L
                        monitor.closed = true
                        monitor.ready = false
                        monitor.ended = false
                    }
                }
                newPlayer.prepare()
                newPlayer.playWhenReady = playWhenReady
                // Only live playback gets a watchdog coroutine; it runs in lifecycleScope and is
                // cancelled on stop, switch and handoff.
                if (live) {
                    liveMonitorJob = lifecycleScope.launch(
                        block = { LiveWatchdogTask(this@PlayerActivity, newPlayer, monitor, entry, channelId, source, live, database).run(this) }
                    )
                }
                // Assigned last, so isCurrentPlayer fails for this player until setup has
                // finished.
                player = newPlayer
                return
            }
        }
        finish()
    }

    /**
     * Offers a single-choice list of supported tracks of trackType. It returns early unless the
     * activity is started, a player and channel exist, and isSameSource confirms the stored source
     * is unchanged. Item 0 is "off" for subtitles or "auto" for audio, and choices[i] matches
     * label i + 1. With no supported tracks, a plain message dialog is shown instead.
     */
    fun showTrackDialog(trackType: Int) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        val current = player ?: return
        val entry = channel ?: return
        val database = (application as GrnApplication).repository
        val channelId = intent.getLongExtra("channel_id", -1L)
        val generation = runCatching { database.loadPair(channelId)?.first }.getOrNull()
        if (generation == null || !isSameSource(database, channelId, generation, entry)) return
        val choices = ArrayList<Pair<TrackGroup, Int>>()
        val labels = arrayListOf(
            getString(if (trackType == C.TRACK_TYPE_TEXT) R.string.subtitles_off else R.string.track_auto)
        )
        val matchingGroups = current.currentTracks.groups.filter { it.type == trackType }
        for (group in matchingGroups) {
            val trackGroup = group.mediaTrackGroup
            for (index in 0 until group.length) {
                if (group.isTrackSupported(index)) {
                    val format = group.getTrackFormat(index)
                    choices.add(Pair(trackGroup, index))
                    // The label falls back from the format's label to its language to "track N",
                    // where N is choices.size after the add, so the first unlabeled track is track
                    // 1.
                    var label = format.label ?: format.language ?: getString(R.string.track_number, choices.size)
                    if (trackType == C.TRACK_TYPE_AUDIO) {
                        val mimeType = format.sampleMimeType
                        val channelCount = format.channelCount
                        val knownCount = if (channelCount > 0) channelCount else null
                        val channelNames = channelLabels()
                        val parts = arrayListOf(label)
                        val details = listOfNotNull(
                            AppHelpers.getCodecName(mimeType),
                            AppHelpers.formatChannelLayout(knownCount, channelNames)
                        )
                        // Codec and channel-layout details are appended only when the label does
                        // not already contain them, ignoring case: "English" with AAC stereo
                        // becomes "English · <codec> · <layout>", while a label that already
                        // contains the codec name gets only the layout added.
                        for (detail in details.filter { !label.contains(it, ignoreCase = true) }) {
                            parts.add(detail)
                        }
                        label = parts.joinToString(" \u00b7 ")
                    }
                    labels.add(label)
                }
            }
        }
        if (choices.isEmpty()) {
            val builder = AlertDialog.Builder(this)
                .setTitle(if (trackType == C.TRACK_TYPE_AUDIO) R.string.audio_tracks else R.string.subtitle_tracks)
                .setMessage(R.string.tracks_unavailable)
                .setPositiveButton(android.R.string.ok, null)
            trackDialog?.dismiss()
            trackDialog = null
            val dialog = builder.create()
            trackDialog = dialog
            dialog.setOnDismissListener(TrackDialogDismiss(this, dialog, 1))
            dialog.show()
            return
        }
        val params = current.trackSelectionParameters
        val overriddenIndex = choices.indexOfFirst { (group, index) ->
            params.overrides[group]?.trackIndices?.contains(index) == true
        }
        val selectedIndex = choices.indexOfFirst { (group, index) ->
            current.currentTracks.groups.any { it.mediaTrackGroup == group && it.isTrackSelected(index) }
        }
        // When the track type is disabled the first item is checked. Otherwise an explicit
        // override wins (e.g. the override on choices[2] checks item 3). Subtitles fall back to
        // the track currently selected, while audio without an override checks "auto".
        val checkedItem = if (!params.disabledTrackTypes.contains(trackType)) {
            if (overriddenIndex >= 0) {
                overriddenIndex + 1
            } else if (trackType != C.TRACK_TYPE_AUDIO && selectedIndex >= 0) {
                selectedIndex + 1
            } else {
                0
            }
        } else {
            0
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(if (trackType == C.TRACK_TYPE_AUDIO) R.string.audio_tracks else R.string.subtitle_tracks)
            .setSingleChoiceItems(
                labels.toTypedArray(),
                checkedItem,
                TrackChoiceListener(this, entry, choices, current, trackType, database, channelId, generation)
            )
            .setNegativeButton(R.string.cancel, null)
        // Any earlier track dialog is dismissed before the new one is stored, so at most one is
        // referenced.
        trackDialog?.dismiss()
        trackDialog = null
        val dialog = builder.create()
        trackDialog = dialog
        dialog.setOnDismissListener(TrackDialogDismiss(this, dialog, 1))
        dialog.show()
    }

    /**
     * Automatic reload after connectivity returns. It acts only for a started, non-finishing
     * activity whose retries are exhausted, whose recovery panel is shown and whose player still
     * wants to play. Under the gate lock it allows at most three auto-resumes, at least 15 s
     * apart: a resume 10 s after the previous one is skipped, and a fourth is always skipped.
     */
    fun resumeAfterNetworkBack() {
        val current = player
        if (current == null || isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (retryStatusRes != R.string.retry_exhausted) return
        if (!recoveryPanel.isShown || !current.playWhenReady) return
        synchronized(networkGate) {
            val now = SystemClock.elapsedRealtime()
            if (networkGate.autoResumes >= 3) return
            val lastResume = networkGate.lastAutoResumeAt
            if (lastResume != null && now - lastResume < 15_000L) return
            networkGate.autoResumes++
            networkGate.lastAutoResumeAt = now
            // Clearing onlineSince makes the recently-online check in handlePlaybackFailure false
            // until networkGate sets it again.
            networkGate.onlineSince = null
        }
        Toast.makeText(this, R.string.network_back_resuming, Toast.LENGTH_SHORT).show()
        togglePlayback(true, forceReload = true)
    }

    /**
     * The quick favorite icon mirrors the favorite button: selected when the button offers
     * removal, with the button's text as its description, and enabled only when the button is
     * enabled and the current channel is allowed. Returns early if the quick row has not been
     * built yet.
     */
    fun updateFavoriteState() {
        if (!this::favoriteQuick.isInitialized) return
        favoriteQuick.isSelected = favorite.text == getString(R.string.remove_favorite)
        favoriteQuick.contentDescription = favorite.text
        favoriteQuick.isEnabled = favorite.isEnabled && channel?.let { isChannelAllowed(it) } == true
    }

    fun updateSubtitlePadding() {
        val subtitleView = video.subtitleView ?: return
        // While controls are visible, subtitles are lifted by the smaller of 92 dp and a quarter
        // of the video height: at density 2 with a 600 px video that is min(184, 150) = 150, plus
        // the bottom inset.
        val bottomPadding = subtitleBottomInset + if (controlsVisible) {
            minOf(DialogViews.dpToPx(this, 92), video.height / 4)
        } else {
            0
        }
        // Padding is changed only when the value differs, which avoids a relayout on every call.
        if (subtitleView.paddingBottom != bottomPadding) {
            subtitleView.setPadding(
                subtitleView.paddingLeft,
                subtitleView.paddingTop,
                subtitleView.paddingRight,
                bottomPadding
            )
        }
    }

    /**
     * Queues a channel step for non-archive live playback while started; steps beyond five waiting
     * ones are dropped. A new worker coroutine starts only when none is active, so one worker
     * drains the queue.
     */
    fun queueChannelSwitch(step: Int) {
        if (channel?.kind == "live" && intent.getLongExtra("archive_start", -1L) < 0L &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            if (pendingKeys.size < 5) {
                pendingKeys.addLast(step)
                val job = channelSwitchJob
                if (job == null || !job.isActive) {
                    channelSwitchJob = lifecycleScope.launch { ChannelSwitchTask(this@PlayerActivity, 4)(this) }
                }
            }
        }
    }

    /**
     * Wide mode sets retry and back side by side with equal weights and a 12 dp gap, in a panel at
     * most 560 dp wide (or screen width minus 48 dp) placed near the top with a 72 dp top margin.
     * Narrow mode stacks both buttons at full width, with the panel centred and filling the width.
     */
    fun setRecoveryLayout(wide: Boolean) {
        if (wideRecoveryLayout == wide) return
        wideRecoveryLayout = wide
        recoveryActions.orientation = if (!wide) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        val retryParams = retryPlayback.layoutParams as LinearLayout.LayoutParams
        retryParams.width = if (wide) 0 else -1
        retryParams.weight = if (wide) 1f else 0f
        retryParams.bottomMargin = if (wide) 0 else DialogViews.dpToPx(this, 12)
        retryParams.marginEnd = if (wide) DialogViews.dpToPx(this, 12) else 0
        val backParams = recoveryBack.layoutParams as LinearLayout.LayoutParams
        backParams.width = if (!wide) -1 else 0
        backParams.weight = if (wide) 1f else 0f
        val panelWidth = if (wide) {
            minOf(DialogViews.dpToPx(this, 560), resources.displayMetrics.widthPixels - DialogViews.dpToPx(this, 48))
        } else {
            -1
        }
        val panelGravity = if (wide) Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
        val panelParams = FrameLayout.LayoutParams(panelWidth, -2, panelGravity)
        panelParams.marginStart = DialogViews.dpToPx(this, 24)
        panelParams.marginEnd = DialogViews.dpToPx(this, 24)
        if (wide) {
            panelParams.topMargin = DialogViews.dpToPx(this, 72)
        }
        recoveryPanel.layoutParams = panelParams
    }

    /**
     * Supplies the localised mono, stereo and surround words used when audio track labels are
     * built.
     */
    fun channelLabels(): ChannelLayoutLabels {
        val mono = getString(R.string.track_channels_mono)
        val stereo = getString(R.string.track_channels_stereo)
        val surround = getString(R.string.track_channels_surround)
        return ChannelLayoutLabels(mono, stereo, surround, PlayerCallbacks(this, 2))
    }

    /**
     * Builds a ParentalControl on each call and checks the entry's group and adult flag, so
     * current settings apply every time.
     */
    fun isChannelAllowed(entry: MediaEntry): Boolean = ParentalControl(this).isAllowed(entry.group, entry.adult)

    /**
     * The windowed video height depends on display metrics, so the layout is reapplied after a
     * configuration change; this is skipped before onCreate has built the root.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (this::playbackRoot.isInitialized) {
            setFullscreen(isFullscreen, false)
        }
    }

    /**
     * Restores saved playback fields, then builds the view tree in code: header, player view with
     * overlay, loading logo, recovery panel, hidden option buttons, options icon and quick-action
     * row inside the controller. It then starts the settings watcher, registers the back callback,
     * applies the initial fullscreen mode and launches setupPlayer with the saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved channel id greater than 0 is written back into the intent, so every later lookup
        // that reads the channel_id extra sees the channel that was playing, even after
        // switchChannel changed it.
        if (savedInstanceState != null) {
            val savedChannelId = savedInstanceState.getLong("playing_channel_id")
            if (savedChannelId > 0L) {
                intent.putExtra("channel_id", savedChannelId)
            }
        }
        position = savedInstanceState?.getLong("position") ?: 0L
        playWhenReady = savedInstanceState?.getBoolean("playing") ?: true
        historyRecordingToken = savedInstanceState?.getString("history_recording_token")
        historyRecordingIdentity = savedInstanceState?.getString("history_recording_identity")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The window draws behind the system bars; the root's inset listener supplies any padding
        // that is needed.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        val root = PlaybackRootLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(DialogViews.panelColor)
        root.setPadding(0, 0, 0, 0)
        playbackRoot = root
        ViewCompat.setOnApplyWindowInsetsListener(root, PlayerViewCallbacks(this))
        val headerContent = LinearLayout(this)
        headerContent.orientation = LinearLayout.VERTICAL
        val header = LimitedScrollView(this)
        header.addView(headerContent)
        playbackHeader = header
        root.addOnLayoutChangeListener(LayoutSync(header, root, 2))
        val titleRow = LinearLayout(this)
        titleRow.gravity = Gravity.CENTER_VERTICAL
        val brand = ImageView(this)
        brand.setImageResource(R.drawable.ic_grn_brand)
        brand.scaleType = ImageView.ScaleType.FIT_CENTER
        brand.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        brand.isFocusable = false
        brand.tag = "player_brand"
        val brandParams = LinearLayout.LayoutParams(DialogViews.dpToPx(this, 24), DialogViews.dpToPx(this, 24))
        brandParams.marginEnd = DialogViews.dpToPx(this, 10)
        titleRow.addView(brand, brandParams)
        val titleView = DialogViews.createBodyText(this, "", 20f, 4)
        DialogViews.makeHeading(titleView)
        title = titleView
        titleRow.addView(titleView, LinearLayout.LayoutParams(0, -2, 1f))
        val clock = HeaderClock.create(this)
        val clockParams = LinearLayout.LayoutParams(-2, -2)
        clockParams.marginEnd = DialogViews.dpToPx(this, 64)
        titleRow.addView(clock, clockParams)
        headerContent.addView(titleRow)
        val statusView = DialogViews.createTextView(this, getString(R.string.connecting), 13f, DialogViews.hintColor)
        // A polite live region lets accessibility services announce status changes such as
        // connecting or retry messages.
        statusView.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        status = statusView
        headerContent.addView(statusView)
        guideSummary = DialogViews.createTextView(this, "", 12f, DialogViews.hintColor)
        headerContent.addView(guideSummary)
        val playerView = GrnPlayerView(this)
        playerView.useController = true
        // The controller appears only on request, and the built-in buffering spinner is off
        // because the overlay's loading logo is used instead.
        playerView.controllerAutoShow = false
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        val accessibilityManager = getSystemService(AccessibilityManager::class.java)
        var timeout = 5000
        // On Android Q and newer the accessibility-recommended timeout is used only when it is at
        // least 5000 ms, e.g. a 10 s preference gives 10 000, while a shorter result keeps the
        // 5000 ms default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && accessibilityManager != null) {
            val recommended = accessibilityManager.getRecommendedTimeoutMillis(
                5000,
                AccessibilityManager.FLAG_CONTENT_TEXT or AccessibilityManager.FLAG_CONTENT_CONTROLS
            )
            if (recommended >= 5000) {
                timeout = recommended
            }
        }
        controllerTimeout = timeout
        playerView.controllerShowTimeoutMs = timeout
        playerView.setShowPreviousButton(false)
        playerView.setShowNextButton(false)
        playerView.findViewById<View>(R.id.exo_settings)?.visibility = View.GONE
        playerView.setFullscreenButtonClickListener(PlayerViewCallbacks(this))
        video = playerView
        root.addView(playerView, LinearLayout.LayoutParams(-1, 0, 1f))
        video.addOnLayoutChangeListener(LayoutWatcher(this, 0))
        // The overlay frame is required for the logo, recovery panel, header and options icon;
        // checkNotNull throws if the view has none.
        val overlay = checkNotNull(video.overlayFrameLayout)
        val logo = LoadingLogo(this, if (DialogViews.isTelevision(this)) 88 else 64, true)
        logo.visibility = View.GONE
        playbackLoadingLogo = logo
        overlay.addView(logo, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        val panel = DialogViews.createCard(this)
        panel.visibility = View.GONE
        val panelTitle = DialogViews.createBodyText(this, getString(R.string.retry_exhausted), 16f, 4)
        DialogViews.makeHeading(panelTitle)
        recoveryTitle = panelTitle
        DialogViews.addBottomSpaced(panel, panelTitle)
        val panelDetail = DialogViews.createBodyText(this, "", 14f, 4)
        panelDetail.visibility = View.GONE
        recoveryDetail = panelDetail
        DialogViews.addBottomSpaced(panel, panelDetail)
        retryPlayback = DialogViews.createButton(this, R.string.retry, PlayerAction(this, 13))
        recoveryBack = outlinedButton(R.string.playback_back_to_guide, PlayerAction(this, 14))
        val actionsRow = LinearLayout(this)
        actionsRow.addView(retryPlayback, LinearLayout.LayoutParams(-1, -2))
        actionsRow.addView(recoveryBack, LinearLayout.LayoutParams(-1, -2))
        recoveryActions = actionsRow
        panel.addView(actionsRow, LinearLayout.LayoutParams(-1, -2))
        recoveryPanel = panel
        val panelParams = FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)
        panelParams.marginStart = DialogViews.dpToPx(this, 24)
        panelParams.marginEnd = DialogViews.dpToPx(this, 24)
        overlay.addView(panel, panelParams)
        // Applies the narrow layout once at creation, which also sets wideRecoveryLayout from null
        // to false.
        setRecoveryLayout(false)
        overlay.addOnLayoutChangeListener(LayoutWatcher(this, 1))
        header.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(210, 14, 20, 30), Color.TRANSPARENT)
        )
        header.setPadding(
            DialogViews.dpToPx(this, 16),
            DialogViews.dpToPx(this, 8),
            DialogViews.dpToPx(this, 80),
            DialogViews.dpToPx(this, 8)
        )
        overlay.addView(header, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        // The order in which buttons are added below is the order showOptionsDialog lists them in.
        val actions = LinearLayout(this)
        optionActions = actions
        // Channel, seek, guide, restart and next-episode buttons start hidden;
        // updateChannelControls and other code show those that fit the content.
        val previousButton = DialogViews.createButton(this, R.string.channel_previous, PlayerAction(this, 16))
        previousButton.visibility = View.GONE
        previousChannel = previousButton
        val nextButton = DialogViews.createButton(this, R.string.channel_next, PlayerAction(this, 17))
        nextButton.visibility = View.GONE
        nextChannel = nextButton
        val lastButton = DialogViews.createButton(this, R.string.channel_last, PlayerAction(this, 18))
        lastButton.visibility = View.GONE
        lastChannelButton = lastButton
        DialogViews.addWeighted(actions, previousChannel, 0f)
        DialogViews.addWeighted(actions, nextChannel, 0f)
        DialogViews.addWeighted(actions, lastChannelButton, 0f)
        pause = DialogViews.createButton(this, R.string.play, PlayerAction(this, 8))
        fullscreenButton = outlinedButton(R.string.player_fullscreen, PlayerAction(this, 15))
        fullscreenButton.visibility = View.GONE
        DialogViews.addWeighted(actions, fullscreenButton, 0f)
        val retryButton = outlinedButton(R.string.retry, PlayerAction(this, 21))
        val rewindButton = DialogViews.createButton(this, R.string.jump_back, PlayerAction(this, 23))
        rewindButton.visibility = View.GONE
        rewind = rewindButton
        val forwardButton = DialogViews.createButton(this, R.string.jump_forward, PlayerAction(this, 24))
        forwardButton.visibility = View.GONE
        forward = forwardButton
        DialogViews.addWeighted(actions, rewind, 0f)
        DialogViews.addWeighted(actions, forward, 0f)
        val audioButton = outlinedButton(R.string.audio_tracks, PlayerAction(this, 25))
        DialogViews.addWeighted(actions, audioButton, 0f)
        (audioButton.layoutParams as LinearLayout.LayoutParams).leftMargin = DialogViews.dpToPx(this, 12)
        DialogViews.addWeighted(actions, outlinedButton(R.string.subtitle_tracks, PlayerAction(this, 26)), 0f)
        val guideButton = DialogViews.createButton(this, R.string.epg, PlayerAction(this, 27))
        guideButton.visibility = View.GONE
        guide = guideButton
        DialogViews.addWeighted(actions, guideButton, 0f)
        favorite = DialogViews.createButton(this, R.string.add_favorite, PlayerAction(this, 28))
        DialogViews.addWeighted(actions, favorite, 0f)
        val restartButton = DialogViews.createButton(this, R.string.restart_playback, PlayerAction(this, 0))
        restartButton.visibility = View.GONE
        restart = restartButton
        DialogViews.addWeighted(actions, restartButton, 0f)
        nextEpisode = DialogViews.createButton(this, R.string.next_episode, PlayerAction(this, 1))
        nextEpisode.visibility = View.GONE
        DialogViews.addWeighted(actions, nextEpisode, 0f)
        DialogViews.addWeighted(actions, retryButton, 0f)
        DialogViews.addWeighted(actions, outlinedButton(R.string.playback_info_title, PlayerAction(this, 2)), 0f)
        sleepButton = outlinedButton(R.string.sleep_timer, PlayerAction(this, 3))
        DialogViews.addWeighted(actions, sleepButton, 0f)
        DialogViews.addWeighted(actions, DialogViews.createButton(this, R.string.back_channels, PlayerAction(this, 4)), 0f)
        // Options icon fixed at the overlay's top-end corner; it is the only overlay control that
        // opens the options dialog.
        val optionsIcon = ImageButton(this)
        optionsIcon.id = View.generateViewId()
        optionsIcon.setImageResource(R.drawable.ic_player_options)
        optionsIcon.contentDescription = getString(R.string.player_options)
        optionsIcon.background = DialogViews.iconBackground(this)
        optionsIcon.setPadding(
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12)
        )
        optionsIcon.isFocusable = true
        optionsIcon.setOnClickListener { showOptionsDialog() }
        optionsButton = optionsIcon
        // playbackControls and optionsButton refer to the same view.
        playbackControls = optionsIcon
        val optionsParams = FrameLayout.LayoutParams(
            DialogViews.dpToPx(this, 48),
            DialogViews.dpToPx(this, 48),
            Gravity.TOP or Gravity.END
        )
        optionsParams.topMargin = DialogViews.dpToPx(this, 8)
        optionsParams.marginEnd = DialogViews.dpToPx(this, 16)
        overlay.addView(optionsIcon, optionsParams)
        val quickRow = LinearLayout(this)
        quickRow.gravity = Gravity.CENTER_VERTICAL
        previousQuick = addQuickAction(
            quickRow,
            R.drawable.ic_player_previous_channel,
            R.string.channel_previous,
            "player_quick_previous",
            PlayerAction(this, 5)
        )
        nextQuick = addQuickAction(
            quickRow,
            R.drawable.ic_player_next_channel,
            R.string.channel_next,
            "player_quick_next",
            PlayerAction(this, 6)
        )
        lastQuick = addQuickAction(
            quickRow,
            R.drawable.ic_player_last_channel,
            R.string.channel_last,
            "player_quick_last",
            PlayerAction(this, 7)
        )
        // In right-to-left layouts the row is mirrored, so the explicit left and right focus
        // neighbours are swapped to match what the user sees.
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            previousQuick.nextFocusLeftId = nextQuick.id
            nextQuick.nextFocusRightId = previousQuick.id
        } else {
            previousQuick.nextFocusRightId = nextQuick.id
            nextQuick.nextFocusLeftId = previousQuick.id
        }
        addQuickAction(
            quickRow,
            R.drawable.ic_player_audio,
            R.string.audio_tracks,
            "player_quick_audio",
            PlayerAction(this, 9)
        )
        addQuickAction(
            quickRow,
            R.drawable.ic_player_subtitles,
            R.string.subtitle_tracks,
            "player_quick_subtitles",
            PlayerAction(this, 10)
        )
        favoriteQuick = addQuickAction(
            quickRow,
            R.drawable.ic_filter_favorite,
            R.string.add_favorite,
            "player_quick_favorite",
            PlayerAction(this, 11)
        )
        val quickScroll = HorizontalScrollView(this)
        quickScroll.tag = "player_quick_actions"
        quickScroll.isFocusable = false
        quickScroll.isHorizontalScrollBarEnabled = false
        quickScroll.isFillViewport = true
        val quickBackground = GradientDrawable()
        quickBackground.setColor(-1728053248)
        quickBackground.cornerRadius = DialogViews.dpToPx(this, 16).toFloat()
        quickScroll.background = quickBackground
        quickScroll.addView(quickRow, FrameLayout.LayoutParams(-2, -1))
        quickActions = quickScroll
        // The quick row is added inside the controller view, so it shows and hides together with
        // the player controls.
        val controller = checkNotNull(video.findViewById<View>(R.id.exo_controller)) as ViewGroup
        // Width is at most 312 dp and never wider than the screen minus 32 dp;
        // updateChannelControls recalculates it per content type.
        val quickParams = FrameLayout.LayoutParams(
            minOf(DialogViews.dpToPx(this, 312), resources.displayMetrics.widthPixels - DialogViews.dpToPx(this, 32)),
            DialogViews.dpToPx(this, 48),
            Gravity.BOTTOM or Gravity.END
        )
        quickParams.bottomMargin = DialogViews.dpToPx(this, 96)
        quickParams.marginEnd = DialogViews.dpToPx(this, 16)
        controller.addView(quickActions, quickParams)
        // The channel quick buttons stay hidden until updateChannelControls finds live content.
        previousQuick.visibility = View.GONE
        nextQuick.visibility = View.GONE
        lastQuick.visibility = View.GONE
        updateFavoriteState()
        // Keeps the overlay above the player's other children so the header, panel and options
        // icon are drawn on top.
        overlay.bringToFront()
        video.setControllerVisibilityListener(PlayerViewCallbacks(this))
        setContentView(root)
        val settings = (application as GrnApplication).settings
        val onSettingsChanged = PlayerAction(this, 12)
        lifecycleScope.launch(block = SettingsWatch(this, settings, onSettingsChanged, null, 12))
        video.requestFocus()
        // Registered disabled; setFullscreen turns it on only in fullscreen.
        fullscreenBack = onBackPressedDispatcher.addCallback(this, false) { PlayerCallback(this@PlayerActivity, 0)(this) }
        // Without saved state the screen opens in fullscreen.
        setFullscreen(savedInstanceState?.getBoolean("fullscreen") ?: true, false)
        video.showController()
        lifecycleScope.launch { setupPlayer(this@PlayerActivity, savedInstanceState) }
        lifecycleScope.launch(block = androidx.lifecycle.i0_2(this, null, 20))
    }

    /**
     * D-pad handling runs first so a hidden controller can consume up/down. Menu opens the options
     * dialog on the first press only. Last-channel and channel up/down are consumed only for
     * non-archive live playback and queue steps 0, 1 and -1; media play/pause keys map to
     * togglePlayback. Key repeats of consumed keys are swallowed without action.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (handleDpadKey(event)) return true
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.repeatCount == 0) {
                showOptionsDialog()
            }
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_LAST_CHANNEL) {
            if (channel?.kind == "live" && intent.getLongExtra("archive_start", -1L) < 0L) {
                if (event.repeatCount == 0) {
                    queueChannelSwitch(0)
                }
                return true
            }
        }
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (channel?.kind == "live" && intent.getLongExtra("archive_start", -1L) < 0L) {
                if (event.repeatCount == 0) {
                    queueChannelSwitch(if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) 1 else -1)
                }
                return true
            }
        }
        if (setOf(
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE
            ).contains(keyCode)
        ) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY -> togglePlayback(true)
                KeyEvent.KEYCODE_MEDIA_PAUSE -> togglePlayback(false)
                else -> togglePlayback()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("fullscreen", isFullscreen)
        outState.putLong("playing_channel_id", intent.getLongExtra("channel_id", -1L))
        // A running player's live position and play state are saved; otherwise the values stored
        // on stop are kept.
        outState.putLong("position", player?.currentPosition ?: position)
        outState.putBoolean("playing", player?.playWhenReady ?: playWhenReady)
        outState.putString("history_recording_token", historyRecordingToken)
        outState.putString("history_recording_identity", historyRecordingIdentity)
        super.onSaveInstanceState(outState)
    }

    /**
     * Registers this activity with the sleep session, connects network monitoring once, and checks
     * that the channel still exists and is allowed. Then controls are refreshed, the player is
     * started and a missing guide summary is loaded for live playback. A channel id with no
     * generation finishes the activity, and a locked entry shows the parental lock and returns
     * before playback.
     */
    override fun onStart() {
        super.onStart()
        (application as GrnApplication).backend.active = true
        val sleepSession = (application as GrnApplication).sleepSession
        @Suppress("UNCHECKED_CAST")
        (sleepSession.holder as LinkedHashMap<Any, Any>)[this] = PlayerAction(this, 22)
        if (networkCallback == null) {
            val connectivity = getSystemService(ConnectivityManager::class.java)
            if (connectivity != null) {
                networks.clear()
                // If reading the capabilities throws, the network is assumed validated (default
                // true), so a failed check does not block playback.
                val validated = runCatching {
                    val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                    capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }.getOrDefault(true)
                networkGate.setOnline(validated)
                val callback = NetworkWatcher(this)
                // When registration fails the callback is not kept and networkCallback stays null,
                // so the next onStart tries again.
                val registered = runCatching { connectivity.registerDefaultNetworkCallback(callback) }
                if (registered.isSuccess) {
                    networkCallback = callback
                }
            }
        }
        if (channel != null) {
            val generation = (application as GrnApplication).repository
                .generationOf(intent.getLongExtra("channel_id", -1L))
            if (generation == null) {
                finish()
                return
            }
        }
        val entry = channel
        if (entry != null && !ParentalControl(this).isAllowed(entry.group, entry.adult)) {
            showParentalLock()
            return
        }
        pause.isEnabled = true
        favorite.isEnabled = true
        title.text = channel?.name ?: ""
        updateChannelControls()
        val current = channel
        if (current != null) {
            val channelId = intent.getLongExtra("channel_id", -1L)
            // Per-channel state is refreshed in a coroutine so repository work does not block
            // onStart.
            lifecycleScope.launch { ChannelStateTask(2, channelId, this@PlayerActivity, current)() }
        }
        startPlayback()
        if (channel?.kind == "live" && intent.getLongExtra("archive_start", -1L) < 0L) {
            if (guideSummary.text.isEmpty()) {
                loadGuideSummary()
            }
        }
    }

    /**
     * Undoes onStart: the sleep session entry and network callback are removed, dialogs and jobs
     * are closed, progress is saved before the player is released, and position and play state are
     * kept for the next onStart. backend.active is cleared only when no handoff is pending,
     * because handOffToGuide already cleared it.
     */
    override fun onStop() {
        @Suppress("UNCHECKED_CAST")
        ((application as GrnApplication).sleepSession.holder as LinkedHashMap<Any, Any>).remove(this)
        val callback = networkCallback
        if (callback != null) {
            networkCallback = null
            runCatching {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
            }
        }
        focusRestore = null
        optionsDialog?.dismiss()
        optionsDialog = null
        trackDialog?.dismiss()
        trackDialog = null
        channelSwitchJob?.cancel()
        pendingKeys.clear()
        guideSummaryJob?.cancel()
        liveMonitorJob?.cancel()
        recoveryJob?.cancel()
        saveProgress()
        playbackStats?.let {
            it.accumulate()
            it.released = true
        }
        val current = player
        if (current != null) {
            position = current.currentPosition
            playWhenReady = current.playWhenReady
            current.release()
        }
        player = null
        video.player = null
        resumeTarget = null
        if (!handoffPending) {
            (application as GrnApplication).backend.active = false
        }
        playerListener = null
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // While fullscreen, the bars are hidden again each time the window regains focus, because
        // a dialog or a swipe may have shown them.
        if (hasFocus && isFullscreen && this::playbackRoot.isInitialized) {
            WindowInsetsControllerCompat(window, playbackRoot).hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * True only when candidate is the current player, the activity is started, and the repository
     * still returns the stored pair with an equal entry that passes the parental check. A locked
     * entry stops the player and shows the lock; a changed or missing source stops it, shows a
     * toast and finishes the activity. Not being started or having no target returns false with no
     * side effects.
     */
    fun isCurrentPlayer(candidate: ExoPlayer): Boolean {
        if (player !== candidate || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return false
        val target = resumeTarget ?: return false
        val entry = channel ?: return false
        val channelId = intent.getLongExtra("channel_id", -1L)
        val current = runCatching { (application as GrnApplication).repository.loadPair(channelId) }.getOrNull()
        if (current != null) {
            val currentEntry = current.second
            if (current == target && currentEntry == entry) {
                if (!isChannelAllowed(currentEntry)) {
                    recoveryJob?.cancel()
                    candidate.pause()
                    candidate.stop()
                    showParentalLock()
                    return false
                }
                return true
            }
        }
        recoveryJob?.cancel()
        candidate.pause()
        candidate.stop()
        Toast.makeText(this, R.string.playback_source_changed, Toast.LENGTH_SHORT).show()
        finish()
        return false
    }

    fun updateChannelControls() {
        // Non-archive live shows channel switching; any other content, including archive playback
        // of a live channel, shows rewind, forward and restart. The guide button shows for every
        // "live" kind, archive or not.
        val live = channel?.kind == "live" && intent.getLongExtra("archive_start", -1L) < 0L
        val seekable = channel != null && !live
        previousChannel.visibility = if (live) View.VISIBLE else View.GONE
        nextChannel.visibility = previousChannel.visibility
        lastChannelButton.visibility = previousChannel.visibility
        rewind.visibility = if (seekable) View.VISIBLE else View.GONE
        forward.visibility = rewind.visibility
        restart.visibility = rewind.visibility
        guide.visibility = if (channel?.kind == "live") View.VISIBLE else View.GONE
        previousQuick.visibility = previousChannel.visibility
        nextQuick.visibility = nextChannel.visibility
        lastQuick.visibility = previousChannel.visibility
        val quickParams = quickActions.layoutParams as FrameLayout.LayoutParams
        // Live content gets a 312 dp quick row and other content 156 dp, both limited to the
        // screen width minus 32 dp and never below 48 dp: at density 2 on a 300 px screen the
        // limit is 236 px, above the 96 px minimum.
        val requested = minOf(
            DialogViews.dpToPx(this, if (live) 312 else 156),
            resources.displayMetrics.widthPixels - DialogViews.dpToPx(this, 32)
        )
        val minimum = DialogViews.dpToPx(this, 48)
        quickParams.width = if (requested < minimum) minimum else requested
        quickActions.layoutParams = quickParams
        updateFavoriteState()
    }

    /**
     * A new history token is requested only when the entry's uniqueKey differs from the stored
     * identity; if the repository throws, the token becomes null and saveProgress records nothing
     * for this entry.
     */
    fun updateQueryToken(entry: MediaEntry) {
        if (historyRecordingIdentity == entry.uniqueKey()) return
        historyRecordingIdentity = entry.uniqueKey()
        historyRecordingToken = runCatching {
            (application as GrnApplication).repository.newHistoryToken()
        }.getOrNull()
    }

    /**
     * Returns true when the key event was consumed. A key already consumed is swallowed until its
     * ACTION_UP clears pendingKeyCode. Otherwise, if the controller is fully visible, the event
     * passes on. With no dialog open, an up or down key brings back the hidden controller: its
     * down event records the key code, and repeats and the release are swallowed.
     */
    fun handleDpadKey(event: KeyEvent): Boolean {
        val pending = pendingKeyCode
        val keyCode = event.keyCode
        if (pending == null || pending != keyCode) {
            if (controlsVisible) {
                if (!this::video.isInitialized) return false
                if (video.isControllerFullyVisible) return false
            }
            // While the controller is hidden, up/down only bring it back.
            if (optionsDialog == null && trackDialog == null &&
                setOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN).contains(event.keyCode)
            ) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    pendingKeyCode = event.keyCode
                    video.showController()
                }
                return true
            }
            return false
        }
        if (event.action == KeyEvent.ACTION_UP) {
            pendingKeyCode = null
        }
        return true
    }

    fun hideNextEpisode() {
        val hadFocus = nextEpisode.hasFocus()
        // A view set to GONE loses focus, so focus moves to the video if this button held it.
        nextEpisode.visibility = View.GONE
        if (hadFocus) {
            video.requestFocus()
        }
    }

    /**
     * Cancels any earlier load, clears the old text, and fetches the summary for the current
     * channel in lifecycleScope.
     */
    fun loadGuideSummary() {
        val entry = channel ?: return
        val channelId = intent.getLongExtra("channel_id", -1L)
        val app = application as GrnApplication
        val database = app.repository
        guideSummaryJob?.cancel()
        guideSummary.text = ""
        guideSummaryJob = lifecycleScope.launch { GuideSummaryUpdater(this@PlayerActivity, entry, channelId, database, app).update() }
    }

    /**
     * Passes the running live player to the application so the guide can keep showing it, then
     * finishes with the handoff key in the result. It requires non-archive, allowed live content
     * with a stored generation and a positive channel id. Jobs are cancelled and progress saved
     * before the player is checked; if isCurrentPlayer fails, it returns false without a handoff.
     */
    fun handOffToGuide(): Boolean {
        val entry = channel ?: return false
        val target = resumeTarget ?: return false
        val generation = target.first ?: return false
        if (entry.kind != "live" || intent.getLongExtra("archive_start", -1L) >= 0L || !isChannelAllowed(entry)) {
            return false
        }
        val channelId = intent.getLongExtra("channel_id", -1L).takeIf { it > 0L } ?: return false
        recoveryJob?.cancel()
        channelSwitchJob?.cancel()
        pendingKeys.clear()
        guideSummaryJob?.cancel()
        liveMonitorJob?.cancel()
        saveProgress()
        playbackStats?.let {
            it.accumulate()
            it.released = true
        }
        val current = player
        if (current != null && isCurrentPlayer(current)) {
            val app = application as GrnApplication
            val source = resumeTarget
            if (source != null) {
                // The listener and view are detached so this activity no longer reacts to or draws
                // the held player, and player is nulled so onStop does not release it.
                playerListener?.let { current.removeListener(it) }
                playerListener = null
                video.player = null
                player = null
                handoffPending = true
                val handoffKey = app.liveHandoff.holdPlayer(channelId, source, app.repository.liveSession()!!, current)
                resumeTarget = null
                (application as GrnApplication).backend.active = false
                // The result carries the handoff key with the channel and generation;
                // startPlayback later reads a "live_handoff" extra to take a held player back.
                setResult(
                    RESULT_OK,
                    Intent().putExtra("channel_id", channelId)
                        .putExtra("preview_channel_id", channelId)
                        .putExtra("preview_generation", generation)
                        .putExtra("live_handoff", handoffKey)
                )
                finish()
                return true
            }
        }
        return false
    }

    fun updateSleepButton() {
        val timer = (application as GrnApplication).sleepSession.target as SleepTimer
        val minutes: Int? = synchronized(timer) {
            // Remaining time is rounded up to whole minutes: 61 000 ms gives (61 000 + 59 999) /
            // 60 000 = 2, exactly 60 000 gives 1, and 1 ms gives 1; no remaining time shows the
            // plain label.
            timer.remainingMillis()?.let { ((it.toLong() + 59_999L) / 60_000L).toInt() }
        }
        sleepButton.text = if (minutes != null) {
            getString(R.string.sleep_timer_running, minutes)
        } else {
            getString(R.string.sleep_timer)
        }
    }

    /**
     * A target saved under another focus generation or channel, or while finishing, is dropped.
     * Focus is requested only when the window has focus, the view is shown and the recovery panel
     * is not. With clear false the target stays for a later attempt.
     */
    fun restoreFocus(clear: Boolean) {
        val target = focusRestore ?: return
        val view = target.view
        if (target.generation != focusGeneration || intent.getLongExtra("channel_id", -1L) != target.channelId ||
            isFinishing
        ) {
            focusRestore = null
            return
        }
        if (hasWindowFocus() && view.isShown && !recoveryPanel.isShown) {
            view.requestFocus()
        }
        if (clear) {
            focusRestore = null
        }
    }

    companion object {
        /**
         * Replaces the player's media with url and prepares it. Live streams pass C.TIME_UNSET so
         * the player starts at its default position; other content restarts at the player's
         * current position.
         */
        fun setMediaSource(player: ExoPlayer, url: String, live: Boolean) {
            val startPositionMs = if (live) C.TIME_UNSET else player.currentPosition
            player.setMediaItem(MediaItem.fromUri(url), startPositionMs)
            player.prepare()
        }
    }
}
