/*
 * The part of ContentListParser.kt that the app uses: mode 1, the Xtream movie and series list
 * parser that SourceHelper.loadCategoryStreams constructs. R8 merged it with ad-SDK lambdas
 * (modes 0 and 2-10) that nothing selects; ContentListParser.kt stays beside this file as it came,
 * out of the build.
 */
package app.data.streams

import app.ui.categories.TaggedHolder
import app.home.ChannelInvokeAdapter
import app.home.JsonStreamReader
import app.iptv.NetworkSource
import app.iptv.PlaylistEntry
import app.iptv.PlaylistParseResult
import app.iptv.XtreamEndpoints

/**
 * The mode picks one of several bodies. Each body casts the six stored values to the types it
 * needs, so the values must match the mode given at construction. The typed constructor always
 * sets mode 1.
 */
class ContentListParser : (Any?) -> Any? {

    // Selects which captured body invoke runs.
    val mode: Int
    val callback: Any?
    val importState: Any?
    val contentType: Any?
    val categoryMap: Any?
    val categoryIndexMap: Any?
    val entries: Any?

    constructor(
        callback: () -> Any?,
        importState: TaggedHolder,
        contentType: String,
        categoryMap: Map<String, String?>,
        categoryIndexMap: LinkedHashMap<String, Int?>,
        entries: ArrayList<Any?>,
        @Suppress("UNUSED_PARAMETER") channel: ChannelInvokeAdapter,
    ) {
        mode = 1
        this.callback = callback
        this.importState = importState
        this.contentType = contentType
        this.categoryMap = categoryMap
        this.categoryIndexMap = categoryIndexMap
        this.entries = entries
    }

    override fun invoke(o: Any?): Any? = when (mode) {
        1 -> parse(o as JsonStreamReader)
        else -> throw IllegalStateException("unknown mode")
    }

    /**
     * Reads one JSON array of stream objects and appends a (timestamp, PlaylistEntry) pair to
     * entries for each accepted object. Returns the counts of imported and skipped objects. The
     * callback runs once per element, before that element is read.
     */
    private fun parse(reader: JsonStreamReader): Any {
        val callback = callback as () -> Any?
        val importState = importState as TaggedHolder
        val contentType = contentType as String
        val categoryMap = categoryMap as Map<String, String?>
        val categoryIndexMap = categoryIndexMap as LinkedHashMap<String, Int?>
        val entries = entries as ArrayList<Any?>
        var imported = 0L
        var skipped = 0L
        val jsonReader = reader.jsonReader

        jsonReader.beginArray()
        while (jsonReader.hasNext()) {
            callback.invoke()
            val map = TaggedHolder.readJsonMap(reader)
            val endpoints = importState.second as XtreamEndpoints
            val id = map[if (contentType == "movie") "stream_id" else "series_id"]
            when {
                // An id that is missing or contains anything other than ASCII digits skips the
                // object, so "12a" and "" are both counted as skipped.
                id == null || !Regex("[0-9]+").matches(id) -> skipped++
                else -> {
                    // The extension must be alphanumeric so it cannot add path or query characters
                    // to the URL. Anything else, including an empty value, falls back to "mp4".
                    val container = map["container_extension"].orEmpty()
                        .takeIf { Regex("[a-zA-Z0-9]+").matches(it) } ?: "mp4"
                    // Series point to the player API info call. Any other content type builds a
                    // direct movie URL, with the username and password URL-encoded as path
                    // segments.
                    val streamUrl = when (contentType) {
                        "series" -> endpoints.buildPlayerApiUrl("get_series_info&series_id=$id")
                        else -> {
                            val encodedUsername = XtreamEndpoints.urlEncode(endpoints.username)
                            val encodedPassword = XtreamEndpoints.urlEncode(endpoints.password)
                            "${endpoints.baseUrl}/movie/$encodedUsername/$encodedPassword/$id.$container"
                        }
                    }
                    // A blank or missing name becomes "Content <id>".
                    val title = map["name"].orEmpty().let { title ->
                        if (title.isBlank()) "Content $id" else title
                    }
                    // An unknown or missing category id gives an empty group and a null
                    // categoryId.
                    val group = categoryMap[map["category_id"]].orEmpty()
                    val accountKey = importState.first as NetworkSource
                    // The stable id combines base URL, account id, content type and id, as in
                    // "<base>|7|movie:42". This keeps the same numeric id distinct across accounts
                    // and content types.
                    val stableId = "${endpoints.baseUrl}|${accountKey.username}|$contentType:$id"
                    val image = map[if (contentType == "series") "cover" else "stream_icon"].orEmpty()
                    // Only "1" or "true" (in any case) marks an entry as adult.
                    val adult = map["is_adult"].let { it == "1" || it.equals("true", ignoreCase = true) }
                    val entry = PlaylistEntry(
                        name = title,
                        group = group,
                        url = streamUrl,
                        kind = contentType,
                        externalId = stableId,
                        icon = image,
                        enabled = adult,
                        rating = categoryIndexMap[map["category_id"]],
                    )
                    // Series prefer last_modified and everything else prefers added, and each
                    // falls back to the other field.
                    val modifiedAt = map[if (contentType == "series") "last_modified" else "added"]
                        ?: map[if (contentType == "series") "added" else "last_modified"]
                    // The value is trimmed before parsing, so " 42 " gives 42. A non-integer or
                    // negative value such as "1.5" or "-5" becomes 0, as does a missing one.
                    val timestamp = modifiedAt
                        ?.let { it.trim().toString() }
                        ?.let { it.toLongOrNull() }
                        ?.takeIf { it >= 0 }
                        ?: 0L
                    entries.add(Pair(timestamp, entry))
                    imported++
                }
            }
        }
        jsonReader.endArray()
        return PlaylistParseResult(
            imported,
            skipped,
        )
    }
}
