/*
 * Runs one preview ExoPlayer for the live channel row currently selected in the activity. play
 * stops any existing preview and checks lifecycle, readiness, row identity and playability. It
 * then builds a request on the lifecycle scope and resolves the media item on the IO dispatcher. A
 * fresh player is attached only if the generation counter and the request are still current. Every
 * release and every handoff bumps generation, so an earlier start job or listener sees a mismatch
 * and backs off. play and stop must run on the main thread.
 */
package app.ui

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import app.background.ParentalLock
import app.backup.ChannelRow
import app.home.SourceChannel
import app.importstate.SourceHelper
import app.iptv.PlaybackBufferProfile
import app.listeners.ResultSupplier
import app.ui.PlayerListener as PreviewPlayerListener
import app.ui.UnsetTimeSource as RetryPolicy
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the preview ExoPlayer. Every start request is gated on [isSameRow] and
 * [isLiveRowPlayable]; [release] tears the player down and leaves preview stopped.
 */
class PreviewController(
    internal val activity: MainActivity,
    private val video: PlayerView,
    private val currentRowProvider: () -> ChannelRow?,
    private val readyCheck: () -> Boolean,
    internal val stateListener: (PlaybackState) -> Unit,
) {
    private val app = activity.application as GrnApplication
    private val networkPolicy = ParentalLock(activity)
    internal var player: ExoPlayer? = null
    private var playerListener: PreviewPlayerListener? = null
    /**
     * Holds the LoadRequest of the attached player, not a row; it is set and cleared together with
     * player.
     */
    private var pendingRow: LoadRequest? = null
    private var startJob: Job? = null
    internal var prepareJob: Job? = null
    private var retryJob: Job? = null
    /**
     * Captured by play as requestGeneration and given to the listener, so work started before a
     * stop can tell it is stale.
     */
    internal var generation = 0L
    /**
     * True from play until release or handoff; stopIfPlaying hands over a player only while this
     * is set.
     */
    private var preparing = false
    /**
     * Kept across a FAILED release and cleared by a release with any other state.
     */
    internal var errorCode: Int? = null
    /** The message of the last failure (a string resource), kept after a FAILED release. */
    internal val failureMessage: Int? get() = errorCode

    init {
        val scheduler = app.scheduler.value
        val callback = ResultSupplier(15, this)
        // The collector runs on lifecycleScope, so it ends with the activity.
        activity.lifecycleScope.launch { scheduler.collect(activity, callback) }
        video.setUseController(false)
        video.setKeepContentOnPlayerReset(false)
        activity.lifecycle.addObserver(LifecycleObserverImpl(this))
    }

    fun isRequestCurrent(row: ChannelRow, request: LoadRequest): Boolean {
        val repository = app.repository
        // A row with no stored pair cannot match any request.
        val entry = repository.loadPair(row.id) ?: return false
        if (entry != request.entry) return false
        val channel = entry.second
        // Every part must still match: if the active or selected source changed after the request
        // was built, the request is stale.
        return channel.uniqueKey() == request.fingerprint &&
            repository.activeSource() == request.source &&
            repository.selectedSource() == request.source &&
            isLiveRowPlayable(row, channel)
    }

    fun release(state: PlaybackState) {
        if (state != PlaybackState.FAILED) errorCode = null
        // Bumping generation first makes an in-flight start job fail its check after fetching,
        // even if cancellation has not reached it yet.
        generation++
        preparing = false
        startJob?.cancel()
        startJob = null
        prepareJob?.cancel()
        prepareJob = null
        retryJob?.cancel()
        retryJob = null
        val current = player
        // player is cleared before release is called, so nothing can reach the player while it is
        // being torn down.
        player = null
        playerListener?.let { current?.removeListener(it) }
        playerListener = null
        pendingRow = null
        video.player = null
        video.visibility = View.GONE
        // With no player attached, for example while the start job is still fetching, only the
        // state is reported and the backend flag is left alone.
        if (current == null) {
            stateListener(state)
            return
        }
        try {
            current.release()
        } catch (ignored: RuntimeException) {
            // A failed release still ends the preview.
        } finally {
            // The finally block clears the backend flag and reports the state even when release
            // throws.
            app.backend.active = false
            stateListener(state)
        }
    }

    /**
     * Returns the id from holdPlayer, or null when nothing was handed over.
     */
    fun stopIfPlaying(row: ChannelRow): String? {
        val current = player ?: return null
        val request = pendingRow ?: return null
        val entry = request.entry
        // Handoff needs a preparing player, the same selected row, and that row and its pending
        // channel still allowed.
        if (!preparing || !isSameRow(row) || !isLiveRowPlayable(row, entry.second)) return null
        // A player in error is not handed over; null is returned and the player stays attached.
        if (current.playerError != null) return null
        // Unlike release, backend.active is not reset and the player is not released, because its
        // new holder takes it over.
        generation++
        preparing = false
        startJob?.cancel()
        prepareJob?.cancel()
        retryJob?.cancel()
        playerListener?.let { current.removeListener(it) }
        playerListener = null
        player = null; pendingRow = null
        video.player = null
        // The still-running player is handed over instead of being released.
        val id = app.liveHandoff.holdPlayer(row.id, entry, request.first, current)
        stateListener(PlaybackState.STOPPED)
        return id
    }

    private fun isSameRow(row: ChannelRow): Boolean {
        // Every listed field must match, so a row with the same id but a changed name or group
        // counts as a different row.
        val current = currentRowProvider() ?: return false
        return current.id == row.id && current.name == row.name &&
            current.group == row.group && current.kind == row.kind && current.adult == row.adult
    }
    /**
     * canStart passes null for pendingChannel, so only the row itself is checked there.
     */
    internal fun isLiveRowPlayable(row: ChannelRow, pendingChannel: SourceChannel?): Boolean =
        row.kind == "live" && networkPolicy.isAllowed(row.group, row.adult) &&
            (pendingChannel == null || networkPolicy.isAllowed(pendingChannel.group, pendingChannel.adult))

    fun play(row: ChannelRow, requestKey: String?) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Preview requires the UI thread" }
        // stop reports STOPPED before PREPARING; if canStart then fails, the state stays STOPPED.
        stop()
        if (!canStart(row)) return
        val requestGeneration = generation
        preparing = true
        stateListener(PlaybackState.PREPARING)
        startJob = activity.lifecycleScope.launch {
            // A null request or a null media item ends the job without attaching a player.
            val request = app.repository.previewRequest(row, requestKey) ?: return@launch
            val mediaItem = fetchPlayback(row, request) ?: return@launch
            // Checked after the suspension: if generation was 4 at start and a stop made it 5, the
            // job exits here.
            if (generation != requestGeneration || !isRequestCurrent(row, request)) return@launch
            val exoPlayer = createPlayer()
            val listener = PreviewPlayerListener(requestGeneration, this@PreviewController, exoPlayer, row, request)
            player = exoPlayer
            playerListener = listener
            pendingRow = request
            exoPlayer.addListener(listener)
            video.player = exoPlayer
            video.visibility = View.VISIBLE
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            exoPlayer.play()
            app.backend.active = true
        }
    }

    fun stop() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Preview requires the UI thread" }
        release(PlaybackState.STOPPED)
    }

    internal fun canStart(row: ChannelRow): Boolean =
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            readyCheck() && isSameRow(row) &&
            isLiveRowPlayable(row, null)

    private fun createPlayer(): ExoPlayer {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("ValviTix/0.1")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
        val retryPolicy = RetryPolicy(0, 0)
        val activityManager =
            activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Low-RAM devices get the smaller profile: 15000 and 45000 with 16 MiB (16,777,216 bytes)
        // instead of 20000 and 60000 with 64 MiB (67,108,864 bytes).
        val bufferProfile = if (activityManager.isLowRamDevice) {
            PlaybackBufferProfile(15_000, 45_000, 16 * 1024 * 1024)
        } else {
            PlaybackBufferProfile(20_000, 60_000, 64 * 1024 * 1024)
        }
        val applicationContext = activity.applicationContext
        return ExoPlayer.Builder(
            applicationContext,
            DefaultRenderersFactory(applicationContext).setEnableDecoderFallback(true),
        )
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(30_000)
            .setLoadControl(AdaptiveLoadControl(bufferProfile, true))
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(activity.applicationContext)
                    .setDataSourceFactory(SourceHelper(2, httpFactory, ExtractorFactory(0)))
                    .setLoadErrorHandlingPolicy(retryPolicy)
            )
            .build()
    }

    private suspend fun fetchPlayback(row: ChannelRow, request: LoadRequest): MediaItem? =
        withContext(Dispatchers.IO) {
            // resolvePreview runs on the IO dispatcher, and its result comes back to the caller's
            // main-thread coroutine.
            app.repository.resolvePreview(row, request)
        }
}
