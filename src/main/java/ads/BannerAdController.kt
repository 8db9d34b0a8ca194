package ads

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The home screen's banner slot: the app's own controller around the ad SDK's banner. No ad SDK is
 * present in this build, so it never requests or shows an ad; it only keeps the state that
 * HomeActivity, HomeSetupAction and StateCollector read and set, and its placeholder stays empty
 * and hidden.
 */
class BannerAdController(
    val activity: Activity,
    val container: LinearLayout,
    /** Runs when a shown banner is closed; with no ad SDK no banner is ever shown. */
    val onClosed: () -> Any?,
) {
    /** The view HomeActivity adds to its ad panel. */
    val placeholder = FrameLayout(activity).apply { visibility = View.GONE }

    /** True while the home screen is resumed. */
    var active = false

    /** True while the banner may be shown; onVisibilityChanged sets it. */
    var holder = false

    /** Would load a banner into the placeholder once the slot is active; there is no SDK to ask. */
    fun requestAdIfStarted() {
    }

    /** Drops the card background a loaded banner would have set. */
    fun clearCardBackground() {
        placeholder.background = null
    }

    /** A slot that is no longer visible is hidden and cleared. */
    fun onVisibilityChanged(visible: Boolean) {
        holder = visible
        if (!visible) {
            placeholder.visibility = View.GONE
            clearCardBackground()
        }
    }
}
