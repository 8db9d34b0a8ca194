/*
 * Runs one of seven coroutine bodies, chosen by the integer stored at construction, as a single
 * suspend function that takes a CoroutineScope. Each public constructor puts its arguments into
 * the six untyped fields in a fixed order and fixes the branch index. The matching branch in
 * invoke casts those fields back, so a branch must only be reached through the constructor that
 * fills its slots. The branches cover lifecycle-bound observation, player item resolution, cloud
 * pairing QR display, channel tile artwork, list management, PIN saving and live traffic polling.
 * Blocking work is sent to IO or Default dispatchers, and views are updated after switching back.
 */
package androidx.lifecycle

import android.app.AlertDialog
import android.graphics.Bitmap
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.valvitix.direct.R

import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.ParentalActivity

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import org.json.JSONObject

import app.CloudPairingTask
import app.ListManagementTask
import app.PlayerController
import app.PlayerUpdateBlock
import app.ui.TrafficSample
import app.TrialStatsBlock
import app.VpnTrial

import cloud.CloudTask

import media.Programme

import player.Channel
import player.PlayerItem

import service.CloudClient
import service.ContentFilter
import service.ServiceTask

import util.bundledArtworkRes

/**
 * Coroutine bodies for several screens; [caseIndex] selects which one runs.
 */
