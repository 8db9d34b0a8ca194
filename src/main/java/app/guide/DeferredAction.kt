/*
 * Bundles three captured values with an integer kind and, when invoked, casts them to the types
 * that kind expects and runs the matching branch. Branches compare a looked-up value with an
 * expected one and throw SelectionChangedException on a mismatch, refresh the synopsis checkbox,
 * launch the player, dismiss a dialog before opening a playlist entry, or open an entry through a
 * weakly held activity. Kinds 0 to 10 have their own branches, and any other kind goes to the
 * selection callback. If the values do not match the types that kind expects, the casts throw
 * ClassCastException.
 */
package app.guide

import android.app.AlertDialog
import android.content.Context
import android.widget.CheckBox
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.home.SourceChannel
import app.iptv.ScreenActions
import app.backup.ChannelRow
import app.ui.PlaybackPreferences
import app.iptv.PlaylistEntry
import app.ui.Selection
import app.ui.SelectionCallback
import app.ui.SettingsOverrides
import app.ui.ThemedBaseActivity
import dev.valvitix.prototype.PlaybackSettingsActivity
import dev.valvitix.prototype.SeriesActivity
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import yads.hs3
import yads.jz4
import yads.ke1
import yads.q52
import yads.qt2
import yads.ux2
import yads.ux3
import yads.w52
import yads.wa0
import yads.xe
import yads.xh
import yads.ya4
import yads.zi4

/** Deferred callback; [kind] selects which action runs with the captured values. */
@Suppress("UNCHECKED_CAST")
class DeferredAction(private val first: Any, private val second: Any, private val third: Any, private val kind: Int) : () -> Any? {
    /**
     * Takes kind first and the values in the order first, third, second, then reorders them. For
     * example, DeferredAction(0, supplier, expected, key) stores key as second, so branch 0 runs
     * lookup(key) != expected.
     */
    constructor(kind: Int, first: Any, third: Any, second: String) : this(first, second, third, kind)

    /**
     * Returns whatever the chosen branch yields. Branches with no result of their own return Unit.
     */
    override fun invoke(): Any? = when (kind) {
        // Throws SelectionChangedException when the looked-up value differs from the captured one.
        0 -> { if ((first as IndexedSupplier<String>).lookup(second as String) != third) throw SelectionChangedException() else Unit }
        1 -> hs3.b(first as Context, second as ux2, third as wa0)
        2 -> q52.a(first as (Any?) -> Unit, second as q52, third as w52)
        3 -> ux2.a(first as Context, second as jz4, third as a8.f_2)
        4 -> ux3.a(first as zi4, second as qt2, third as ux3)
        5 -> xh.a(first as xe, third as xh, second as String)
        6 -> ya4.a(first as ya4, second as ke1, third as List<Nothing>)
        7 -> {
            val muteSeekingCallbacks = first as Ref.BooleanRef
            val activity = second as PlaybackSettingsActivity
            val checkBox = third as CheckBox
            // The flag is true only while this branch sets the checkbox, so code sharing the ref
            // can tell these changes apart from user input.
            muteSeekingCallbacks.element = true
            val overrideValue = (activity.vm.settings.value as SettingsOverrides).values["settings_synopsis_on_open"] as String?
            checkBox.isEnabled = overrideValue == null
            // The override is parsed strictly. "true" or "false" decide the value, while something
            // like "yes" parses to null and falls back to the stored preference, which defaults to
            // true.
            checkBox.isChecked = overrideValue?.toBooleanStrictOrNull() ?: PlaybackPreferences(activity).prefs.getBoolean("synopsis_on_open", true)
            muteSeekingCallbacks.element = false
            Unit
        }
        8 -> { val activity = first as SeriesActivity; val channel = second as ChannelRow; val item = third as SourceChannel; SeriesActivity.launchPlayer(activity, channel.id, item.id()); Unit }
        // The dialog is dismissed before the callback runs, so the entry opens without the dialog
        // still showing.
        9 -> { val dialog = first as AlertDialog; val openPlaylist = second as ScreenActions; val entry = third as PlaylistEntry; dialog.dismiss(); openPlaylist.invoke(entry); Unit }
        10 -> {
            val context = second as Context
            val entry = third as PlaylistEntry
            // A weak reference lets the activity be collected; if it is gone or no longer resumed,
            // nothing happens.
            val activity = (first as WeakReference<*>).get() as ThemedBaseActivity?
            if (activity != null && activity.lifecycle.currentState >= Lifecycle.State.RESUMED &&
                !activity.isFinishing && !activity.isDestroyed
            ) {
                // Because the work runs in lifecycleScope, it is cancelled when the activity is
                // destroyed.
                activity.lifecycleScope.launch { activity.openPlaylistEntry(context, entry) }
            }
            Unit
        }
        else -> { (first as SelectionCallback).onSelected(third as Selection, second as String); Unit }
    }
}
