package app.ui

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.lifecycle.Lifecycle
import dev.valvitix.prototype.MainActivity

/** Mode 0 restores pending startup extras once the catalog state matches them; other modes restore without text. */
internal class StartupRestoreAction(
    val activity: MainActivity,
    val search: kotlin.jvm.internal.Ref.BooleanRef,
    val input: ResponsiveControlsLayout,
    val action: Button,
    val feedback: EditText,
    val clearTarget: ImageButton,
    val mode: Int,
) : () -> Unit {
    /**
     * Does nothing in mode 0 until the activity is resumed and the catalog has settled; then it
     * restores only when the saved extras still describe the current catalog state.
     */
    override fun invoke() {
        if (mode == 0) {
        val pending = activity.pendingExtras ?: return
        val state = activity.viewModel.uiStateFlow.value
        // These returns leave pendingExtras in place, so a later call can retry once the activity
        // is resumed and loading has finished.
        if (activity.lifecycle.currentState < Lifecycle.State.RESUMED ||
            !state.initialized || state.loading || state.pageLoading
        ) return
        // The extras are cleared before the match check, so extras that do not match are discarded
        // rather than retried.
        activity.pendingExtras = null
        // Every saved key must equal the current state; for example, a different page offset skips
        // the restore.
        if (activity.busy || !state.canUpdate || state.removing ||
            pending.getString("source") != state.sourceId || pending.getString("generation") != state.generation ||
            pending.getString("kind") != state.kind || pending.getString("filter") != state.filter ||
            pending.getString("query") != state.query || pending.getString("category") != state.category ||
            pending.getLong("offset") != state.page.offset
        ) return
        // Only this path passes the saved text.
        activity.restoreStartup(
            search,
            input,
            action,
            feedback,
            clearTarget,
            pending.getString("text"),
        )
        } else activity.restoreStartup(search, input, action, feedback, clearTarget, null)
    }
}
