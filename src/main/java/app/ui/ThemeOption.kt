package app.ui

import com.valvitix.direct.R

/**
 * The appearance mode. The entry name is what AppHelpers saves under "mode" in the grn_appearance
 * preferences, and the entry order is the order of the appearance dialog and of the quick-start
 * cards, whose checked item is the saved mode's ordinal.
 */
enum class ThemeOption(val labelRes: Int) {
    LIGHT(R.string.appearance_light),
    DARK(R.string.appearance_dark),

    /** Light from 7:00 to 19:59 and dark otherwise; see AppHelpers.isLightThemeActive. */
    AUTOMATIC(R.string.demo_theme_auto),
}
