/*
 * Pairs a nullable source id with a nullable generation value.
 */
package app.ui

data class ImportSelection(
    val sourceId: String?,
    val generation: String?
)
