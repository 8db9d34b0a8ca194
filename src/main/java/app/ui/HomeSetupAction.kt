/*
 * Runs one of two home-screen actions chosen by kind. Kind 0 refreshes the application's data
 * store, hides the views.holder panel and the ads panel holder, and tells any demo banner it is no
 * longer visible. Any other value opens AdvertisingPrivacyActivity, using views.target as the
 * context.
 */
package app.ui

import android.view.View
import android.content.Intent
import android.widget.LinearLayout
import ads.BannerAdController
import app.dispatch.DispatchRunnable
import app.playback.ExoPlayerForwarder
import dev.valvitix.prototype.AdvertisingPrivacyActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity

class HomeSetupAction(
    val activity: HomeActivity,
    val views: ExoPlayerForwarder,
    val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                val grnApp = activity.application as GrnApplication
                val policy = grnApp.updater.policyHolder.value.policy
                grnApp.dataStore.refresh()
                // views.holder must be a LinearLayout, or this cast throws ClassCastException.
                val panel = views.holder as LinearLayout
                panel.visibility = View.GONE
                val adsPanel = activity.adsPanel
                // Both activity panels are nullable, and a null panel simply skips its block.
                if (adsPanel != null) {
                    val adsHolder = adsPanel.holder as LinearLayout
                    grnApp.dataStore.refresh()
                    adsHolder.visibility = View.GONE
                    if (activity.adsPanelActive && adsHolder.visibility == View.VISIBLE) {
                        adsHolder.post(DispatchRunnable(27, activity, adsPanel))
                    }
                }
                val demoPanel: BannerAdController? = activity.demoPanel
                if (demoPanel != null) {
                    // The extra data store refresh happens only outside demonstration mode, but
                    // onVisibilityChanged(false) runs either way.
                    if (!grnApp.demonstrationMode) {
                        grnApp.dataStore.refresh()
                        val policy2 = grnApp.updater.policyHolder.value.policy
                    }
                    demoPanel.onVisibilityChanged(false)
                }
            }
            else -> {
                // views.target is cast to HomeActivity to serve as the Intent's context, so any
                // other type throws ClassCastException here.
                activity.startActivity(
                    Intent(views.target as HomeActivity, AdvertisingPrivacyActivity::class.java),
                )
            }
        }
    }
}
