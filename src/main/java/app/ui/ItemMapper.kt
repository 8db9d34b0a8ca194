package app.ui

// Copies an item with one field, chosen by kind, replaced by the given value.
class ItemMapper(private val value: String, private val kind: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        // Any kind other than 0 or 1 replaces subtitles. p1 must be the type the kind expects, or
        // the cast throws ClassCastException.
        return when (kind) {
            0 -> {
                val state = p1 as ImportState
                state.copy(publishedGeneration = value)
            }
            1 -> {
                val entry = p1 as TrackEntry
                entry.copy(audio = value)
            }
            else -> {
                val entry = p1 as TrackEntry
                entry.copy(subtitles = value)
            }
        }
    }
}
