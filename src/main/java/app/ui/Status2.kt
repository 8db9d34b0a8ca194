/*
 * Immutable value holding an integer label, an optional location and a country that defaults to
 * empty.
 */
package app.ui

data class Status2(
    val label: Int,
    val location: String? = null,
    val country: String = ""
)
