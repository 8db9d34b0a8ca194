/*
 * The part of CatalogBuilder.kt that the app uses: variant 0, the Xtream live stream parser that
 * TaggedHolder.loadStreams constructs. R8 merged it with lambdas of other app versions (variant 17
 * and the episode batch) whose classes no file holds and that nothing reachable constructs;
 * CatalogBuilder.kt stays beside this file as it came, out of the build.
 */
package app.iptv

import app.ui.categories.TaggedHolder
import app.home.JsonStreamReader
import java.net.URI

/**
 * Several one-argument lambda bodies merged into one class; [variant] selects the body
 * and the captured values are held in [first] to [fifth].
 */
class CatalogBuilder(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val variant: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        when (variant) {
            0 -> {
                val checkCancelled = first as Function0<*>
                val importer = second as TaggedHolder
                val sink = third as (Any?) -> Any?
                val categoryNames = fourth as Map<String, String>
                val categoryOrder = fifth as LinkedHashMap<String, Int>
                val reader = input as JsonStreamReader
                val json = reader.jsonReader
                // Expects a top-level JSON array of stream objects. Each object is counted exactly
                // once, as either imported or skipped.
                json.beginArray()
                var imported = 0L
                var skipped = 0L
                while (json.hasNext()) {
                    checkCancelled.invoke()
                    val row = TaggedHolder.readJsonMap(reader)
                    val endpoints = importer.second as XtreamEndpoints
                    val streamId = row["stream_id"]
                    // Rows with a missing or non-digit stream_id are still consumed, but they
                    // count as skipped.
                    if (streamId != null && Regex("[0-9]+").matches(streamId)) {
                        val baseUrl = endpoints.baseUrl
                        val url = baseUrl + "/live/" + XtreamEndpoints.urlEncode(endpoints.username) + "/" +
                            XtreamEndpoints.urlEncode(endpoints.password) + "/" + streamId + ".ts"
                        // A URL with no usable host counts as skipped. One example is a URL built
                        // from a base URL that has no scheme.
                        val host = URI(url).host
                        if (host != null && !host.isBlank()) {
                            var name = row["name"] ?: ""
                            if (name.isBlank()) {
                                // A blank name falls back to a name such as "Channel 42".
                                name = "Channel ".plus(streamId)
                            }
                            // A missing or unknown category_id gives an empty group.
                            val group = categoryNames[row["category_id"]] ?: ""
                            val stableId = baseUrl + "|" + (importer.first as NetworkSource).username + "|live:" + streamId
                            val logo = row["stream_icon"] ?: ""
                            val epgId = row["epg_channel_id"] ?: ""
                            // Archive days are read only when tv_archive is exactly "1". A missing
                            // or non-numeric duration gives 0.
                            val archiveDays = if (row["tv_archive"] == "1") {
                                row["tv_archive_duration"]?.toIntOrNull() ?: 0
                            } else {
                                0
                            }
                            val isAdult = row["is_adult"]
                            // The row is adult when the flag is "1" or "true" in any case. A
                            // missing flag means not adult.
                            val adult = isAdult == "1" || isAdult.equals("true", ignoreCase = true)
                            // This is null when the category has no recorded order.
                            val order = categoryOrder[row["category_id"]]
                            sink.invoke(
                                PlaylistEntry(
                                    name = name,
                                    group = group,
                                    url = url,
                                    externalId = stableId,
                                    icon = logo,
                                    epgId = epgId,
                                    archiveDays = archiveDays,
                                    enabled = adult,
                                    rating = order,
                                )
                            )
                            imported += 1L
                            // This skips the skipped counter below, which every other path through
                            // the loop reaches.
                            continue
                        }
                    }
                    skipped += 1L
                }
                json.endArray()
                return ParseResult(imported, skipped)
            }
            else -> throw IllegalStateException("unknown variant")
        }
    }
}
