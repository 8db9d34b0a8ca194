/*
 * Holds a source's category list and its hidden subset for one generation; toString prints every
 * field.
 */
package app.backup

data class CategoryVisibilitySnapshot(
    val sourceId: String,
    val generation: String,
    val listName: String?,
    val kind: String,
    val categories: List<String>,
    val hidden: Set<String>,
) {
    override fun toString(): String {
        return "CategoryVisibilitySnapshot(sourceId=$sourceId, generation=$generation, " +
            "listName=$listName, kind=$kind, categories=$categories, hidden=$hidden)"
    }
}
