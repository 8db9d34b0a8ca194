/*
 * Wraps one of several callables behind a variant number and up to five captured values. Variant 0
 * streams a JSON array of live channels: for each row with a numeric stream id and a URL that has
 * a host, it builds a stream URL and a ChannelEntry, passes the entry to a ChannelSink, and counts
 * imported and skipped rows. Variant 17 copies ImportTotals and a source name into an ImportState.
 * The fallback branch gathers EpisodeItem values and saves them through the activity's catalog
 * repository in groups of 100. Variants 1 to 16 cast their values and forward them to static
 * methods, so each variant must be built with exactly the captured types its branch casts to, or
 * the call fails at the cast.
 */
package app.iptv

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import com.valvitix.direct.R
import dev.valvitix.prototype.SeriesActivity
import importing.ChannelSink
import importing.EpisodeItem
import importing.ImportTotals
import app.home.JsonStreamReader
import importing.SeriesMeta
import kotlin.jvm.internal.Ref
import live.LiveImporter
import org.json.JSONObject
import store.SourceRecord
import app.ui.ImportState
import java.net.URI
import yads.ab1
import yads.ah1
import yads.cd1
import yads.dc1
import yads.dv0
import yads.e72
import yads.fl1
import yads.iq1
import yads.it2
import yads.jb1
import yads.je1
import yads.kg5
import yads.kq4
import yads.m21
import yads.m4_2
import yads.o12
import yads.p21
import yads.pb1
import yads.pw1
import yads.qn5
import yads.qq1
import yads.qr1
import yads.s52
import yads.u1_2
import yads.us4
import yads.uv
import yads.v1_2
import yads.v21
import yads.w52
import yads.wg1
import yads.wq1
import yads.xa1
import yads.xc1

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
    /**
     * The casts to generic types such as Map<String, String> and ArrayList<EpisodeItem> cannot be
     * checked at run time, which is why the warning is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        when (variant) {
            0 -> {
                val checkCancelled = first as Function0<*>
                val importer = second as LiveImporter
                val sink = third as ChannelSink
                val categoryNames = fourth as Map<String, String>
                val categoryOrder = fifth as LinkedHashMap<String, Int>
                val reader = input as JsonStreamReader
                val json = reader.reader
                // The reader must be positioned at the start of a JSON array. The matching
                // endArray is reached only if no row throws along the way.
                json.beginArray()
                var imported = 0L
                var skipped = 0L
                while (json.hasNext()) {
                    // The function's result is ignored, so it can only stop the import by
                    // throwing, and it runs before each row is read.
                    checkCancelled.invoke()
                    val row = LiveImporter.readStringMap(reader)
                    val endpoints = importer.endpoints
                    val streamId = row["stream_id"]
                    // The regex must match the whole id and needs at least one digit, so a
                    // missing, empty or non-numeric stream_id falls through to the skipped count.
                    if (streamId != null && Regex("[0-9]+").matches(streamId)) {
                        val baseUrl = endpoints.baseUrl
                        // For stream 42 this gives baseUrl/live/<encoded user>/<encoded
                        // password>/42.ts, with only the credentials passed through urlEncode.
                        val url = baseUrl + "/live/" + XtreamEndpoints.urlEncode(endpoints.username) + "/" +
                            XtreamEndpoints.urlEncode(endpoints.password) + "/" + streamId + ".ts"
                        // A URL that parses but has no host, or only a blank one, is counted as
                        // skipped. A malformed URL makes URI throw, which ends the whole loop.
                        val host = URI(url).host
                        if (host != null && !host.isBlank()) {
                            var name = row["name"] ?: ""
                            if (name.isBlank()) {
                                // For stream 42, a blank name becomes "Channel 42".
                                name = "Channel ".plus(streamId)
                            }
                            // An unknown or missing category_id gives an empty group here and a
                            // null categoryOrder below.
                            val group = categoryNames[row["category_id"]] ?: ""
                            // The stable id joins baseUrl, source id and stream id, so the same
                            // stream number from another server or source yields a different id.
                            val stableId = baseUrl + "|" + importer.source.id + "|live:" + streamId
                            val logo = row["stream_icon"] ?: ""
                            val epgId = row["epg_channel_id"] ?: ""
                            // tv_archive_duration is read only when tv_archive is exactly "1", and
                            // a non-numeric duration gives 0 days.
                            val archiveDays = if (row["tv_archive"] == "1") {
                                row["tv_archive_duration"]?.toIntOrNull() ?: 0
                            } else {
                                0
                            }
                            val isAdult = row["is_adult"]
                            // The flag is true for "1" or any casing of "true". A missing value is
                            // false, because the nullable equals returns false on null.
                            val adult = isAdult == "1" || isAdult.equals("true", ignoreCase = true)
                            val order = categoryOrder[row["category_id"]]
                            sink.invoke(
                                ChannelEntry(
                                    name = name,
                                    group = group,
                                    url = url,
                                    stableId = stableId,
                                    logo = logo,
                                    epgId = epgId,
                                    archiveDays = archiveDays,
                                    adult = adult,
                                    categoryOrder = order,
                                )
                            )
                            imported += 1L
                            // This continue is the only way to avoid the skipped increment below,
                            // which every other path reaches.
                            continue
                        }
                    }
                    skipped += 1L
                }
                json.endArray()
                return ImportResult(imported, skipped)
            }
            1 -> return cd1.a(first as xc1, second as w52, third as je1, fourth as cd1, fifth as uv, input)
            2 -> return cd1.a(first as cd1, second as ArrayList<*>, third as je1, fourth as dv0, fifth as w52, input as Int)
            3 -> return cd1.a(first as List<*>, second as Function1<*, *>, third as w52, fourth as cd1, fifth as uv, input)
            4 -> return cd1.a(first as cd1, second as je1, third as uv, fourth as xc1, fifth as xc1, input as Int)
            5 -> return cd1.a(first as cd1, second as je1, third as s52, fourth as w52, fifth as s52, input)
            6 -> return kg5.a(first as TextView, second as s52, third as s52, fourth as s52, fifth as w52, input as JSONObject)
            7 -> return m21.a(first as m21, second as View, third as uv, fourth as Drawable, fifth as List<*>, input)
            8 -> return pb1.a(first as pb1, second as dc1, third as uv, fourth as jb1, fifth as o12, input as Uri)
            9 -> return pb1.a(first as dc1, second as pb1, third as uv, fourth as jb1, fifth as w52, input as it2)
            10 -> return qn5.a(first as Ref.ObjectRef<*>, second as dv0, third as String, fourth as qn5, fifth as uv, input)
            11 -> return qq1.a(first as qq1, second as wq1, third as w52, fourth as iq1, fifth as uv, input)
            12 -> return qr1.a(first as qr1, second as wg1, third as fl1, fourth as DisplayMetrics, fifth as w52, input as List<*>)
            13 -> return qr1.a(first as qr1, second as wg1, third as ah1, fourth as w52, fifth as dv0, input)
            14 -> return u1_2.a(first as Context, second as m4_2, third as kq4, fourth as us4, fifth as v1_2, input as e72)
            15 -> return v21.a(first as v21, second as View, third as dv0, fourth as p21, fifth as w52, input as pw1)
            16 -> return xa1.a(first as xa1, second as ab1, third as w52, fourth as s52, fifth as s52, input)
            17 -> {
                val totals = first as ImportTotals
                val useSourceRecord = second as Ref.BooleanRef
                val sourceRecord = third as Ref.ObjectRef<*>
                val sourceNameRef = fourth as Ref.ObjectRef<*>
                val partial = fifth as Ref.BooleanRef
                val state = input as ImportState
                // The name comes from the captured SourceRecord when the flag is set, and
                // otherwise from the plain String reference. Either one may be null.
                val sourceName = if (useSourceRecord.element) {
                    (sourceRecord.element as SourceRecord?)?.name
                } else {
                    sourceNameRef.element as String?
                }
                // Only these fields change. detail is cleared, and the message switches to the
                // partial-catalog text when the partial flag is set.
                return state.copy(
                    imported = totals.imported,
                    skipped = totals.skipped,
                    messageRes = if (partial.element) R.string.catalog_partial else R.string.import_done,
                    detail = null,
                    sourceName = sourceName,
                )
            }
            else -> {
                val batch = first as ArrayList<EpisodeItem>
                val activity = second as SeriesActivity
                val seriesId = third as String
                val meta = fourth as SeriesMeta
                val seriesName = fifth as String
                // This branch handles every variant outside 0 to 17. It appends to the shared
                // list, so the list persists across calls.
                batch.add(input as EpisodeItem)
                // Episodes are saved in batches of 100.
                if (batch.size == 100) {
                    // The list is saved and then cleared so it can be reused. Because the check is
                    // exactly 100, the list must start with fewer than 100 entries, and any
                    // remainder under 100 stays in it after the last call.
                    activity.catalogRepository().saveEpisodes(seriesId, batch, meta, seriesName)
                    batch.clear()
                }
                return Unit
            }
        }
    }
}
