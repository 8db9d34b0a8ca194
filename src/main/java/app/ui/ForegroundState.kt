package app.ui

import android.content.Context
import android.os.SystemClock
import app.importstate.ImportStateHolder
import dev.valvitix.prototype.GrnApplication
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When the app last came to the front (ActivityCountCallbacks, on the first started activity).
 * The tree says nothing more of what this moment starts.
 */
object ForegroundState {
    @Volatile
    var lastForegroundAt = 0L
        private set

    fun onAppForeground(context: Context) {
        lastForegroundAt = SystemClock.elapsedRealtime()
    }
}

/**
 * Takes over an import that the process did not live to finish (ImportStateHolder.lastTarget): it
 * runs again for the same list and config, and runImport keeps the selection it recorded.
 */
suspend fun adoptRecoveredImport(app: GrnApplication) {
    val target = withContext(Dispatchers.IO) {
        runCatching { ImportStateHolder(app).lastTarget() }.getOrNull()
    } ?: return
    app.repository.importSource(target.source, target.sourceId, null, null, false, UUID.randomUUID().toString(), null)
}
