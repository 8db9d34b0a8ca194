/*
 * Shows an empty ScreenFrameLayout and, from a lifecycleScope coroutine, hands the GrnApplication
 * and this activity to routeLaunch.
 */
package dev.valvitix.prototype

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.ui.ScreenFrameLayout
import app.ui.ThemedBaseActivity
import app.ui.routeLaunch

class LaunchActivity : ThemedBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as GrnApplication
        setContentView(ScreenFrameLayout(this))
        lifecycleScope.launch {
            routeLaunch(app, this@LaunchActivity)
        }
    }
}
