/*
 * Routes each value from a collected flow to one of nine handlers, picked by the integer state set
 * at construction. State 0 drops repeats for BufferedFlow, and state 1 stores the first value a
 * predicate accepts and then aborts. States 2 through 7 and the default push screen state into the
 * views of several activities. Each handler casts target and context to the types it needs, so a
 * collector built for a given state must be given matching objects, or emit fails with a
 * ClassCastException. Handlers that remember values between emissions keep them in a Ref.ObjectRef
 * passed as target, which the creating code also holds.
 */
package app.flow

import android.app.Activity
import android.content.res.ColorStateList
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.license.EntitlementDecision
import app.ui.DialogViews
import app.ui.LibraryState
import app.ui.LoadingSpinnerView
import app.ui.PendingState
import app.ui.SaveState
import app.ui.ScreenState
import app.ui.SelectableListAdapter
import app.ui.Status2
import app.ui.ThemedBaseActivity
import com.valvitix.direct.R
import dev.valvitix.prototype.AddListActivity
import dev.valvitix.prototype.CategoryVisibilityActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.PlaybackSettingsActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Collector shared by several flows; [state] selects the handler for each emitted value.
class StateCollector : FlowCollector<Any?> {
    /**
     * Picks the branch in emit: 0 through 7 each have their own handler, and any other number
     * falls to the final Status2 badge handler.
     */
    @JvmField
    val state: Int

    /**
     * Its type depends on state: a Ref.ObjectRef for states 0, 1 and 5, a view for most others,
     * and the activity for state 6.
     */
    @JvmField
    val target: Any?

    @JvmField
    val context: Any?

    constructor(target: KeyEvent.Callback, context: Any?, state: Int) {
        // Used when target is an activity or view, which both implement KeyEvent.Callback, as in
        // states 2, 3, 4, 6, 7 and the default.
        this.state = state
        this.target = target
        this.context = context
    }

    /**
     * Used when a handler's memory lives in a shared Ref.ObjectRef, as in states 1 and 5.
     */
    constructor(context: Any?, target: Ref.ObjectRef<Any?>, state: Int) {
        this.state = state
        this.context = context
        this.target = target
    }

    /**
     * Fixes state at 0, so this collector always takes the repeat-dropping branch, writing into
     * the Ref that BufferedFlow.collect created.
     */
    constructor(flow: BufferedFlow, target: Ref.ObjectRef<Any?>, context: FlowCollector<Any?>) {
        this.state = 0
        this.target = target
        this.context = context
    }

