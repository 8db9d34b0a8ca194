/*
 * Keeps VpnManager.contexts in step with live activities, adding each one on creation and removing
 * it on destruction. When the last one is destroyed, an active VPN session is stopped.
 */
package app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(value: Activity, savedInstanceState: Bundle?) {
        VpnManager.contexts[value] = true
    }

    override fun onActivityDestroyed(value: Activity) {
        val contexts = VpnManager.contexts
        contexts.remove(value)
        // A configuration change destroys with isChangingConfigurations set, so a rotation never
        // stops the session. Only a finishing last activity does.
        if (value.isFinishing && !value.isChangingConfigurations && contexts.isEmpty() && VpnManager.sessionManager.active) {
            VpnManager.sessionManager.stop("app_closed")
        }
    }

    override fun onActivityStarted(value: Activity) = Unit

    override fun onActivityResumed(value: Activity) = Unit

    override fun onActivityPaused(value: Activity) = Unit

    override fun onActivityStopped(value: Activity) = Unit

    override fun onActivitySaveInstanceState(value: Activity, state: Bundle) = Unit
}
