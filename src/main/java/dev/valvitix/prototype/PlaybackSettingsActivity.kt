/*
 * Builds the playback settings screen in code, with radio buttons for how live channels open, a
 * checkbox for showing the synopsis on open, and one button per track default. Every control reads
 * the staged value for its key from the view model's settings, and uses the stored preference only
 * when nothing is staged for that key. User changes go to putSetting instead of being written
 * directly. The controls register sync functions in refreshCallbacks, and a collector started at
 * the end of onCreate runs them all on every settings emission. While a key has a staged value,
 * its control shows that value and is disabled.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import kotlinx.coroutines.launch
import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.PlaybackPreferences
import app.ui.PlaybackSettingsSupplier
import app.ui.SettingsViewModel
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity

/** Playback settings: how live channels open, synopsis on open and track defaults. */
class PlaybackSettingsActivity : ThemedBaseActivity() {
    /**
     * Holds one re-sync lambda per control, added during onCreate. The settings collector runs
     * each lambda after every emission, so the controls always mirror the latest pending map.
     */
    val refreshCallbacks = mutableListOf<() -> Unit>()
    private val viewModel: SettingsViewModel by viewModels()
    /** The pending settings, for the choice dialogs built outside this class (ChoiceClickListener 4). */
    fun settingsModel(): SettingsViewModel = viewModel

    /**
     * Holds the currently open track-choice dialog. It is passed to TrackChoiceDialog.show and
     * dismissed in onStop, so no dialog window is left attached after the activity stops.
     */
    var dialog: AlertDialog? = null

