/*
 * Sets an empty ScreenFrameLayout as content, then runs the run extension with the application
 * object inside a coroutine tied to this activity's lifecycle.
 */
package dev.valvitix.prototype

import android.os.Bundle

import androidx.lifecycle.lifecycleScope

import app.ui.run
import app.ui.ScreenFrameLayout
import app.ui.ThemedBaseActivity

import kotlinx.coroutines.launch

class DemonstrationTransitionActivity : ThemedBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as GrnApplication
        setContentView(ScreenFrameLayout(this))
        lifecycleScope.launch { this@DemonstrationTransitionActivity.run(app) }
    }
}
