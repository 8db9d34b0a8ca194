/*
 * Runs one of several screen or application tasks as a coroutine body. The integer kind fixed at
 * construction decides, in invoke, which private routine runs and what type the untyped receiver
 * is cast to. Most routines hand blocking work to Dispatchers.IO through withContext with a task
 * object, then write the result into the receiving activity's fields and views. Each kind must be
 * paired with the matching receiver type, since a mismatch fails only when invoke runs.
 */
package app.ui

import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import app.background.DeviceIdentity
import app.tasks.UpdateManifestCheck
import com.valvitix.direct.R
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.PortalActivity
import dev.valvitix.prototype.SeriesActivity
import dev.valvitix.prototype.SettingsActivity
import dev.valvitix.prototype.TitleDetailsActivity
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Coroutine body for screen and application tasks; [kind] selects the task run on [receiver]. */
class ScreenCoroutine(private val receiver: Any?, private val kind: Int) : suspend (CoroutineScope) -> Any? {
    /**
     * Wraps a plain suspend block as kind 0, so invoking this just runs the block.
     */
    constructor(block: suspend () -> Unit) : this(block, 0)

    /**
     * Any kind outside 0 to 8, negative values included, falls to the application refresh loop; a
     * receiver of the wrong type throws ClassCastException here.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> (receiver as suspend () -> Unit)()
        // Suspends until the deferred completes and returns its value, rethrowing its exception if
        // it failed.
        1 -> (receiver as Deferred<*>).await()
        2 -> refreshCloud(receiver as CloudManagementActivity)
        3 -> checkUpdate(receiver as DirectUpdateActivity)
        4 -> drainPendingKeys(receiver as PlayerActivity)
        5 -> loadPortalIdentity(receiver as PortalActivity)
        6 -> clearArtworkCache(receiver as SettingsActivity)
        7 -> openTitle(receiver as TitleDetailsActivity)
        8 -> reconnectLoop(receiver as ReconnectController)
        else -> startLoop(receiver as GrnApplication)
    }

    private suspend fun refreshCloud(activity: CloudManagementActivity) {
        val stateHolder = (activity.application as GrnApplication).stateHolder
        // CloudFetch runs as the body on the main dispatcher and is given the application's shared
        // state holder.
        withContext(Dispatchers.Main, CloudFetch(stateHolder))
    }

    private suspend fun checkUpdate(activity: DirectUpdateActivity) {
        try {
            // If the result is not an UpdateManifest, the cast throws and ends in the generic
            // failure branch.
            val info = withContext(Dispatchers.IO, UpdateManifestCheck(activity, 4)) as UpdateManifest
            // Only a version code above 141 leads on: 142 downloads and installs, while 141 or
            // less shows the up-to-date message.
            if (info.versionCode > 141) {
                activity.updateInfo = info
                activity.apkFile = withContext(Dispatchers.IO, UpdateApply(activity, info)) as File
                activity.statusView.setText(R.string.direct_update_ready)
                activity.installButton.visibility = View.VISIBLE
                activity.installUpdate()
            } else {
                activity.statusView.setText(R.string.direct_update_current)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation on the JVM uses this exception type, so it is rethrown before
            // the broad Exception branch can swallow it.
            throw e
        } catch (e: IOException) {
            activity.statusView.setText(R.string.direct_update_connection_failed)
        } catch (e: Exception) {
            activity.statusView.setText(R.string.direct_update_failed)
        } finally {
            // Runs after success, failure and cancellation alike, so retry is re-enabled and the
            // logo hidden in every case.
            activity.retryButton.isEnabled = true
            activity.logoView.visibility = View.GONE
        }
    }

    private suspend fun drainPendingKeys(activity: PlayerActivity) {
        try {
            // Keys are handled in arrival order, one per switchChannel call; keys added while a
            // switch suspends are picked up by the same loop.
            while (activity.pendingKeys.isNotEmpty()) {
                val keyCode = activity.pendingKeys.removeFirst()
                activity.switchChannel(keyCode)
            }
        } finally {
            // If a switch throws or the coroutine is cancelled, the keys still queued are dropped
            // rather than kept for later.
            activity.pendingKeys.clear()
        }
    }

    private suspend fun loadPortalIdentity(activity: PortalActivity) {
        val identity = withContext(Dispatchers.IO, PortalIdentityLoader(activity, 0)) as DeviceIdentity
        activity.deviceView.setText(
            activity.getString(R.string.portal_identity, identity.mac, identity.androidId),
        )
    }

    private suspend fun clearArtworkCache(activity: SettingsActivity) {
        val cleared = ((activity.application as GrnApplication).backend).clear()
        // The running flag is reset before updateButtonStates so the buttons reflect the finished
        // operation.
        activity.operationRunning = false
        activity.updateButtonStates()
        activity.cacheStatus.setText(
            if (cleared) R.string.artwork_cache_done else R.string.artwork_cache_failed,
        )
    }

    private suspend fun openTitle(activity: TitleDetailsActivity) {
        var launched = false
        try {
            val selection = withContext(Dispatchers.IO, TitleDetailsLoader(activity, 2)) as TitleSelection?
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // If the screen left the resumed state while loading, nothing is shown or started,
                // though the finally block still runs.
                return
            }
            if (selection == null) {
                activity.statusView.setText(R.string.title_details_changed)
            } else {
                // Set before starting, so the open button can come back even if startActivity
                // throws and the failure message is shown.
                launched = true
                activity.loadJob?.cancel()
                // Items of type series open SeriesActivity and all others PlayerActivity;
                // channel_id is forwarded as -1 when the starting intent has none.
                activity.startActivity(
                    Intent(
                        activity,
                        if (selection.item.type == "series") SeriesActivity::class.java
                        else PlayerActivity::class.java,
                    )
                        .putExtra(
                            "channel_id",
                            activity.intent.getLongExtra("channel_id", -1L),
                        )
                        .putExtra(
                            "zap_category",
                            activity.intent.getStringExtra("zap_category"),
                        ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.statusView.setText(R.string.library_open_failed)
        } finally {
            activity.loading = false
            // The open button comes back only after a launch, once the screen is visible again.
            activity.openButton.isEnabled =
                launched && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
    }

    private suspend fun reconnectLoop(controller: ReconnectController) {
        // A failing load propagates to the caller; only exceptions from the trim step are
        // swallowed.
        controller.artwork.load()
        try {
            controller.artwork.trimOrClear()
        } catch (e: Exception) {
            // Failures of this step are ignored.
        }
    }

    private suspend fun startLoop(application: GrnApplication) {
        // Each pass runs ApplicationRefresh on the IO dispatcher, then waits 60,000 ms, so passes
        // start one minute plus the refresh time apart; only cancellation or a thrown refresh ends
        // the loop.
        while (true) {
            withContext(Dispatchers.IO, ApplicationRefresh(application, 5))
            delay(60_000)
        }
    }
}
