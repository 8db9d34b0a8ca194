package app.ui

import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.valvitix.direct.R
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.SeriesActivity
import dev.valvitix.prototype.TitleDetailsActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Coroutine body for screen and application tasks; [kind] selects the task run on [receiver].
 * The live part of ScreenCoroutine.kt: the kinds that project code constructs (0, 1, 2, 4, 7, 9).
 * Kinds 3, 5, 6 and 8 (update check, portal identity, artwork cache, reconnect artwork) are
 * other versions' bodies that nothing constructs and that name classes no file holds;
 * ScreenCoroutine.kt stays as it came, out of the build.
 */
class ScreenCoroutine(private val receiver: Any?, private val kind: Int) : suspend (CoroutineScope) -> Any? {
    constructor(block: suspend () -> Unit) : this(block, 0)

    /**
     * Any kind not listed, 9 and up or negative, runs the application loop. A receiver of the
     * wrong type fails with ClassCastException.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> (receiver as suspend () -> Unit)()
        1 -> (receiver as Deferred<*>).await()
        2 -> refreshCloud(receiver as CloudManagementActivity)
        4 -> drainPendingKeys(receiver as PlayerActivity)
        7 -> openTitle(receiver as TitleDetailsActivity)
        else -> startLoop(receiver as GrnApplication)
    }

    private suspend fun refreshCloud(activity: CloudManagementActivity) {
        val stateHolder = (activity.application as GrnApplication).stateHolder
        withContext(Dispatchers.Main) { CloudStatusCheck(stateHolder).run() }
    }

    private suspend fun drainPendingKeys(activity: PlayerActivity) {
        try {
            while (activity.pendingKeys.isNotEmpty()) {
                val keyCode = activity.pendingKeys.removeFirst()
                activity.switchChannel(keyCode)
            }
        } finally {
            // Keys left after switchChannel throws or is cancelled are dropped, not replayed
            // later.
            activity.pendingKeys.clear()
        }
    }

    private suspend fun openTitle(activity: TitleDetailsActivity) {
        var launched = false
        try {
            val selection = withContext(Dispatchers.IO, TitleDetailsLoader(activity, null, 2) as suspend CoroutineScope.() -> Any?) as Selection?
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }
            if (selection == null) {
                activity.statusView.setText(R.string.title_details_changed)
            } else {
                // Set before startActivity, so the finally block treats a throwing launch as
                // launched.
                launched = true
                activity.loadJob?.cancel()
                activity.startActivity(
                    Intent(
                        activity,
                        if (selection.item.kind == "series") SeriesActivity::class.java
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
            // Rethrown so that cancellation is not reported as an open failure.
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

    private suspend fun startLoop(application: GrnApplication) {
        // Runs until the coroutine is cancelled. Each pass waits for the refresh to finish before
        // the one-minute delay, so passes start every refresh time plus 60 s.
        while (true) {
            withContext(Dispatchers.IO) { SavedListCountCoroutine(application, 5).run() }
            delay(60_000)
        }
    }
}
