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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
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
        withContext(Dispatchers.IO) {
            LicenseSync(app.stateHolder, VpnManager.createBackend(app), false).sync()
        }
        store.refresh()
    }
}
