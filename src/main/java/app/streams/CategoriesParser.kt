package app.streams

import app.home.JsonStreamReader
import app.ui.categories.TaggedHolder

/**
 * Reads an Xtream category list (get_live_categories, get_vod_categories, get_series_categories):
 * a JSON array of objects, kept as category_id to category_name in the order the source sent
 * them, since that order becomes the categories' order. An object without a category_id is
 * skipped; a missing name gives an empty one. [checkpoint] runs before each element, so a
 * cancelled import stops mid-list. [kind] only records which caller built it (1 live, 2 movies
 * and series); both read the list the same way.
 */
class CategoriesParser(
    private val checkpoint: () -> Unit,
    private val holder: TaggedHolder,
    private val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(input: Any?): Any? {
        val reader = input as JsonStreamReader
        val json = reader.jsonReader
        val categories = LinkedHashMap<String, String>()
        json.beginArray()
        while (json.hasNext()) {
            checkpoint()
            val row = TaggedHolder.readJsonMap(reader)
            val id = row["category_id"] ?: continue
            categories[id] = row["category_name"].orEmpty()
        }
        json.endArray()
        return categories
    }
}
