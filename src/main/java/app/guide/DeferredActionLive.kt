/*
 * The parts of DeferredAction.kt that compile in this version: kind 0 (GuideSync's selection
 * check) and kinds 7-9. DeferredAction.kt stays beside this file as it came, out of the build.
 * Left there: kind 10 (opens a playlist entry through ThemedBaseActivity.openPlaylistEntry) and the
 * else branch (SelectionCallback.onSelected, reached only as kind 11 from DispatchingAction
 * selector 9, which nothing constructs); both name members and classes that no file holds. Kind 7
 * reads the pending override from PlaybackSettingsActivity's SettingsViewModel (the original's
 * vm/SettingsOverrides), and kind 8 hands the episode itself on, as SeriesActivity.queueEpisode does.
 */
package app.guide

import android.app.AlertDialog
import android.widget.CheckBox
import app.home.SourceChannel
import app.iptv.ScreenActions
import app.backup.ChannelRow
import app.ui.PlaybackPreferences
import app.iptv.PlaylistEntry
import dev.valvitix.prototype.PlaybackSettingsActivity
import dev.valvitix.prototype.SeriesActivity
import kotlin.jvm.internal.Ref

/** Deferred callback; [kind] selects which action runs with the captured values. */
@Suppress("UNCHECKED_CAST")
class DeferredAction(private val first: Any, private val second: Any, private val third: Any, private val kind: Int) : () -> Unit {
    /**
     * Argument order differs from the primary constructor, with kind first and second last.
     */
    constructor(kind: Int, first: Any, third: Any, second: String) : this(first, second, third, kind)

    override fun invoke() {
        when (kind) {
            // Throws SelectionChangedException when the looked-up value differs from the captured one.
            0 -> { if ((first as GuideSync).requireState(second as String) != third) throw SelectionChangedException() }
            7 -> {
                val muteSeekingCallbacks = first as Ref.BooleanRef
                val activity = second as PlaybackSettingsActivity
                val checkBox = third as CheckBox
                // The flag is true only while the box is set here, so code reading it can tell this
                // update from a user change. It must be reset afterwards.
                muteSeekingCallbacks.element = true
                // Any override disables the box. A strict "true" or "false" override sets it, and any
                // other value falls back to the stored preference, defaulting to true.
                val overrideValue = activity.settingsModel().settings.value.pending["settings_synopsis_on_open"]
                checkBox.isEnabled = overrideValue == null
                checkBox.isChecked = overrideValue?.toBooleanStrictOrNull() ?: PlaybackPreferences(activity).prefs.getBoolean("synopsis_on_open", true)
                muteSeekingCallbacks.element = false
            }
            8 -> { val activity = first as SeriesActivity; val channel = second as ChannelRow; val item = third as SourceChannel; SeriesActivity.launchPlayer(activity, channel.id, item) }
            9 -> { val dialog = first as AlertDialog; val openPlaylist = second as ScreenActions; val entry = third as PlaylistEntry; dialog.dismiss(); openPlaylist.invoke(entry) }
            // DispatchingAction selector 9's back action: the region page again, focused on the country code.
            11 -> (first as app.ui.TrialPlanDialogs).showEventDialog(third as app.ui.ConnectionEvent, second as String)
        }
    }
}