class l0_2 private constructor(
    private val caseIndex: Int,
    var first: Any?,
    var second: Any?,
    var primary: Any?,
    var secondary: Any?,
    var tertiary: Any?,
    val quaternary: Any?
) : suspend (CoroutineScope) -> Unit {

    /**
     * Slot order is second=dialog, primary=total label, secondary=activity, tertiary=download
     * label, quaternary=upload label. Index 6 has no explicit branch, so it runs the else branch,
     * the traffic polling loop.
     */
    constructor(
        dialog: AlertDialog,
        totalView: TextView,
        activity: HomeActivity,
        downloadView: TextView,
        uploadView: TextView
    ) : this(6, null, dialog, totalView, activity, downloadView, uploadView)

    /**
     * Builds branch 0: primary=lifecycle, secondary=target state, tertiary=scope,
     * quaternary=block.
     */
    constructor(
        lifecycle: Lifecycle,
        state: Lifecycle.State,
        scope: CoroutineScope,
        block: suspend CoroutineScope.() -> Unit
    ) : this(0, null, null, lifecycle, state, scope, block)

    /**
     * Builds branch 2, with only quaternary set to the activity.
     */
    constructor(activity: CloudManagementActivity) : this(2, null, null, null, null, null, activity)

    /**
     * Builds branch 3: primary=activity, secondary=tile image, tertiary=channel, quaternary=label
     * shown when no artwork loads.
     */
    constructor(
        activity: MainActivity,
        tileImage: ImageView,
        channel: Channel,
        label: TextView
    ) : this(3, null, null, activity, tileImage, channel, label)

    /**
     * The caller passes the index itself. Branch 4 reads first as the activity, second as the
     * dialog, primary as the list name, secondary as the input, and tertiary and quaternary as
     * strings. Branch 5 reads first as an AtomicBoolean, primary as the activity, secondary and
     * tertiary as the PIN fields, and quaternary as the PIN string.
     */
    constructor(
        owner: Any?,
        dialog: AlertDialog,
        target: Any?,
        input: EditText,
        extra: Any?,
        value: String,
        caseIndex: Int
    ) : this(caseIndex, owner, dialog, target, input, extra, value)

    /**
     * Builds branch 1. The refs in first, second and quaternary are shared with the caller, which
     * sees the writes the branch makes.
     */
    constructor(
        controller: PlayerController,
        generationRef: Ref.ObjectRef<String>,
        newGeneration: String,
        item: PlayerItem,
        resolvedItemRef: Ref.ObjectRef<PlayerItem>,
        changedFlag: Ref.BooleanRef
    ) : this(1, generationRef, resolvedItemRef, controller, newGeneration, item, changedFlag)

    /**
     * Each branch casts the fields back to the types its constructor stored. Passing the wrong
     * index for a set of arguments fails with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        when (caseIndex) {
            0 -> {
                val lifecycle = primary as Lifecycle
                // A destroyed lifecycle never emits further events, so no observer is registered
                // and the call returns at once.
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
                val launchedJob = Ref.ObjectRef<Job?>()
                val observer = Ref.ObjectRef<v_2?>()
                try {
                    val state = secondary as Lifecycle.State
                    val targetScope = tertiary as CoroutineScope
                    val block = quaternary as suspend CoroutineScope.() -> Unit
                    // Suspends until the continuation handed to k0_2 is resumed or the caller's
                    // coroutine is cancelled. The observer and the refs are created inside so that
                    // the finally block can reach them either way.
                    suspendCancellableCoroutine<Unit> { continuation ->
                        val startEvent = when (state) {
                            Lifecycle.State.CREATED -> Lifecycle.Event.ON_CREATE
                            Lifecycle.State.STARTED -> Lifecycle.Event.ON_START
                            Lifecycle.State.RESUMED -> Lifecycle.Event.ON_RESUME
                            else -> null
                        }
                        val stopEvent = when (state) {
                            Lifecycle.State.CREATED -> Lifecycle.Event.ON_DESTROY
                            Lifecycle.State.STARTED -> Lifecycle.Event.ON_STOP
                            Lifecycle.State.RESUMED -> Lifecycle.Event.ON_PAUSE
                            else -> null
                        }
                        val newObserver = k0_2(startEvent, launchedJob, targetScope, stopEvent, continuation, Mutex(), block)
                        observer.element = newObserver
                        lifecycle.addObserver(newObserver)
                    }
                } finally {
                    // Runs on normal resume and on cancellation. It cancels any job stored in
                    // launchedJob and detaches the observer so it receives no more lifecycle
                    // events.
                    launchedJob.element?.cancel()
                    observer.element?.let { lifecycle.removeObserver(it) }
                }
            }
            1 -> {
                val newGeneration = secondary as String
                val generationRef = first as Ref.ObjectRef<String>
                val controller = primary as PlayerController
                val repository = controller.repository
                // Resolution starts from the generation held in generationRef. A null result
                // leaves all three refs unchanged and posts no update.
                val resolved = repository.resolve(generationRef.element, newGeneration, tertiary as PlayerItem, true, true, false)
                if (resolved != null) {
                    (second as Ref.ObjectRef<PlayerItem>).element = resolved
                    // The generation is advanced only after a successful resolve, so the next call
                    // resolves from this one.
                    generationRef.element = newGeneration
                    (quaternary as Ref.BooleanRef).element = true
                    val snapshot = repository.snapshot()
                    // The repository snapshot is taken here, then passed to the main thread for
                    // the controller update.
                    withContext(Dispatchers.Main, PlayerUpdateBlock(controller, snapshot, 1))
                }
            }
            2 -> {
                val activity = quaternary as CloudManagementActivity
                val pairingIdRef = Ref.ObjectRef<String?>()
                val connectionRef = Ref.ObjectRef<Any?>()
                try {
                    // The client must exist before pairing, which is why reveal is enabled and the
                    // state refreshed before the pairing request runs.
                    val client = withContext(Dispatchers.IO, CloudTask(activity, 3)) as CloudClient
                    activity.client = client
                    activity.reveal.isEnabled = true
                    activity.busy = false
                    activity.refreshState()
                    // The pairing task fills connectionRef and pairingIdRef. The QR bitmap built
                    // next reads pairingIdRef.
                    val payload = withContext(
                        Dispatchers.IO,
                        CloudPairingTask(client, activity, connectionRef, pairingIdRef, 3)
                    ) as JSONObject
                    activity.qr.setImageBitmap(withContext(Dispatchers.Default, r_2(client, pairingIdRef, 8)) as Bitmap?)
                    activity.qrLoadingLogo.visibility = View.GONE
                    activity.qr.visibility = View.VISIBLE
                    activity.qrStatus.setText(R.string.cloud_qr_ready)
                    // The wait is clamped to between 1 and 120 seconds. For example, validFor 300
                    // waits 120 s and 0 waits 1 s. A missing validFor throws JSONException, which
                    // lands in the failure branch below.
                    delay(payload.getInt("validFor").coerceIn(1, 120) * 1000L)
                    // The code has expired
                    activity.qr.setImageDrawable(null)
                    activity.qr.visibility = View.INVISIBLE
                    activity.qrStatus.setText(R.string.cloud_qr_expired)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the failed message is not shown when the screen
                    // cancels the job.
                    throw e
                } catch (e: Exception) {
                    activity.qrLoadingLogo.visibility = View.GONE
                    activity.qr.setImageDrawable(null)
                    activity.qr.visibility = View.INVISIBLE
                    activity.qrStatus.setText(R.string.cloud_qr_failed)
                } finally {
                    // The cleanup runs under NonCancellable so it still completes after
                    // cancellation. It runs only if a pairing id was recorded, which may have
                    // happened even when a later step failed.
                    val pairingId = pairingIdRef.element
                    if (pairingId != null) {
                        withContext(NonCancellable + Dispatchers.IO, r_2(connectionRef, pairingId, 9))
                    }
                }
            }
            3 -> {
                val tileImage = secondary as ImageView
                val activity = primary as MainActivity
                val channel = tertiary as Channel
                var bitmap: Bitmap? = null
                val application = activity.application as GrnApplication
                val filter = ContentFilter(activity)
                try {
                    // A programme is kept only if both it and the channel's parent, when present,
                    // pass the content filter. Otherwise the programme becomes null and no artwork
                    // is loaded.
                    var programme = withContext(Dispatchers.IO, r_2(application, channel, 16)) as Programme?
                    if (programme != null) {
                        if (filter.isAllowed(programme.name, programme.rating)) {
                            val parentName = channel.parentName
                            if (parentName != null && !filter.isAllowed(parentName, channel.parentRating)) {
                                programme = null
                            }
                        } else {
                            programme = null
                        }
                    }
                    if (programme != null) {
                        // Bundled artwork is used only when the app enables it and a resource
                        // exists for the programme. In every other case the artwork URL is
                        // fetched.
                        val resId = if (application.useBundledArtwork) bundledArtworkRes(programme) else null
                        bitmap = if (resId != null) {
                            application.artworkLoader().loadResource(resId)
                        } else {
                            application.artworkLoader().loadUrl(programme.artworkUrl)
                        } as Bitmap?
                    }
                } catch (e: Exception) {
                    // Load errors are swallowed so the tile falls back to the null bitmap.
                    // Cancellation is rethrown so the coroutine still stops.
                    if (e is CancellationException) throw e
                }
                val uiState = activity.viewModel.tiles.state.value
                // Only update the tile if it still shows this channel and the screen is visible
                if (tileImage.tag == channel && activity.lifecycle.currentState >= Lifecycle.State.STARTED) {
                    // Tiles are recycled, so the tag, the lifecycle state and the current page are
                    // all checked before writing. This keeps a late result from landing on a tile
                    // that now shows another channel or on a stopped screen.
                    if (uiState.page.items.any { it == channel }) {
                        // A channel, or its parent, that fails the filter leaves the tile
                        // untouched.
                        if (filter.isAllowed(channel.name, channel.rating)) {
                            val parentName = channel.parentName
                            if (parentName != null && !filter.isAllowed(parentName, channel.parentRating)) {
                                return
                            }
                            // With no artwork, the bitmap is cleared and the text label is shown.
                            // When artwork loads, the label is hidden.
                            tileImage.setImageBitmap(bitmap)
                            (quaternary as TextView).visibility = if (bitmap != null) View.INVISIBLE else View.VISIBLE
                        }
                    }
                }
            }
            4 -> {
                val listName = primary as String
                val activity = first as MainActivity
                val input = secondary as EditText
                val dialog = second as AlertDialog
                val success = withContext(
                    Dispatchers.IO,
                    ListManagementTask(activity, tertiary as String, quaternary as String, listName)
                ) as Boolean
                // The result is applied only if this exact dialog instance is still the activity's
                // list dialog, so a stale result cannot touch a newer dialog.
                if (activity.listDialog === dialog) {
                    if (success) {
                        activity.landing.refresh(null, listName)
                        dialog.dismiss()
                    } else {
                        // On failure the dialog is reopened for input: the field, both buttons and
                        // cancel are re-enabled, and the error is shown on the field.
                        input.isEnabled = true
                        dialog.setCancelable(true)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        input.error = activity.getString(R.string.list_management_failed)
                        input.requestFocus()
                    }
                }
            }
            5 -> savePinAndDismiss()
            else -> {
                val uploadView = quaternary as TextView
                val downloadView = tertiary as TextView
                val activity = secondary as HomeActivity
                val dialog = second as AlertDialog
                var previous: TrafficSample? = null
                // Poll traffic counters while the dialog is open and the trial is connected
                while (dialog.isShowing && VpnTrial.state.value.connection != null) {
                    val sample = withContext(Dispatchers.IO, TrialStatsBlock(2, 3)) as TrafficSample?
                    if (sample != null) {
                        val sent = sample.sentBytes
                        val received = sample.receivedBytes
                        (primary as TextView).text = Formatter.formatFileSize(activity, received + sent)
                        // Speeds need two samples. The first sample only sets the total, and a
                        // null sample resets previous so that speeds resume one interval later.
                        if (previous != null) {
                            var elapsed = sample.timestampMs - previous.timestampMs
                            if (elapsed < 1L) {
                                // The elapsed time is at least 1 ms, so formatMbps never divides
                                // by zero even when two samples share a timestamp.
                                elapsed = 1L
                            }
                            downloadView.text = formatMbps(activity, elapsed, received - previous.receivedBytes)
                            uploadView.text = formatMbps(activity, elapsed, sent - previous.sentBytes)
                        }
                    } else {
                        downloadView.setText(R.string.vpn_trial_metric_pending)
                        uploadView.setText(R.string.vpn_trial_metric_pending)
                    }
                    // previous is updated only after the 1.5 s wait, so each speed is computed
                    // over roughly one polling interval.
                    delay(1500L)
                    previous = sample
                }
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * The shared isSaving flag and the dialog state guard every UI write, so results are dropped
     * once the save is no longer marked in progress or the dialog has closed.
     */
    private suspend fun savePinAndDismiss() {
        val confirmPin = tertiary as EditText
        val activity = primary as ParentalActivity
        val newPin = secondary as EditText
        val isSaving = first as AtomicBoolean
        val dialog = second as AlertDialog

        try {
            val success = withContext(
                Dispatchers.IO,
                ServiceTask(activity, quaternary as String, isSaving, 16)
            ) as Boolean
            if (isSaving.get() && dialog.isShowing) {
                // Even when the flag and dialog allow it, the result is applied only if
                // activity.canShowResult() returns true. On success the dialog is dismissed and
                // onPinSaved runs, and on failure the error is shown on the new-PIN field.
                if (activity.canShowResult()) {
                    if (success) {
                        dialog.dismiss()
                        activity.onPinSaved()
                    } else {
                        newPin.error = activity.getString(R.string.pin_save_failed)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation from showing the save error, but the finally block
            // still runs.
            throw e
        } catch (e: Exception) {
            if (isSaving.get() && dialog.isShowing) {
                newPin.error = activity.getString(R.string.pin_save_failed)
            }
        } finally {
            // Re-enable UI elements whether success or failed
            if (isSaving.get() && dialog.isShowing) {
                newPin.isEnabled = true
                confirmPin.isEnabled = true
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            }
        }
    }

    companion object {
        @JvmStatic
        fun formatMbps(activity: HomeActivity, elapsedMs: Long, byteDelta: Long): String {
            // A negative delta, for example after a counter reset, is treated as zero traffic.
            val actualBytes = if (byteDelta < 0) 0L else byteDelta
            // Bytes times 0.008 divided by milliseconds equals megabits per second. For example,
            // 1,500,000 bytes over 1500 ms gives 12,000 / 1500 = 8.0 Mbps.
            val throughputInMbps = (actualBytes * 0.008) / elapsedMs
            return activity.getString(R.string.vpn_trial_mbps, throughputInMbps)
        }
    }
}
