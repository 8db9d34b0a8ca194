/*
 * Runs one action of the add-list screen, picked by caseIndex. The actions are: switch to the m3u
 * or xtream form, reload an existing source's stored values into the fields, close the screen, or
 * validate and save. The save path works in stages. It clears old field errors and checks the
 * name, then the required xtream fields. It then builds a SourceConfig from the fields or from the
 * stored source, validates it, and starts the save in the view model's coroutine scope. The
 * actions share the view model's locked, source, playlistType and uiState, so running case 1
 * changes how a later case 3 builds its config.
 */
package app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Values 0 to 3 pick their own branches, and any other caseIndex falls to the else branch, which
 * switches to the xtream form.
 */
class AddListActionLambda(val activity: dev.valvitix.prototype.AddListActivity, val caseIndex: Int) : () -> Unit {
    override fun invoke(): kotlin.Unit {
        when (caseIndex) {
            0 -> {
                activity.selectMode("m3u", true)
            }
            1 -> {
                // A finishing or destroyed screen is left alone, so its views are not written.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val state = activity.viewModel
                    // Without a loaded source there is nothing to restore, and the action does
                    // nothing.
                    if (state.source != null) {
                        // Clearing locked makes case 3 build the config from the typed fields
                        // instead of the stored one.
                        state.locked = false
                        state.applySourceConfig()
                        // The fields are read back from the view model after applySourceConfig, so
                        // they show whatever that call left in listName, m3uUrl and the xtream
                        // values.
                        activity.name.setText(activity.viewModel.listName)
                        activity.address.setText(activity.viewModel.m3uUrl)
                        activity.host.setText(activity.viewModel.xtreamAddress)
                        activity.user.setText(activity.viewModel.xtreamUsername)
                        activity.password.setText(activity.viewModel.xtreamPassword)
                        activity.selectMode(activity.viewModel.playlistType, false)
                        // Neither tab can show any other playlist type, so both are hidden in that
                        // case.
                        if (activity.viewModel.playlistType in listOf("m3u", "xtream")) {
                            val tab: android.view.View = if (activity.viewModel.playlistType == "m3u") activity.m3uTab else activity.xtreamTab
                            tab.requestFocus()
                        } else {
                            activity.m3uTab.visibility = android.view.View.GONE
                            activity.xtreamTab.visibility = android.view.View.GONE
                        }
                    }
                }
            }
            2 -> {
                activity.finish()
            }
            3 -> {
                // All errors are cleared first, so only problems found in this pass stay marked.
                listOf(activity.name, activity.address, activity.host, activity.user, activity.password).forEach { text ->
                    text.error = null
                }
                val name = activity.name.text.toString().trim()
                // The trimmed name must be at most 80 characters with no ISO control characters,
                // and may be blank only when no source is loaded. For example, "  News  " becomes
                // "News" and passes, but a blank name while editing goes to the name error.
                if ((activity.viewModel.source == null || name.isNotBlank()) && name.length <= 80 && name.none { character -> Character.isISOControl(character) }) {
                    // Only an unlocked xtream form needs a username. A username of only spaces is
                    // rejected here, while the password check below uses isNullOrEmpty and so
                    // accepts spaces.
                    if (!activity.viewModel.locked && activity.viewModel.playlistType == "xtream" && activity.user.text.isNullOrBlank()) {
                        activity.user.error = activity.getString(com.valvitix.direct.R.string.add_list_required)
                        activity.user.requestFocus()
                    } else {
                        if (!activity.viewModel.locked && activity.viewModel.playlistType == "xtream" && activity.password.text.isNullOrEmpty()) {
                            activity.password.error = activity.getString(com.valvitix.direct.R.string.add_list_required)
                            activity.password.requestFocus()
                        } else {
                            val config: app.home.SourceConfig
                            if (!activity.viewModel.locked && activity.viewModel.playlistType in listOf("m3u", "xtream")) {
                                config = if (activity.viewModel.playlistType == "m3u") {
                                    // An m3u config carries only the trimmed address, with empty
                                    // user and password.
                                    app.home.SourceConfig("m3u", activity.address.text.toString().trim(), "", "")
                                } else {
                                    // The host is trimmed, but the username and password are kept
                                    // exactly as typed.
                                    app.home.SourceConfig("xtream", activity.host.text.toString().trim(), activity.user.text.toString(), activity.password.text.toString())
                                }
                            } else {
                                // An existing source without editable fields keeps its stored configuration
                                config = activity.viewModel.source?.source ?: return
                            }
                            // A validate exception becomes a failed Result. The error then goes on
                            // the address field for m3u and on the host field for every other
                            // type.
                            val validation = runCatching { config.validate() }
                            if (validation.isFailure) {
                                val invalidInput: android.widget.TextView = if (activity.viewModel.playlistType == "m3u") activity.address else activity.host
                                invalidInput.error = activity.getString(if (activity.viewModel.playlistType == "m3u") com.valvitix.direct.R.string.url_invalid else com.valvitix.direct.R.string.xtream_invalid)
                                invalidInput.requestFocus()
                            } else {
                                val state = activity.viewModel
                                // When editSourceId is set, saving also waits until the source has
                                // loaded.
                                val uiState = state.uiState
                                // Only start saving when no save is running or already finished
                                if (!uiState.value.saving && !uiState.value.loading && uiState.value.code != "success" && (state.editSourceId == null || state.source != null)) {
                                    uiState.value = SaveState(true)
                                    // The save runs in the view model's scope with the trimmed
                                    // name and the built config.
                                    state.viewModelScope.launch { androidx.lifecycle.j0_2(2, null, state, name, config)(this) }
                                }
                            }
                        }
                    }
                } else {
                    // Reached for a name over 80 characters, one with control characters, or a
                    // blank name while editing.
                    activity.name.error = activity.getString(com.valvitix.direct.R.string.list_name_invalid)
                    activity.name.requestFocus()
                }
            }
            else -> {
                activity.selectMode("xtream", true)
            }
        }
    }
}
