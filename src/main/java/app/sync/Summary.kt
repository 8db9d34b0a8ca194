/*
 * Immutable pair of kind and label strings with value equality.
 */
package app.sync

internal data class Summary(val kind: String, val label: String)
