/*
 * Reacts to switch toggles. Kind 0 forwards to vd5.a, and any other kind handles the
 * synopsis-on-open setting of a PlaybackSettingsActivity.
 */
package app.listeners

import android.widget.CompoundButton
import app.ui.PlaybackPreferences
import dev.valvitix.prototype.PlaybackSettingsActivity
import kotlin.jvm.internal.Ref
import yads.jm0
import yads.vd5

class CheckedChangeListener(val kind: Int, val first: Any?, val second: Any?) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> vd5.a(
                first as vd5,
                second as jm0,
                buttonView,
                isChecked
            )
            else -> {
                // While this flag is true, every change is ignored.
                val semaphore = first as Ref.BooleanRef
                val activity = second as PlaybackSettingsActivity
                // Record the change only when it differs from the stored value
                // and is not already pending.
                val semaphore_0 = semaphore.element ||
                    isChecked == PlaybackPreferences(activity).prefs.getBoolean("synopsis_on_open", true) ||
                    activity.getViewModel().state.value.pending.containsKey("settings_synopsis_on_open")
                if (!semaphore_0) {
                    activity.getViewModel()
                        .updateSetting("settings_synopsis_on_open", isChecked.toString())
                }
            }
        }
    }
}
