/*
 * The parts of l0_2.kt that the app uses: cases 2, 3 and 6 and their constructors, which project code
 * constructs. R8 merged them with suspend lambdas of other app versions and of the lifecycle library
 * that nothing selects; l0_2.kt stays beside this file as it came, out of the build.
 */
package androidx.lifecycle

import android.app.AlertDialog
import android.graphics.Bitmap
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valvitix.direct.R

import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

import app.CloudPairingTask
import app.ui.TrafficSample
import app.ui.MultiStateCoroutine
import app.ui.VpnManager

import app.sync.ActivityTaskCoroutine



import app.background.DeviceIdentity
import app.background.ParentalLock
import app.backup.ChannelRow
import app.home.SourceChannel
import app.util3.AppUtils


/**
 * Coroutine bodies for several screens; [caseIndex] selects which one runs.
 */
class l0_2 private constructor(
    private val caseIndex: Int,
    var second: Any?,
    var primary: Any?,
    var secondary: Any?,
    var tertiary: Any?,
    val quaternary: Any?
) : suspend (CoroutineScope) -> Unit {

    constructor(
        dialog: AlertDialog,
        totalView: TextView,
        activity: HomeActivity,
        downloadView: TextView,
        uploadView: TextView
    ) : this(6, dialog, totalView, activity, downloadView, uploadView)

    constructor(activity: CloudManagementActivity) : this(2, null, null, null, null, activity)

    constructor(
        activity: MainActivity,
        tileImage: ImageView,
        channel: ChannelRow,
        label: TextView
    ) : this(3, null, activity, tileImage, channel, label)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        // Each branch casts the fields in the layout its constructor fills. A mismatched caseIndex
        // fails with ClassCastException.
        when (caseIndex) {
            2 -> {
                val activity = quaternary as CloudManagementActivity
                val pairingIdRef = Ref.ObjectRef<String?>()
                val connectionRef = Ref.ObjectRef<Any?>()
                try {
                    // The client is stored and the UI enabled before pairing, so they stay usable
                    // even if the QR step fails.
                    val client = withContext(Dispatchers.IO) { ActivityTaskCoroutine(activity, 3).run() } as DeviceIdentity
                    activity.identity = client
                    activity.reveal.isEnabled = true
                    activity.busy = false
                    activity.updateLabels()
                    val payload = withContext(
                        Dispatchers.IO,
                        CloudPairingTask(client, activity, connectionRef, pairingIdRef, 3)
                    ) as JSONObject
                    activity.qr.setImageBitmap(withContext(Dispatchers.Default, r_2(client, pairingIdRef, null, 8) as suspend CoroutineScope.() -> Any?) as Bitmap?)
                    activity.qrLoadingLogo.visibility = View.GONE
                    activity.qr.visibility = View.VISIBLE
                    activity.qrStatus.setText(R.string.cloud_qr_ready)
                    // The server's validFor is clamped to 1..120 seconds before it is used as a
                    // delay, so 0 or a negative value still waits 1 s and 600 waits 120 s. A
                    // missing key throws and ends up in the generic failure branch.
                    delay(payload.getInt("validFor").coerceIn(1, 120) * 1000L)
                    // The code has expired
                    activity.qr.setImageDrawable(null)
                    activity.qr.visibility = View.INVISIBLE
                    activity.qrStatus.setText(R.string.cloud_qr_expired)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    activity.qrLoadingLogo.visibility = View.GONE
                    activity.qr.setImageDrawable(null)
                    activity.qr.visibility = View.INVISIBLE
                    activity.qrStatus.setText(R.string.cloud_qr_failed)
                } finally {
                    val pairingId = pairingIdRef.element
                    if (pairingId != null) {
                        // NonCancellable lets this cleanup finish even when the coroutine was
                        // cancelled. It runs only once a pairing id has been set.
                        withContext(NonCancellable + Dispatchers.IO, r_2(connectionRef, pairingId, null, 9) as suspend CoroutineScope.() -> Any?)
                    }
                }
            }
            3 -> {
                val tileImage = secondary as ImageView
                val activity = primary as MainActivity
                val channel = tertiary as ChannelRow
                var bitmap: Bitmap? = null
                val application = activity.application as GrnApplication
                val filter = ParentalLock(activity)
                try {
                    // The item is dropped when it fails the parental filter, so no artwork is
                    // loaded for it.
                    var programme = withContext(Dispatchers.IO, r_2(application, channel, null, 16) as suspend CoroutineScope.() -> Any?) as SourceChannel?
                    if (programme != null && !filter.isAllowed(programme.group, programme.adult)) {
                        programme = null
                    }
                    if (programme != null) {
                        val resId = if (application.demonstrationMode) AppUtils.demoPosterRes(programme) else null
                        bitmap = if (resId != null) {
                            application.backend.getBundledArtwork(resId)
                        } else {
                            application.backend.getArtwork(programme.icon)
                        }
                    }
                } catch (e: Exception) {
                    // Load errors are swallowed, and the tile then shows the text label with no
                    // bitmap.
                    if (e is CancellationException) throw e
                }
                val uiState = activity.viewModel.uiStateFlow.value
                // Only update the tile if it still shows this channel and the screen is visible
                if (tileImage.tag == channel && activity.lifecycle.currentState >= Lifecycle.State.STARTED) {
                    if (uiState.page.rows.any { it == channel } && filter.isAllowed(channel.group, channel.adult)) {
                        tileImage.setImageBitmap(bitmap)
                        (quaternary as TextView).visibility = if (bitmap != null) View.INVISIBLE else View.VISIBLE
                    }
                }
            }
            else -> {
                val uploadView = quaternary as TextView
                val downloadView = tertiary as TextView
                val activity = secondary as HomeActivity
                val dialog = second as AlertDialog
                var previous: TrafficSample? = null
                // Poll traffic counters while the dialog is open and the trial is connected
                while (dialog.isShowing && VpnManager.trialState.value.location != null) {
                    val sample = withContext(Dispatchers.IO, MultiStateCoroutine(2, null, 3) as suspend CoroutineScope.() -> Any?) as TrafficSample?
                    if (sample != null) {
                        val sent = sample.uploaded
                        val received = sample.downloaded
                        (primary as TextView).text = Formatter.formatFileSize(activity, received + sent)
                        if (previous != null) {
                            var elapsed = sample.timeMs - previous.timeMs
                            // Equal or backwards timestamps would otherwise divide by zero or give
                            // a negative rate.
                            if (elapsed < 1L) {
                                elapsed = 1L
                            }
                            downloadView.text = formatMbps(activity, elapsed, received - previous.downloaded)
                            uploadView.text = formatMbps(activity, elapsed, sent - previous.uploaded)
                        }
                    } else {
                        downloadView.setText(R.string.vpn_trial_metric_pending)
                        uploadView.setText(R.string.vpn_trial_metric_pending)
                    }
                    delay(1500L)
                    // A null sample clears previous, so rates reappear only after two consecutive
                    // non-null samples.
                    previous = sample
                }
                // The loop may have ended because the connection dropped while the dialog was
                // still open.
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun formatMbps(activity: HomeActivity, elapsedMs: Long, byteDelta: Long): String {
            // A negative delta, for example after the counters restart, is shown as 0 instead of a
            // negative rate.
            val actualBytes = if (byteDelta < 0) 0L else byteDelta
            // Bytes times 8 gives bits, and dividing by 1,000,000 bits and then by elapsed seconds
            // (ms / 1000) folds into times 0.008 / ms. For example, 1,500,000 bytes over 1500 ms
            // gives 1,500,000 × 0.008 / 1500 = 8 Mbps. elapsedMs must be at least 1, which the
            // caller guarantees.
            val throughputInMbps = (actualBytes * 0.008) / elapsedMs
            return activity.getString(R.string.vpn_trial_mbps, throughputInMbps)
        }
    }
}
