package app.ui

import com.valvitix.direct.R

/**
 * The icons a saved list's style can show (IconStyle, stored in the "list_styles" prefs by key).
 */
enum class IconGlyph(val key: String, val iconRes: Int) {
    TV("tv", R.drawable.ic_section_tv),
    MOVIES("movies", R.drawable.ic_section_movies),
    SERIES("series", R.drawable.ic_section_series),
    ;

    /** The icon's name in the icon choice (ListMenuAction 1): the section it shows. */
    val labelRes: Int
        get() = when (this) {
            TV -> R.string.list_landing_tv
            MOVIES -> R.string.movies_library
            SERIES -> R.string.series_library
        }
}
