/*
 * Kind 0 checks every 30 seconds while the appearance mode is automatic and stops once the
 * activity recreates for a theme change. Other kinds run that loop only while the owner is
 * resumed, restarting it on each resume.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

class AutoRefreshJob(private val owner: ThemedBaseActivity,
    private val kind: Int) {

    suspend operator fun invoke() {
        if (kind == 0) {
            val activity = owner
            while (AppHelpers.getAppearanceMode(activity) == ThemeOption.AUTOMATIC) {
                delay(30_000L)
                if (activity.recreateIfThemeChanged()) break
            }
        } else owner.repeatOnLifecycle(Lifecycle.State.RESUMED) { AutoRefreshJob(owner, 0)() }
    }
}
