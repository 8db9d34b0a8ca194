/*
 * View model that exposes the application's shared store and its entitlements; the application
 * must be the app's own subclass or the cast throws.
 */
package app.license

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import dev.valvitix.prototype.GrnApplication

import app.flow.ChannelsRepository

class LicenseViewModel(application: Application) : AndroidViewModel(application) {
    val store: Handshake = (application as GrnApplication).getDataStore()
    val entitlements: ChannelsRepository = store.entitlements
}