    override fun onStop() {
        dialog?.dismiss()
        dialog = null
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root's own background is cleared because the enclosing ScrollView draws the
        // StyleBackgroundDrawable behind the whole page.
        val root = DialogViews.createRootLayout(this).apply { background = null }
        DialogViews.addBottomSpaced(root, DialogViews.createBodyText(
            this, getString(R.string.settings_playback_section), 26f, 4,
        ).also { DialogViews.makeHeading(it) })
        val prefs = PlaybackPreferences(this)
        // Is set to true while syncLiveOpenChoice checks a radio in code. The change listener then
        // skips staging, so a refresh does not write back the value it just displayed.
        var updatingLiveOpen = false
        val liveGroup = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
        // Creates a radio button, tags it with the given name, and adds it to liveGroup right
        // away. Each call therefore also fixes the button's position in the group.
        fun radio(textRes: Int, name: String) = RadioButton(this).apply {
            id = View.generateViewId(); tag = name; setText(textRes)
            setTextColor(DialogViews.textColor); textSize = 14f
            minHeight = DialogViews.dpToPx(this@PlaybackSettingsActivity, 48)
            buttonTintList = ColorStateList.valueOf(DialogViews.outlineColor)
            setPadding(
                DialogViews.dpToPx(this@PlaybackSettingsActivity, 8), DialogViews.dpToPx(this@PlaybackSettingsActivity, 8),
                DialogViews.dpToPx(this@PlaybackSettingsActivity, 8), DialogViews.dpToPx(this@PlaybackSettingsActivity, 8),
            )
            liveGroup.addView(this, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val previewRadio = radio(R.string.live_open_preview, "settings_live_preview")
        val fullscreenRadio = radio(R.string.live_open_fullscreen, "settings_live_fullscreen")
        // Resolves the staged "settings_live_open" value, which toBooleanStrictOrNull accepts only
        // as exactly "true" or "false". Otherwise it falls back to the stored live_preview_first
        // flag, which defaults to true. For example, a staged "false" checks the fullscreen radio
        // and disables both radios, while no staged value and no stored flag checks the preview
        // radio.
        fun syncLiveOpenChoice() {
            updatingLiveOpen = true
            val pending = viewModel.settings.value.pending["settings_live_open"]
            val preview = pending?.toBooleanStrictOrNull() ?: prefs.prefs.getBoolean("live_preview_first", true)
            liveGroup.check(if (preview) previewRadio.id else fullscreenRadio.id)
            previewRadio.isEnabled = pending == null; fullscreenRadio.isEnabled = pending == null
            updatingLiveOpen = false
        }
        refreshCallbacks += { syncLiveOpenChoice() }
        syncLiveOpenChoice()
        // Stages "true" when the preview radio is selected and "false" for the other one, but only
        // for changes made by the user.
        liveGroup.setOnCheckedChangeListener { _, id ->
            if (!updatingLiveOpen) {
                viewModel.putSetting("settings_live_open", (id == previewRadio.id).toString())
            }
        }
        DialogViews.addBottomSpaced(root, DialogViews.createCard(this).apply {
            DialogViews.addBottomSpaced(this, DialogViews.createBodyText(
                this@PlaybackSettingsActivity, getString(R.string.live_open_title), 16f, 4,
            ).also { DialogViews.makeHeading(it) })
            DialogViews.addBottomSpaced(this, liveGroup)
            DialogViews.addBottomSpaced(this, DialogViews.createTextView(this@PlaybackSettingsActivity,
                getString(R.string.live_open_hint), 14f, DialogViews.hintColor))
        })
        // Serves the same purpose as updatingLiveOpen, for the synopsis checkbox.
        var updatingSynopsisOpen = false
        val synopsisOpen = DialogViews.createCheckBox(this, R.string.synopsis_on_open).apply {
            tag = "settings_synopsis_on_open"
            setOnCheckedChangeListener { _, checked ->
                if (!updatingSynopsisOpen) {
                    viewModel.putSetting("settings_synopsis_on_open", checked.toString())
                }
            }
        }
        // Is not called directly here. The checkbox gets its first real state when the settings
        // collector runs refreshCallbacks.
        fun syncSynopsisOpen() {
            updatingSynopsisOpen = true
            synopsisOpen.isChecked = viewModel.settings.value.pending["settings_synopsis_on_open"]
                ?.toBooleanStrictOrNull() ?: PlaybackPreferences(this).prefs.getBoolean("synopsis_on_open", true)
            synopsisOpen.isEnabled = viewModel.settings.value.pending["settings_synopsis_on_open"] == null
            updatingSynopsisOpen = false
        }
        refreshCallbacks += { syncSynopsisOpen() }
        DialogViews.addBottomSpaced(root, DialogViews.createCard(this).apply {
            DialogViews.addBottomSpaced(this, synopsisOpen); DialogViews.addBottomSpaced(this, DialogViews.createTextView(this@PlaybackSettingsActivity,
                getString(R.string.synopsis_on_open_hint), 14f, DialogViews.hintColor))
        })
        val trackPrefs = PlaybackPreferences(this)
        // The order of these labels must match the order of the language keys in
        // PlaybackPreferences, because labels are looked up by the key's index. The first entry is
        // the automatic choice.
        val languageNames = listOf(
            R.string.playback_language_auto,
            R.string.playback_language_es,
            R.string.playback_language_en,
            R.string.playback_language_fr,
            R.string.playback_language_de,
            R.string.playback_language_it,
            R.string.playback_language_pt,
        ).map(::getString)

        val defaults = DialogViews.createCard(this).apply {
            DialogViews.addBottomSpaced(this, DialogViews.createBodyText(this@PlaybackSettingsActivity,
                getString(R.string.playback_defaults_title), 18f, 4).also { DialogViews.makeHeading(it) })
            DialogViews.addBottomSpaced(this, DialogViews.createTextView(this@PlaybackSettingsActivity,
                getString(R.string.playback_defaults_hint), 14f, DialogViews.hintColor))
        }

        /** Adds a button showing the pending or current value of [key]; a pending value disables it. */
        fun addSettingButton(
            labelRes: Int,
            key: String,
            keys: List<String>,
            labels: List<String>,
            fallback: () -> String,
        ) {
            lateinit var button: Button
            // Disables the button while a value is staged for the key. The label is built from the
            // staged value or, if there is none, from fallback(), and the matching label is found
            // by the value's position in keys.
            fun updateLabel() {
                val pending = viewModel.settings.value.pending[key]
                button.isEnabled = pending == null
                val current = pending ?: fallback()
                // A value that is not in keys shows the first label. For example, if fallback()
                // returns a code missing from audioLanguages, the index is 0 and the button shows
                // the automatic label.
                val index = keys.indexOf(current).takeIf { it >= 0 } ?: 0
                button.text = getString(R.string.playback_setting_value, getString(labelRes), labels[index])
            }
            // Opens the choice dialog with the same current value the label shows. Picking entry i
            // stages keys[i]; the settings collector then updates the label.
            button = DialogViews.createButton(this, labelRes, {
                dialog = TrackChoiceDialog.show(
                    dialog = dialog,
                    context = this,
                    uiHandler = Handler(Looper.getMainLooper()),
                    labelRes = labelRes,
                    choices = labels,
                    values = keys,
                    current = viewModel.settings.value.pending[key] ?: fallback(),
                    trigger = button,
                ) { index ->
                    viewModel.putSetting(key, keys[index])
                }
            }).apply {
                tag = key; DialogViews.styleButton(this, true)
            }
            // By this point button has been assigned, so updateLabel can read it. The call here
            // sets the first label without waiting for a settings emission.
            refreshCallbacks += { updateLabel() }; updateLabel()
            DialogViews.addBottomSpaced(defaults, button)
        }

        addSettingButton(
            R.string.playback_audio_default, "settings_audio_language", PlaybackPreferences.audioLanguages, languageNames
        ) { trackPrefs.audioLanguage }
        // Subtitle labels are the automatic label, then "off", then the remaining languages. Index
        // 1 of subtitleLanguages must therefore be the off value for the labels to line up.
        addSettingButton(
            R.string.playback_subtitles_default, "settings_subtitle_mode",
            PlaybackPreferences.subtitleLanguages,
            listOf(languageNames.first(), getString(R.string.subtitles_off)) + languageNames.drop(1),
        ) { PlaybackSettingsSupplier(trackPrefs, 1)() as String }
        addSettingButton(
            R.string.playback_subtitle_size, "settings_subtitle_size", PlaybackPreferences.textSizes,
            listOf(R.string.playback_subtitle_system, R.string.playback_subtitle_large, R.string.playback_subtitle_larger)
                .map(::getString)
        ) { PlaybackSettingsSupplier(trackPrefs, 2)() as String }
        addSettingButton(
            R.string.playback_subtitle_contrast, "settings_subtitle_contrast",
            listOf("normal", "high"),
            listOf(getString(R.string.playback_contrast_normal), getString(R.string.playback_contrast_high))
        ) { PlaybackSettingsSupplier(trackPrefs, 3)() as String }
        DialogViews.addBottomSpaced(root, defaults)

        val status = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor).apply {
            visibility = View.GONE; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        DialogViews.addBottomSpaced(root, status)

        DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.display_settings_back,
            { finish() })
            .also { DialogViews.styleButton(it, true) })
        val scroll = ScrollView(this).apply {
            isFocusable = false; background = StyleBackgroundDrawable(this@PlaybackSettingsActivity, NavTarget.SECTIONS); addView(root)
        }
        setContentView(scroll)
        // Runs for the lifetime of lifecycleScope. Each emission shows the failure line when a save
        // failed, then re-syncs every control from the new pending map.
        lifecycleScope.launch {
            viewModel.settings.collect {
                status.visibility = if (it.failed) View.VISIBLE else View.GONE
                if (it.failed) status.setText(R.string.live_open_save_failed)
                refreshCallbacks.forEach { refresh -> refresh() }
            }
        }
    }

    companion object {
        /** Read by PlaybackSettingsSupplier; unused otherwise. */
        const val DEFAULT_INT = 0
    }
}
