/*
 * Pairs an IconGlyph with a nullable AccentOption. It prints as Style(...).
 */
package app.ui

data class IconStyle(val icon: IconGlyph, val color: AccentOption?) {
    override fun toString(): String = "Style(icon=$icon, color=$color)"
}