    override suspend fun emit(value: Any?) {
        when (state) {
            0 -> {
                val last = target as Ref.ObjectRef<Any?>
                val previous = last.element
                // The NONE marker lets the first value through even if it is null; after that,
                // equals decides, so emissions 1, 1, 2, 2, 1 pass on as 1, 2, 1.
                if (previous === BufferedFlow.NONE || previous != value) {
                    val collector = context as FlowCollector<Any?>
                    // The value is recorded before the downstream emit, so a repeat arriving
                    // during that emit is already compared against it.
                    last.element = value
                    collector.emit(value)
                }
            }
            1 -> {
                val predicate = context as suspend (Any?) -> Boolean
                if (predicate(value)) {
                    val last = target as Ref.ObjectRef<Any?>
                    last.element = value
                    // Throwing out of emit ends the upstream collect at the first match, with the
                    // match already stored in the Ref.
                    throw app.flow2.AbortFlowException(this)
                }
            }
            2 -> {
                val state = value as SaveState
                val activity = context as AddListActivity
                val target = target as LoadingSpinnerView
                val loading = state.loading
                val code = state.code
                val saving = state.saving
                // The spinner and the controls share one busy flag, so a load or a save both show
                // progress and lock the form.
                val busy = loading || saving
                target.visibility = if (busy) View.VISIBLE else View.GONE
                listOf(
                    activity.name,
                    activity.address,
                    activity.host,
                    activity.user,
                    activity.password,
                    activity.m3uTab,
                    activity.xtreamTab,
                    activity.revealAddress,
                    activity.revealPassword,
                    activity.save,
                    activity.cancel,
                    activity.unlock,
                ).forEach { it.isEnabled = !busy && code != "load_failed" }
                if (code == "load_failed") {
                    // Cancel alone is re-enabled so the user can still leave a form that failed to
                    // load.
                    activity.cancel.isEnabled = true
                }
                when (code) {
                    "limit" -> activity.feedback.setText(R.string.add_list_limit)
                    "busy" -> activity.feedback.setText(R.string.add_list_busy)
                    "success" -> {
                        Toast.makeText(
                            activity,
                            if (activity.intent.getBooleanExtra("adding_from_demo", false)) {
                                R.string.demo_own_list_saved
                            } else {
                                R.string.list_connection_saved
                            },
                            Toast.LENGTH_LONG,
                        ).show()
                        // RESULT_OK is set before finish so the caller receives it when this
                        // activity closes.
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    }
                    "failed", "invalid" -> activity.feedback.setText(R.string.add_list_failed)
                    "loaded" -> {
                        val form = activity.viewModel
                        // The saved source's kind wins, and the form's playlistType is the
                        // fallback when no source or kind is present.
                        val kind = form.source?.source?.kind ?: form.playlistType
                        activity.name.setText(form.listName)
                        activity.address.setText(form.m3uUrl)
                        activity.host.setText(form.xtreamAddress)
                        activity.user.setText(form.xtreamUsername)
                        activity.password.setText(form.xtreamPassword)
                        activity.selectMode(kind, false)
                        activity.save.setText(R.string.list_manage_save)
                        // Any kind other than m3u or xtream hides both mode tabs and shows the
                        // file message in feedback.
                        if (kind !in listOf("m3u", "xtream")) {
                            activity.m3uTab.visibility = View.GONE
                            activity.xtreamTab.visibility = View.GONE
                            activity.feedback.setText(R.string.list_manage_file)
                        }
                    }
                    "load_failed", "changed" -> activity.feedback.setText(R.string.list_manage_changed)
                    else -> activity.feedback.setText(if (saving) R.string.add_list_saving else R.string.add_list_save_help)
                }
            }
            3 -> {
                val state = value as ScreenState
                val activity = context as CategoryVisibilityActivity
                val target = target as LoadingSpinnerView
                val busy = state.busy
                val error = state.error
                val value = state.snapshot
                target.visibility = if (busy) View.VISIBLE else View.GONE
                // While busy, the list is rebuilt only when the snapshot object itself changed, so
                // repeated busy emissions keep the current adapter and checks.
                val contentChanged = !busy || activity.pendingState !== value
                if (contentChanged) {
                    activity.pendingState = value
                    activity.contextLabel.text = value?.let {
                        activity.getString(
                            R.string.category_visibility_list,
                            it.listName ?: activity.getString(R.string.category_visibility_current_list),
                        )
                    }.orEmpty()
                    val categories = value?.categories.orEmpty()
                    // A fresh adapter is set on every rebuild, which resets the checks and the
                    // scroll position.
                    activity.list.adapter = SelectableListAdapter(activity, categories)
                    // categories is empty when value is null, so this loop runs only when a
                    // snapshot exists; a row is checked when its category is not hidden.
                    categories.forEachIndexed { position, category ->
                        activity.list.setItemChecked(position, category !in value!!.hidden)
                    }
                    activity.status.text = when {
                        value == null -> activity.getString(R.string.category_visibility_no_list)
                        categories.isEmpty() -> activity.getString(R.string.category_visibility_empty)
                        else -> activity.getString(
                            R.string.category_visibility_count,
                            categories.count { it !in value.hidden },
                            categories.size,
                        )
                    }
                    // Restores the scroll position saved in the activity, since swapping the
                    // adapter loses it.
                    activity.list.setSelectionFromTop(activity.savedPosition, activity.savedTop)
                }
                activity.list.isEnabled = !busy
                activity.sectionViews.forEach { (section, button) ->
                    button.isEnabled = !busy
                    button.isSelected = section == activity.categoryKind
                }
                // Show all is enabled only when idle and at least one category is hidden.
                activity.showAll.isEnabled = !busy && activity.pendingState?.hidden?.isNotEmpty() == true
                activity.retry.visibility = if (error == R.string.category_visibility_read_failed) View.VISIBLE else View.GONE
                // Runs after the count text was written, so the loading message or a nonzero error
                // resource replaces it; 0 means no error.
                when {
                    busy -> activity.status.setText(R.string.category_visibility_loading)
                    error != 0 -> activity.status.setText(error)
                }
            }
            4 -> {
                val state = value as LibraryState
                val target = target as TextView
                val application = context as GrnApplication
                // Any sync still in progress, or connected but not yet synced, counts as
                // unfinished.
                val unfinished = state.applying ||
                    state.checking ||
                    state.message == R.string.cloud_connecting ||
                    state.message == R.string.cloud_local_pending ||
                    (!state.synced && state.connected)
                // The view shows only when syncing has settled, the app is not in demonstration
                // mode and sync is enabled.
                target.visibility = if (
                    !unfinished &&
                    !application.demonstrationMode &&
                    application.stateHolder.syncEnabled
                ) View.VISIBLE else View.GONE
            }
            5 -> {
                val state = value as EntitlementDecision
                val last = target as Ref.ObjectRef<Any?>
                val activity = context as HomeActivity
                val application = activity.application as GrnApplication
                activity.demoPanel?.run {
                    if (!application.demonstrationMode) {
                        application.dataStore.refresh()
                        val policy = application.updater.policyHolder.value.policy
                    }
                    // Every emission tells an existing demo panel that it is hidden, whatever the
                    // demonstration mode.
                    onVisibilityChanged(false)
                }
                // Demonstration mode wins, then a non-null freeListLimit is formatted into the
                // one-list text, otherwise the paid text is shown.
                activity.editionSummary.text = when {
                    application.demonstrationMode -> activity.getString(R.string.demo_capabilities)
                    state.freeListLimit != null -> activity.getString(
                        R.string.home_one_list,
                        state.freeListLimit,
                    )
                    else -> activity.getString(R.string.home_paid_lists)
                }
                // The first decision only gets stored; later ones reload the list when the free
                // limit changes, for example from null to 1.
                val previous = last.element as EntitlementDecision?
                if (previous != null && previous.freeListLimit != state.freeListLimit) {
                    activity.reloadList()
                }
                last.element = state
            }
            6 -> {
                val state = value as PendingState
                // In this branch the roles are swapped: context is the message view and target is
                // the activity.
                val target = context as TextView
                val activity = this.target as PlaybackSettingsActivity
                // Every registered refresh callback runs on each emission, before the failure
                // message is updated.
                activity.refreshCallbacks.forEach { it() }
                target.visibility = if (state.failed) View.VISIBLE else View.GONE
                if (state.failed) {
                    target.setText(R.string.live_open_save_failed)
                }
            }
            7 -> {
                val state = value as Status2
                val activity = context as HomeActivity
                val button = target as android.widget.Button
                button.setText(state.label)
                // While reconnecting, the description is just the label; otherwise a known
                // location is formatted into the connected text, falling back to the label.
                button.contentDescription = if (state.label == R.string.vpn_reconnecting) {
                    activity.getString(state.label)
                } else {
                    state.location?.let { activity.getString(R.string.vpn_trial_connected, it) }
                        ?: activity.getString(state.label)
                }
            }
            else -> {
                val state = value as Status2
                val target = target as TextView
                val activity = context as ThemedBaseActivity
                val connected = state.location != null
                // Order matters: a reconnecting label wins even when a location is present, then
                // connected, then connecting, else off.
                target.setText(
                    if (state.label == R.string.vpn_reconnecting) {
                        R.string.vpn_reconnecting
                    } else if (connected) {
                        R.string.vpn_trial_badge_on
                    } else if (state.label == R.string.vpn_trial_connecting) {
                        R.string.vpn_trial_connecting
                    } else {
                        R.string.vpn_trial_badge_off
                    },
                )
                target.contentDescription = if (state.label == R.string.vpn_reconnecting) {
                    activity.getString(state.label)
                } else {
                    state.location?.let { activity.getString(R.string.vpn_trial_connected, it) }
                        ?: activity.getString(state.label)
                }
                // A fixed ARGB colour marks the connected state, and the dialog hint colour is
                // used otherwise.
                target.setTextColor(if (connected) 0xFF9EE3BC.toInt() else DialogViews.hintColor)
                // The drawables are tinted with the colour just applied, so the icon matches the
                // text in both states.
                target.compoundDrawableTintList = ColorStateList.valueOf(target.currentTextColor)
            }
        }
    }
}
