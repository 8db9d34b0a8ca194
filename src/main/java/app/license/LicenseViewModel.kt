/*
 * View model that exposes the application's shared store and its entitlements; the application
 * must be the app's own subclass or the cast throws.
 */
package app.license

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import dev.valvitix.prototype.GrnApplication

import kotlinx.coroutines.flow.StateFlow

class LicenseViewModel(application: Application) : AndroidViewModel(application) {
    val store: MediaRepository = (application as GrnApplication).dataStore
    val entitlements: StateFlow<EntitlementDecision> = store.changes
}
