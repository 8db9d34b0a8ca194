/*
 * View model that exposes the application's shared store and its entitlements; the application
 * must be the app's own subclass or the cast throws.
 */
package app.license

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import app.ui.LicenseSync
import app.ui.VpnManager

import dev.valvitix.prototype.GrnApplication

import androidx.lifecycle.viewModelScope

import dev.valvitix.prototype.BillingState
import dev.valvitix.prototype.DirectEditionLinks
import dev.valvitix.prototype.LicenseCheckError

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LicenseViewModel(application: Application) : AndroidViewModel(application) {
    val store: MediaRepository = (application as GrnApplication).dataStore
    val entitlements: StateFlow<EntitlementDecision> = store.changes

    /**
     * One licence refresh: LicenseSync asks license.php only when its 60 s gate has passed, and
     * stores a licence only when it verifies. The decision is then published again, so a licence
     * that was refused, or has run out, leaves the app free.
     */
    suspend fun refreshIfNeeded() {
        val app = getApplication<GrnApplication>()
        state.update { it.copy(holding = true) }
        // LicenseSync keeps its own failures to itself; what still gets out (no backend, no
        // device identity) is shown as a failed check: an IOException as NETWORK, anything else as
        // SERVER. A refused licence is no error: the decision simply stays FREE.
        val error = try {
            withContext(Dispatchers.IO) {
                LicenseSync(app.stateHolder, VpnManager.createBackend(app), false).sync()
            }
            null
        } catch (e: CancellationException) {
            state.update { it.copy(holding = false) }
            throw e
        } catch (e: IOException) {
            LicenseCheckError.NETWORK
        } catch (e: Exception) {
            LicenseCheckError.SERVER
        }
        store.refresh()
        state.update { publish(it.copy(holding = false, checkError = error)) }
    }

    private val state = MutableStateFlow(publish(EditionScreenState(deviceLinked = !(application as GrnApplication).demonstrationMode)))

    /** What the edition screen shows; every emission is worked out from the current decision. */
    val viewModelState: StateFlow<EditionScreenState> = state.asStateFlow()

    /** The restore button and each return to the screen ask the licence server again. */
    val poller = Poller()

    // The plan shown is the decision's own: an expired or unverified licence decides FREE here.
    private fun publish(current: EditionScreenState): EditionScreenState {
        val plan = store.current().takeIf { it.isPremium }?.plan?.let {
            if (it == PlanKind.PERMANENT) BillingState.LIFETIME else BillingState.SUBSCRIPTION
        }
        return current.copy(state = plan, edition = plan, paidCheckout = plan == null && DirectEditionLinks.hasCheckout)
    }

    inner class Poller {
        /** One refresh at a time; a poll while another runs is dropped. */
        fun poll() {
            if (state.value.polling) return
            state.update { it.copy(polling = true) }
            viewModelScope.launch {
                try {
                    refreshIfNeeded()
                } finally {
                    state.update { it.copy(polling = false) }
                }
            }
        }
    }
}

/**
 * The edition screen's state. state is the active paid plan (null when free) and edition the plan
 * the plan text describes; holding is true while a licence check runs, polling while a restore
 * poll runs. blocked stays false: no licence answer in this tree says a licence is used on too many
 * devices.
 */
data class EditionScreenState(
    val state: BillingState? = null,
    val edition: BillingState? = null,
    val checkError: LicenseCheckError? = null,
    val paidCheckout: Boolean = false,
    val deviceLinked: Boolean = false,
    val polling: Boolean = false,
    val blocked: Boolean = false,
    val holding: Boolean = false,
)
