package dev.valvitix.prototype

import android.app.Activity
import android.app.Application
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.ui.Location
import app.ui.VpnManager
import kotlin.jvm.internal.Ref

/**
 * Receives the answer to the VPN permission request that the shield button's location choice
 * launched. The chosen location waits in [pendingLocation]; it is taken once, and the trial starts
 * only when the permission was granted.
 */
class VpnPermissionResult(
    val pendingLocation: Ref.ObjectRef<Any?>,
    val activity: HomeActivity,
    val application: Application,
) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val location = pendingLocation.element as Location? ?: return
        pendingLocation.element = null
        if (result.resultCode == Activity.RESULT_OK) {
            VpnManager.startVpn(activity, application, location, false)
        }
    }
}
