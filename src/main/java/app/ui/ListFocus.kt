/*
 * Immutable value pairing a source id with its ListAccessMode.
 */
package app.ui

data class ListFocus(val sourceId: String, val mode: ListAccessMode)
