package app.ui

import com.valvitix.direct.R

/**
 * The accent colour. key is what is saved under "accent" in the grn_appearance preferences and as
 * the colour part of a list style. ORANGE is the default and free; the others need the full
 * edition (AppHelpers.resolveAccent). lightAccent is used on the light theme and is dark enough for
 * white text on it, darkAccent on the dark theme and is light enough for near-black text on it
 * (see DialogViews.onAccentColor). Both are ARGB, written as Long because 0xFF... does not fit an
 * Int.
 */
enum class AccentOption(val key: String, val labelRes: Int, val lightAccent: Long, val darkAccent: Long) {
    ORANGE("orange", R.string.accent_orange, 0xFFB35300, 0xFFFFA04D),
    BLUE("blue", R.string.accent_blue, 0xFF1D5FBF, 0xFF7DB4FF),
    GREEN("green", R.string.accent_green, 0xFF2E7D32, 0xFF7BD88F),
    PURPLE("purple", R.string.accent_purple, 0xFF7345B8, 0xFFC3A2FF),
    PINK("pink", R.string.accent_pink, 0xFFB0306A, 0xFFFF8AC0),
}
