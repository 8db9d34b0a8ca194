package app.iptv

import ads.ForwardingCollector
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.launch

object SourceRegistry {
    /**
     * The form a scope takes in the channels table's scope column: scopes are source
     * fingerprints, lowercase hex, so any other case is folded to it.
     */
    fun normalizeScope(scope: String): String = scope.lowercase(java.util.Locale.ROOT)

    /**
     * Runs [callback] whenever something that decides whether ads may show changes: the remote
     * policy and the two consent answers. Each flow replays its current value, so the callback
     * also runs once each time the activity starts; collection stops while it is stopped.
     */
    fun register(activity: ComponentActivity, callback: () -> Any?) {
        val app = activity.application as GrnApplication
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The kinds are ForwardingCollector's: 0 a RemoteConfigurationState, 2 and 3 a
                // Boolean.
                launch { app.updater.policyHolder.collect(ForwardingCollector(0, callback)) }
                launch { app.adsPrivacyStore.accepted.collect(ForwardingCollector(2, callback)) }
                launch { app.adsPrivacyStore.adultsOnly.collect(ForwardingCollector(3, callback)) }
            }
        }
    }
}
