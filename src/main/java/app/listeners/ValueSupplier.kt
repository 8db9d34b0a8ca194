/*
 * Produces a value from the application on demand, chosen by kind.
 */
package app.listeners

import android.app.Application
import app.ui.VpnManager
import dev.valvitix.prototype.GrnApplication
import yads.y1_2

class ValueSupplier(val application: Application, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> y1_2.a(application)
            1 -> {
                // Kind 1 requires a GrnApplication, and any other type throws ClassCastException.
                val proApplication = application as GrnApplication
                // Premium features are available in demonstration mode or with a premium licence.
                proApplication.demonstrationMode ||
                    proApplication.dataStore.current().isPremium
            }
            // Kind 2 and every other kind give the same result.
            2 -> VpnManager.createBackend(application)
            else -> VpnManager.createBackend(application)
        }
    }
}
