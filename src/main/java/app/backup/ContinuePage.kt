/*
 * Holds a page of continue rows with a total, an offset and category names.
 */
package app.backup

data class ContinuePage(
    val rows: List<ContinueRow>,
    val total: Long,
    val offset: Long,
    val categories: List<String>,
)
