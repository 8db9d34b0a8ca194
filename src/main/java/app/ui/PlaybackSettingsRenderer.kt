/*
 * Packages a call to PlaybackSettingsActivity.render as a no-argument function, holding the
 * suppression flag, group, preferences and both buttons so the same render can be repeated later.
 */
package app.ui

import android.widget.RadioButton
import android.widget.RadioGroup

import dev.valvitix.prototype.PlaybackSettingsActivity

import kotlin.jvm.internal.Ref

class PlaybackSettingsRenderer(
    private val suppressed: Ref.BooleanRef,
    private val activity: PlaybackSettingsActivity,
    private val group: RadioGroup,
    private val settings: PlaybackPreferences,
    private val firstButton: RadioButton,
    private val secondButton: RadioButton,
) : () -> Unit {
    override fun invoke() {
        PlaybackSettingsActivity.render(suppressed, activity, group, settings, firstButton, secondButton)
    }
}
