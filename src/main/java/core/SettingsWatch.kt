package core

import app.ui.AppViewModel
import dev.valvitix.prototype.PlayerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlin.coroutines.Continuation

/**
 * Runs [onChange] on the main thread each time the application's import state changes while the
 * player screen is open, so the screen can react to a catalogue that changed under it. The state
 * shown when the watch starts is not a change. The continuation slot and kind are the call
 * shape's only.
 */
class SettingsWatch(
    private val activity: PlayerActivity,
    private val settings: AppViewModel,
    private val onChange: () -> Any?,
    @Suppress("unused") continuation: Continuation<Any?>?,
    @Suppress("unused") private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        settings.importState.drop(1).collect {
            if (!activity.isFinishing) onChange()
        }
    }
}
