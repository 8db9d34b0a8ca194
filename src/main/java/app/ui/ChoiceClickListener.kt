/*
 * Serves as one dialog click handler that picks its behaviour from the label given at
 * construction, casting owner, list and value to different types in each branch. Label 0 marks an
 * announcement digest read, 1 opens an accent colour picker for a list style, 2 applies or drops a
 * category choice, 3 runs a channel row action, 4 stores a playback setting, and any other label
 * starts or cancels a sleep timer. The casts rely on the caller passing arguments in the order the
 * chosen branch expects; a mismatch throws ClassCastException only when the dialog is clicked.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.config.RemoteConfigFetcher
import app.backup.ChannelRow
import app.playback.ExoPlayerForwarder as SleepTimerSession
import app.iptv.TimeoutTimer as SleepTimer
import com.valvitix.direct.R
import dev.valvitix.prototype.GuideActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.PlaybackSettingsActivity
import dev.valvitix.prototype.PlayerActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class ChoiceClickListener(
    val owner: Any?,
    val list: Any?,
    val value: Any?,
    val label: Int,
) : DialogInterface.OnClickListener {
    /**
     * Secondary constructor for the playback settings dialog: it puts choices into list and option
     * into value, and fixes label to 4.
     */
    constructor(activity: PlaybackSettingsActivity, option: String, choices: List<*>) :
        this(activity, choices, option, 4)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (label) {
            0 -> {
                val activity = owner as HomeActivity
                val result = list as RemoteConfigFetcher
                val item = value as String
                // "Read": the digest is stored as read only while it is still the current
                // announcement (commit writes at once), and the badge follows.
                activity.lifecycleScope.launch {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        if (item == result.policyHolder.value.policy.announcementDigest()) result.preferences.edit().putString("readAnnouncement", item).commit()
                    }
                    // Runs after the IO block returns, so the badge sees the value just committed,
                    // or the old value if the digest was no longer current.
                    activity.updateAnnouncement()
                }
            }
            1 -> {
                val styleRef = owner as Ref.ObjectRef<*>
                val activity = list as ThemedBaseActivity
                val listKey = value as String
                val settings = styleRef.element
                // A null element leaves nothing to recolour, so the style for listKey is saved as
                // null and the branch returns without opening a picker.
                if (settings == null) {
                    AppHelpers.saveListStyle(activity, listKey, null)
                    Toast.makeText(activity, R.string.list_style_saved, Toast.LENGTH_SHORT).show()
                    return
                }
                val styles = AccentOption.entries
                val selected = Ref.ObjectRef<AccentOption?>()
                // Preselects the colour stored under listKey in list_styles; a missing entry
                // leaves selected null, which becomes -1 below, meaning no item is checked.
                selected.element = AppHelpers.parseListStyle(
                    activity.applicationContext.getSharedPreferences("list_styles", Context.MODE_PRIVATE).getString(listKey, null)
                )?.color
                val builder = DialogViews.createDialogBuilder(activity).setTitle(R.string.list_style_color_title)
                val labels = ArrayList<CharSequence>()
                for (style in styles) {
                    labels.add(activity.getText(style.labelRes))
                }
                // The same selected Ref goes to both the item listener and the Apply listener, so
                // a value written by one is visible to the other.
                val dialogToShow = builder.setSingleChoiceItems(
                    labels.toTypedArray<CharSequence>(),
                    selected.element?.ordinal ?: -1,
                    ChoiceClickListener3(selected, styles, 3),
                ).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.appearance_apply, ConfirmClickListener(activity, listKey, settings, selected, 2))
                    .create()
                DialogViews.styleDialog(dialogToShow, true)
            }
            2 -> {
                val activity = owner as MainActivity
                val state = list as List<String>
                val category = value as CatalogUiState
                val current = activity.viewModel.uiStateFlow.value
                // Item 0 means no category and gives null; item n gives state[n - 1], so which = 2
                // picks state[1], and an index past the list also gives null.
                val updated = which.takeIf { it != 0 }?.let { state.getOrNull(it - 1) }
                activity.applicationContext.getSharedPreferences("parental", Context.MODE_PRIVATE)
                // Only switch while the activity is resumed and the state still matches the dialog.
                val trySelect = !activity.adsPanelActive &&
                    activity.lifecycle.currentState >= Lifecycle.State.RESUMED &&
                    MainActivity.isSameCatalog(category, current) &&
                    !current.pageLoading &&
                    !current.pageFailure &&
                    !(which != 0 && (updated == null || updated !in current.categories))
                // The dialog is dismissed before either outcome; if any check above fails, the
                // choice is dropped and page 0 is reloaded instead.
                dialog.dismiss()
                if (trySelect) activity.selectCategory(updated) else activity.viewModel.loadPage(0L)
            }
            3 -> {
                val activity = owner as MainActivity
                val rows = list as ChannelRow
                val category = value as CatalogUiState
                // Acts only if this dialog is still the activity's active one and
                // isCatalogActionValid accepts the category and row; otherwise it just clears
                // adsPanelActive.
                if (activity.activeDialog === dialog && MainActivity.isCatalogActionValid(activity, category, rows)) {
                    if (which == 0) {
                        activity.playRow(rows)
                    } else if (which == 2 && rows.kind == "live") {
                        activity.startActivity(Intent(activity, GuideActivity::class.java).putExtra("channel_id", rows.id))
                    } else if (which == 1) {
                        // checkNotNull throws IllegalStateException if the category has no
                        // generation or list key.
                        val generation = checkNotNull(category.generation)
                        val listKey = checkNotNull(category.sourceId)
                        // The pending id and flag are set before the launch, and the Job is stored
                        // in channelActionJob so the running repair stays reachable from the
                        // activity.
                        activity.pendingChannelId = rows.id
                        activity.channelActionPending = true
                        activity.channelActionJob = activity.lifecycleScope.launch {
                            activity.repairChannel(category, rows, generation, listKey)
                        }
                    }
                } else {
                    activity.adsPanelActive = false
                }
            }
            4 -> {
                val activity = owner as PlaybackSettingsActivity
                val option = value as String
                val choices = list as List<String>
                // The value is written only if option has no pending entry; while one is pending
                // the click is ignored and the dialog stays open.
                if (!activity.settingsModel().settings.value.pending.containsKey(option)) {
                    activity.settingsModel().putSetting(option, choices.get(which))
                    dialog.dismiss()
                }
            }
            else -> {
                val durations = owner as List<Int>
                val session = list as SleepTimerSession
                val player = value as PlayerActivity
                // An index inside durations starts a timer for that many minutes; any index at or
                // past durations.size cancels it.
                if (which < durations.size) {
                    val minutes = durations.get(which)
                    val timer = session.target as SleepTimer
                    synchronized(timer) {
                        require(minutes in 1..1440) { "minutes out of range" }
                        // Deadline is the clock reading plus minutes in milliseconds, e.g. 30
                        // minutes at clock 1,000 gives 1,801,000; minutes outside 1..1440 throw
                        // IllegalArgumentException before anything is written.
                        timer.deadline = minutes * 60_000L + (timer.clock.invoke() as Number).toLong()
                    }
                    val handler = session.registry as Handler
                    val tick = session.helper as Runnable
                    // Removing the queued tick before posting keeps this path from leaving two
                    // copies of it on the handler.
                    handler.removeCallbacks(tick)
                    val remaining = (session.target as SleepTimer).remainingMillis()
                    if (remaining != null) {
                        // The next tick waits for the remaining time clamped to 250..30,000 ms:
                        // 5,000 waits 5,000, 90,000 waits 30,000, 0 waits 250; a null remainder
                        // posts nothing.
                        val delay = remaining.toLong().coerceIn(250L, 30_000L)
                        handler.postDelayed(tick, delay)
                    }
                    Toast.makeText(player, player.getString(R.string.sleep_timer_started, durations.get(which)), Toast.LENGTH_SHORT).show()
                } else {
                    val timer = session.target as SleepTimer
                    synchronized(timer) {
                        // Written under the same timer lock as the start path above.
                        timer.deadline = null
                    }
                    (session.registry as Handler).removeCallbacks(session.helper as Runnable)
                    Toast.makeText(player, R.string.sleep_timer_cancelled, Toast.LENGTH_SHORT).show()
                }
                // Runs after both start and cancel so the button shows the new timer state.
                player.updateSleepButton()
            }
        }
    }
}
