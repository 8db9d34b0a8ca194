package dev.valvitix.prototype

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.ui.ScreenFrameLayout
import app.ui.ThemedBaseActivity

class LaunchActivity : ThemedBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as GrnApplication
        setContentView(ScreenFrameLayout(this))
        lifecycleScope.launch {
            app.awaitAppReady()
            val target = when {
                app.settingsRepository.isPaired() -> WelcomeActivity::class.java
                app.settingsRepository.isSetupComplete() -> BrowseActivity::class.java
                else -> TypeSelectActivity::class.java
            }
            startActivity(Intent(this@LaunchActivity, target))
        }
    }
}
