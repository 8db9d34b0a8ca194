package app.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/**
 * Apply button of the settings appearance and accent dialogs. Both dialogs hand it the Ref their
 * choice listener (ChoiceClickListener3) writes, so it applies whatever row is checked when the
 * button is pressed. The argument order tells the two apart: (activity, mode) for the appearance
 * mode, (accent, activity) for the accent colour.
 */
class AccentDialogListener : DialogInterface.OnClickListener {
    private val activity: ThemedBaseActivity
    private val selection: Ref.ObjectRef<*>

    constructor(activity: ThemedBaseActivity, mode: Ref.ObjectRef<ThemeOption>) {
        this.activity = activity
        selection = mode
    }

    constructor(accent: Ref.ObjectRef<AccentOption>, activity: ThemedBaseActivity) {
        this.activity = activity
        selection = accent
    }

    @SuppressLint("UseKtx")
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (val option = selection.element) {
            // Saves "mode" and recreates the activity when it changed.
            is ThemeOption -> AppHelpers.setThemeMode(activity, option)
            is AccentOption -> {
                // Saved under "accent", where AppHelpers.getSavedAccent reads it. A saved non-orange
                // accent still shows only to premium users (AppHelpers.resolveAccent).
                if (option != AppHelpers.getSavedAccent(activity) &&
                    AppHelpers.getAppearancePrefs(activity).edit().putString("accent", option.key).commit()
                ) {
                    activity.recreateIfThemeChanged()
                }
            }
        }
    }
}
