/*
 * Describes the selected list: its source, generation, format and whether it can open.
 */
package app.backup

data class SelectedListMetadata(
    val sourceId: String,
    val generation: String,
    val format: SourceType,
    val canOpen: Boolean,
)
