/*
 * Runs one of three title-screen actions chosen by mode: 0 starts a guarded load coroutine, 1
 * calls startLoading, and any other mode finishes the activity.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import dev.valvitix.prototype.TitleDetailsActivity
import kotlinx.coroutines.launch

class TitleDetailsCallbacks(
    val activity: TitleDetailsActivity,
    val mode: Int
) : Function0<Unit> {

    override fun invoke() {
        when (mode) {
            0 -> {
                if (!activity.loading && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // loading is set and the button disabled before the launch, so repeat taps are
                    // ignored until that state changes.
                    activity.loading = true
                    activity.openButton.isEnabled = false
                    activity.lifecycleScope.launch { ScreenCoroutine(activity, 7).invoke(this) }
                }
            }
            1 -> activity.startLoading()
            else -> activity.finish()
        }
    }
}
