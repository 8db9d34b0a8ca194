package app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Dispatches on caseIndex: 0 selects the m3u mode, 1 fills the form from the loaded source, 2
 * closes the screen, 3 validates and saves, and any other value selects xtream.
 */
class AddListActionLambda(val activity: dev.valvitix.prototype.AddListActivity, val caseIndex: Int) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit {
        when (caseIndex) {
            0 -> {
                activity.selectMode("m3u", true)
            }
            1 -> {
                // Runs after the source loads, so it is skipped once the activity is finishing or
                // destroyed and its views are no longer in use.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val state = activity.formState
                    if (state.source != null) {
                        // Clearing loading makes case 3 build the config from the typed fields
                        // instead of the stored one.
                        state.loading = false
                        state.applySourceConfig()
                        activity.addressInput.setText(activity.formState.m3uUrl)
                        activity.hostInput.setText(activity.formState.xtreamAddress)
                        activity.userInput.setText(activity.formState.xtreamUsername)
                        activity.passwordInput.setText(activity.formState.xtreamPassword)
                        activity.selectMode(activity.formState.playlistType, false)
                        if (activity.formState.playlistType in listOf("m3u", "xtream")) {
                            val tab: android.view.View = if (activity.formState.playlistType == "m3u") activity.m3uTab else activity.xtreamTab
                            tab.requestFocus()
                        } else {
                            // Types other than m3u and xtream have no editable fields, so both
                            // tabs are hidden and saving keeps the stored configuration.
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
                // Old errors are cleared first so only the current failure stays marked.
                listOf(activity.nameInput, activity.addressInput, activity.hostInput, activity.userInput, activity.passwordInput).forEach { text ->
                    text.error = null
                }
                val name = activity.nameInput.text.toString().trim()
                // The name may be at most 80 characters with no control characters. A blank name
                // is rejected only when an existing source is being edited.
                if ((activity.formState.source == null || name.isNotBlank()) && name.length <= 80 && name.none { character -> Character.isISOControl(character) }) {
                    if (!activity.formState.loading && activity.formState.playlistType == "xtream" && activity.userInput.text.isNullOrBlank()) {
                        activity.userInput.error = activity.getString(com.valvitix.direct.R.string.add_list_required)
                        activity.userInput.requestFocus()
                    } else {
                        // The password only has to be non-empty, so spaces alone pass. The
                        // username must hold a non-space character.
                        if (!activity.formState.loading && activity.formState.playlistType == "xtream" && activity.passwordInput.text.isNullOrEmpty()) {
                            activity.passwordInput.error = activity.getString(com.valvitix.direct.R.string.add_list_required)
                            activity.passwordInput.requestFocus()
                        } else {
                            val config: app.home.SourceConfig
                            if (!activity.formState.loading && activity.formState.playlistType in listOf("m3u", "xtream")) {
                                config = if (activity.formState.playlistType == "m3u") {
                                    app.home.SourceConfig("m3u", activity.addressInput.text.toString().trim(), "", "")
                                } else {
                                    // Only the host is trimmed. Username and password are passed
                                    // exactly as typed.
                                    app.home.SourceConfig("xtream", activity.hostInput.text.toString().trim(), activity.userInput.text.toString(), activity.passwordInput.text.toString())
                                }
                            } else {
                                // An existing source without editable fields keeps its stored configuration
                                config = activity.formState.source?.config ?: return
                            }
                            // validate() reports a bad config by throwing. The failure is shown on
                            // the address field for m3u and on the host field otherwise.
                            val validation = runCatching { config.validate() }
                            if (validation.isFailure) {
                                val invalidInput: android.widget.TextView = if (activity.formState.playlistType == "m3u") activity.addressInput else activity.hostInput
                                invalidInput.error = activity.getString(if (activity.formState.playlistType == "m3u") com.valvitix.direct.R.string.url_invalid else com.valvitix.direct.R.string.xtream_invalid)
                                invalidInput.requestFocus()
                            } else {
                                val state = activity.formState
                                val uiState = state.uiState
                                // Only start saving when no save is running or already finished
                                if (!uiState.value.saving && !uiState.value.loading && uiState.value.code != "success" && (state.lastError == null || state.source != null)) {
                                    uiState.value = SaveState(null, 6)
                                    state.viewModelScope.launch { androidx.lifecycle.j0_2(2, null, state, name, config)(this) }
                                }
                            }
                        }
                    }
                } else {
                    activity.nameInput.error = activity.getString(com.valvitix.direct.R.string.list_name_invalid)
                    activity.nameInput.requestFocus()
                }
            }
            else -> {
                activity.selectMode("xtream", true)
            }
        }
    }
}
