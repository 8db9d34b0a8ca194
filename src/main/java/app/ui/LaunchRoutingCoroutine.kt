package app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import app.util3.DrawableUtil
import com.valvitix.direct.R
import dev.valvitix.prototype.DemonstrationTransitionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.LaunchActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Verifies the device identity with a bounded backoff; only a terminal
 * failure is shown to the user.
 */
internal suspend fun loadIdentity(activity: HomeActivity, resolved: Boolean) {
    // Three waits give four attempts in all. The fourth call runs after 1.5 s, 4 s and 9 s of
    // waiting, about 14.5 s in total.
    val backoffsMs = longArrayOf(1_500L, 4_000L, 9_000L)
    var attempt = 0
    while (true) {
        try {
            // This is true only on the fourth call, when attempt is 3. No delay follows that call.
            val isFinalAttempt = attempt >= backoffsMs.size
            val keyInfo = withContext(Dispatchers.IO) {
                activity.ensureVerified(isFinalAttempt = isFinalAttempt)
            }
            activity.keyInfo = keyInfo
            activity.macLabel.text = keyInfo.mac
            // The MAC label is enabled only once onboarding is resolved. Otherwise it shows the
            // value but stays disabled.
            if (resolved) activity.macLabel.isEnabled = true
            activity.reveal.isEnabled = true
            activity.deviceStatus.visibility = View.GONE
            return
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope ends the loop instead of showing an
            // unavailable state.
            if (e is CancellationException) throw e
            val code = DrawableUtil.getErrorCode(e)
            val lastAttempt = attempt >= backoffsMs.size
            // E1/E2 or an exhausted retry budget end the loop.
            if (code == "E1" || code == "E2" || lastAttempt) {
                // Fall back to a cached MAC when one is available.
                val cachedMac = withContext(Dispatchers.IO) { activity.readLastGoodMac() }
                if (cachedMac != null) {
                    activity.macLabel.text = cachedMac
                    if (resolved) activity.macLabel.isEnabled = true
                } else {
                    activity.macLabel.setText(R.string.home_identity_unavailable)
                }
                // The error code is shown even when a cached MAC fills the label.
                activity.deviceStatus.text =
                    activity.getString(R.string.home_identity_unavailable_code, code)
                activity.deviceStatus.visibility = View.VISIBLE
                return
            }
            // Back off before the next attempt.
            delay(backoffsMs[attempt])
            // The attempt index advances only after the wait, so backoffsMs[attempt] stays in
            // range until the final attempt.
            attempt += 1
        }
    }
}
/**
 * First-run resolution: routes to Home, or back to the demonstration when a
 * source is being added from it but none is saved yet.
 */
internal suspend fun routeLaunch(app: GrnApplication, activity: LaunchActivity) {
    val profilePrefs = app.getSharedPreferences("runtime_profile", Context.MODE_PRIVATE)
    val resolved = profilePrefs.getBoolean("onboarding_resolved", false)
    val addingFromDemo = profilePrefs.getBoolean("adding_from_demo", false)
    // Already resolved and not adding a source from the demo: go straight Home.
    if (resolved && !addingFromDemo) {
        activity.startActivity(Intent(activity, HomeActivity::class.java))
        activity.finish()
        return
    }
    // The source count is read off the main thread. Every path after this point depends on it.
    val hasSources = withContext(Dispatchers.IO) { app.repository.countSources() > 0 }
    // Adding from the demo with no sources saved: return to the demonstration
    // and leave the profile untouched.
    if (addingFromDemo && !hasSources) {
        // The profile is not written here, so adding_from_demo stays set for the next launch.
        activity.startActivity(Intent(activity, DemonstrationTransitionActivity::class.java)
            .putExtra("demo_enter", true))
        activity.finish()
        return
    }
    // Leave demonstration mode.
    if (app.demonstrationMode) app.setDemonstrationMode(false)
    // apply() writes asynchronously and Home starts without waiting for it. Removing
    // adding_from_demo sends later launches straight to Home.
    profilePrefs.edit()
        .putBoolean("onboarding_resolved", true)
        // Quick Start only for a fresh install without sources.
        .putBoolean("quick_start_pending", !resolved && !hasSources)
        .remove("adding_from_demo")
        .apply()
    activity.startActivity(Intent(activity, HomeActivity::class.java))
    activity.finish()
}
