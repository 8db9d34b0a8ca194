@file:Suppress("UNCHECKED_CAST")

package androidx.lifecycle

import android.app.Application
import app.backup.ContentType
import app.ui.AppStateViewModel
import app.ui.BusyState
import app.ui.CatalogUiState
import app.util.CommonUtils
import dev.valvitix.prototype.MainActivity
import app.ui.VpnManager
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import dev.valvitix.prototype.PlayerActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay

import kotlinx.coroutines.flow.FlowCollector

/**
 * Merged suspend lambda in the call shape of [r_2]: captures, a continuation slot, then the kind
 * [m]. The call sites pass null in the continuation slot, so the slot is not kept; the body runs
 * each time the lambda is invoked with its argument. Kinds written here: 3 (app.flow2.
 * ContextCollector), 16 (history clear), 18 (the catalogue's list PIN), 20 (the player), 26 (Home)
 * and 27 (the VPN probe). The other kinds that call sites name are bodies found elsewhere in the
 * tree or still missing.
 */
class i0_2(
    /** Kind 3: the downstream collector; kind 26: the activity; kind 27: the heartbeat delay. */
    @JvmField val o: Any?,
    /** Kind 26: the application; kind 27: the lease (SessionTimer). */
    @JvmField val p: Any?,
    continuation: Continuation<Any?>?,
    @JvmField val m: Int
) : suspend (Any?) -> Unit {

    constructor(o: Any?, continuation: Continuation<Any?>?, m: Int) : this(o, null, continuation, m)

    override suspend fun invoke(p1: Any?) {
        when (m) {
            // Kind 3 hands each value on to the downstream collector unchanged; ContextCollector
            // runs it inside the collector's own context.
            3 -> (o as FlowCollector<Any?>).emit(p1)
            // Home's refresh of the VPN trial state, at most once a minute until it is initialized.
            26 -> VpnManager.refresh(p as Application)
            // History settings' clear (DialogClickAction kind 4): the history of one content type,
            // or all of it, except the positions of lists that have a list PIN.
            16 -> {
                val viewModel = o as AppStateViewModel
                val type = p as ContentType?
                val app = viewModel.getApplication<GrnApplication>()
                val message = try {
                    val kept = withContext(Dispatchers.IO) {
                        val protected = app.repository.listSources().map { it.third }.filter { app.pinStore.hasPin(it) }.toSet()
                        app.repository.clearHistory(type?.apiValue, protected)
                    }
                    if (kept) R.string.history_clear_resume_locked else 0
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    R.string.history_clear_failed
                }
                viewModel.state.value = BusyState(message, false)
            }
            // The catalogue's list menu, "List PIN" (UiActionThunk kind 1), once its PIN prompt
            // passed: as on the list's own screen (ListMenuAction), a list without a PIN goes to
            // PIN setup, one with a PIN to its management.
            18 -> {
                val activity = o as MainActivity
                val listId = (p as CatalogUiState).sourceId ?: return
                val pinStore = (activity.application as GrnApplication).pinStore
                if (pinStore.hasPin(listId)) CommonUtils.showPinManageDialog(activity, listId)
                else CommonUtils.showSetPinDialog(activity, listId, pinStore)
            }
            // The player's sleep-timer button counts down in whole minutes while the screen is
            // started; nothing else refreshes it between the user's own changes.
            20 -> (o as PlayerActivity).repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    (o as PlayerActivity).updateSleepButton()
                    delay(30_000L)
                }
            }
            // The VPN probe's pause before the next heartbeat: the delay that the last heartbeat
            // set (HeartbeatAction's retryDelay, the server's "wait" or the profile's interval),
            // within what is left of the lease.
            27 -> delay(minOf((o as kotlin.jvm.internal.Ref.LongRef).element, (p as app.ui.SessionTimer).remainingMillis()).coerceAtLeast(1))
            else -> throw IllegalStateException("unknown kind")
        }
    }
}
