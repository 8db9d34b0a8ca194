/*
 * Runs the suspending background work behind several screens. Each function does its loading on
 * Dispatchers.IO and then resumes on the caller's context. Before it touches the UI, it checks
 * that the result is still wanted. A request number passed as requested is compared with the
 * screen's current counter, and the lifecycle state is checked, so stale or late results are
 * dropped. CancellationException is always rethrown, while other failures become error messages,
 * fallbacks or null.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GrnOpenVpnService
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.ParentalActivity
import dev.valvitix.prototype.PlayerActivity
import app.home.SourceChannel
import app.backup.SelectedListMetadata
import app.backup.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal object ActivityCoroutine {
    suspend fun loadOrderList(viewModel: ChannelOrderViewModel, orderId: Long, channelId: String?) {
        val state = viewModel.state
        try {
            val result = withContext(Dispatchers.IO) { ChannelLoadJob(viewModel, orderId, channelId).run() }
            // The copy is taken from state.value after the IO work, so changes made meanwhile are
            // kept. A null result sets order_no_list, and a loaded page resets message to 0.
            val ok = state.value.copy(page = result, busy = false, message = if (result == null) R.string.order_no_list else 0)
            state.value = ok
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            val failed = state.value.copy(busy = false, message = R.string.order_failed)
            state.value = failed
        }
    }

    suspend fun reloadHome(activity: HomeActivity, requested: Long, lastSeen: SelectedListMetadata?) {
        try {
            val list = withContext(Dispatchers.IO) { HomeDataLoader(0, activity).load() as SelectedListMetadata? }
            // The result is dropped if a newer request has started or the screen is no longer
            // resumed. For example, requested 3 while requestSeq is 4 returns here.
            if (requested != activity.requestSeq || activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED).not()) return
            // MainActivity opens only when the fresh list equals lastSeen and canOpen is set.
            // Every other outcome reloads the list.
            if (list != null && list == lastSeen && list.canOpen) { activity.startActivity(Intent(activity, MainActivity::class.java)); return }
            activity.reloadList()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Only the latest request may update the screen
            if (requested != activity.requestSeq) return
            activity.listLoadingLogo.visibility = View.GONE
            activity.isOpeningList = false
            activity.updateButtonStates()
            activity.listSummary.setText(R.string.home_library_unavailable)
            activity.retrySource.isEnabled = true
            activity.retrySource.visibility = View.VISIBLE
            // Focus moves to settings only when it was on openList, or when nothing had focus
            // while the window did. Focus on any other view is left alone.
            if (activity.currentFocus == activity.openList || (activity.currentFocus == null && activity.hasWindowFocus())) activity.settingsButton.requestFocus()
        }
    }

    suspend fun openSelectedList(activity: HomeActivity, query: String, requested: Long) {
        try {
            val list = withContext(Dispatchers.IO) { androidx.lifecycle.r_2(activity, query, null, 14).invokeSuspend(Result.success(Unit)) as SelectedListMetadata? }
            if (requested != activity.requestSeq || activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED).not()) return
            // The list must match the queried sourceId and be openable. It is stored as
            // selectedList before MainActivity starts.
            if (list != null && list.sourceId == query && list.canOpen) { activity.selectedList = list; activity.startActivity(Intent(activity, MainActivity::class.java)); return }
            activity.reloadList()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Any non-cancellation failure goes straight to reloadList.
            activity.reloadList()
        }
    }

    suspend fun refreshParentalGate(activity: ParentalActivity, requested: Long) {
        val repository = (activity.application as GrnApplication).repository
        @Suppress("UNCHECKED_CAST")
        val pair = withContext(Dispatchers.IO, AdultCategoriesQuery(repository, 0)) as Pair<String?, List<String>>
        val listId = pair.first; val categories = pair.second
        // Every condition must hold to show the dialog. The last one means the categories must
        // still belong to the repository's current generation.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || activity.isFinishing || activity.isDestroyed || requested != activity.sessionGeneration || activity.pendingPinPrompt.not() || activity.parentalSettings.hasPin.not() || activity.parentalSettings.isLocked || repository.currentGeneration() != listId) return
        val builder = DialogViews.createDialogBuilder(activity).setTitle(R.string.protect_categories)
        if (categories.isEmpty()) builder.setMessage(R.string.adult_categories_empty) else builder.setItems(categories.toTypedArray(), null)
        // Any earlier dialog is dismissed before it is replaced, so at most one is tracked in
        // confirmDialog.
        activity.confirmDialog?.dismiss()
        val dialog = builder.setPositiveButton(R.string.continue_action, null).create(); dialog.setOnDismissListener(DismissHandler(activity, dialog, 5)); DialogViews.styleDialog(dialog, true); activity.confirmDialog = dialog
    }

    suspend fun resolveChannel(offset: Int, activity: PlayerActivity, repository: AppContainer, channelId: Long): Pair<Long, SourceChannel>? {
        try {
            // Offset 0 resolves the requested channel, any other offset zaps within the category
            val number: Number? = if (offset == 0) {
                activity.previousLiveChannel(repository, channelId)
            } else {
                repository.neighborChannel(offset, channelId, activity.intent.getStringExtra("zap_category"))
            }
            // A null number means there is no channel to go to. findChannel must also find the id,
            // otherwise null is returned.
            if (number != null) {
                val longValue = number.toLong()
                repository.findChannel(longValue)?.let { return longValue to it }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
        }
        return null
    }

    suspend fun vpnReleaseLoop(scope: CoroutineScope, context: Context) {
        // The wait doubles after each failed attempt: 5000, 10000, 20000, 40000, then 60000 from
        // then on.
        var retryDelay = 5_000L
        while (true) {
            val pending = context.getSharedPreferences("vpn_release", Context.MODE_PRIVATE).all
            // An empty vpn_release store means nothing is pending, so the loop ends.
            if (pending.isEmpty()) return
            // The loop stops while a session, the service or a trial location is active. Pending
            // entries stay stored.
            if (VpnManager.sessionManager.active || GrnOpenVpnService.isRunning() || VpnManager.trialState.value.location != null) return
            val ok = VpnManager.sessionManager.runLocked(ProviderLoadCoroutine(scope, context, 2))
            if (ok) return
            // Exponential backoff, capped at one minute
            delay(retryDelay)
            retryDelay = (retryDelay * 2).coerceAtMost(60_000L)
        }
    }

    /**
     * stopIfCurrent is reached only when awaitDeadline returns true, and it is passed the
     * requested id along with the reason "silence".
     */
    suspend fun waitSilence(timer: SessionTimer, check: VpnStateCheck, requested: Long) { if (AppHelpers.awaitDeadline(timer, check, waitMillis)) VpnManager.sessionManager.stopIfCurrent(requested, "silence") }
}
