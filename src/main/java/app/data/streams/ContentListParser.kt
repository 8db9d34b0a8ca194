/*
 * Turns a JSON array of stream records into playlist entries for one content type. For mode values
 * other than 1 it instead passes its six captured values and the call argument to a static
 * function in another class. The first constructor fixes mode 1 with typed import inputs, and the
 * second accepts any mode with untyped values. invoke picks a branch by mode and casts every
 * captured value to the type that branch needs, so values that do not match fail with a
 * ClassCastException only at call time. In mode 1, parse reads one array, appends (timestamp,
 * entry) pairs to the captured list and returns counts.
 */
package app.data.streams

import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.View

import app.importstate.ImportStateHolder
import app.home.ChannelInvokeAdapter
import app.home.JsonStreamReader
import app.iptv.NetworkSource
import app.iptv.PlaylistEntry
import app.iptv.PlaylistParseResult
import app.iptv.XtreamEndpoints

import yads.ab1
import yads.b85
import yads.d51
import yads.dv0
import yads.en1
import yads.ii1
import yads.jb1
import yads.jj1
import yads.jv0
import yads.ki1
import yads.lr1
import yads.m21
import yads.n8_2
import yads.nn1
import yads.no1
import yads.np3
import yads.o12
import yads.p21
import yads.pb1
import yads.pp
import yads.qi1
import yads.qr1
import yads.s52
import yads.sd3
import yads.sp
import yads.to1
import yads.tv0
import yads.u45
import yads.u51
import yads.ua1
import yads.ul3
import yads.uv
import yads.w52
import yads.wg1
import yads.wn1
import yads.xa1

/**
 * Implements a one-argument function type so an instance can be passed where a lambda is expected;
 * every field is a val set once in a constructor.
 */
class ContentListParser : (Any?) -> Any? {

    // Selects which captured body invoke runs.
    val mode: Int
    /**
     * In mode 1 this is called once per array element, before that element is read, and its result
     * is ignored.
     */
    val callback: Any?
    val importState: Any?
    val contentType: Any?
    val categoryMap: Any?
    val categoryIndexMap: Any?
    val entries: Any?

    constructor(
        callback: () -> Any?,
        importState: ImportStateHolder,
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

    /**
     * Nothing is type-checked here; a value of the wrong type only fails when invoke casts it for
     * the chosen mode.
     */
    constructor(
        callback: Any?,
        importState: Any?,
        contentType: Any?,
        categoryMap: Any?,
        categoryIndexMap: Any?,
        entries: Any?,
        mode: Int,
    ) {
        this.mode = mode
        this.callback = callback
        this.importState = importState
        this.contentType = contentType
        this.categoryMap = categoryMap
        this.categoryIndexMap = categoryIndexMap
        this.entries = entries
    }

    /**
     * Every branch except 1 forwards to a static function elsewhere; an unlisted mode, including
     * negative values, falls through to the else branch.
     */
    override fun invoke(o: Any?): Any? = when (mode) {
        0 -> com.monetization.ads.mediation.banner.c_2.a(
            callback as pp,
            importState as sp,
            contentType as n8_2,
            categoryMap as com.monetization.ads.mediation.banner.c_2,
            categoryIndexMap as ul3,
            entries as sd3,
            o as np3,
        )
        1 -> parse(o as JsonStreamReader)
        2 -> m21.a(
            callback as m21,
            importState as View,
            contentType as uv,
            categoryMap as Drawable,
            categoryIndexMap as List<*>,
            entries as List<*>,
            o,
        )
        3 -> no1.a(
            callback as to1,
            importState as s52,
            contentType as s52,
            categoryMap as b85,
            categoryIndexMap as w52,
            entries as DisplayMetrics,
            o as wn1,
        )
        4 -> pb1.a(
            callback as dc1,
            importState as pb1,
            contentType as uv,
            categoryMap as jb1,
            categoryIndexMap as w52,
            entries as o12,
            o,
        )
        5 -> qi1.a(
            callback as qi1,
            importState as jj1,
            contentType as ii1,
            categoryMap as w52,
            categoryIndexMap as SparseArray<*>,
            entries as ki1,
            o,
        )
        6 -> qr1.a(
            callback as qr1,
            importState as wg1,
            contentType as en1,
            categoryMap as w52,
            categoryIndexMap as DisplayMetrics,
            entries as lr1,
            o,
        )
        7 -> tv0.a(
            callback as tv0,
            importState as View,
            contentType as s52,
            categoryMap as w52,
            categoryIndexMap as s52,
            entries as p21,
            o,
        )
        8 -> u45.a(
            callback as u45,
            importState as dv0,
            contentType as w52,
            categoryMap as View,
            categoryIndexMap as jv0,
            entries as nn1,
            o as Boolean,
        )
        9 -> u51.a(
            callback as u51,
            importState as View,
            contentType as d51,
            categoryMap as p21,
            categoryIndexMap as w52,
            entries as w52,
            o,
        )
        else -> xa1.a(
            callback as xa1,
            importState as ab1,
            contentType as dv0,
            categoryMap as w52,
            categoryIndexMap as ua1,
            entries as o12,
            o as Uri,
        )
    }

    /**
     * Reads the whole array in one pass and adds each record that has a numeric id to entries;
     * records without one only raise the skipped count.
     */
    private fun parse(reader: JsonStreamReader): Any {
        val callback = callback as () -> Any?
        val importState = importState as ImportStateHolder
        val contentType = contentType as String
        val categoryMap = categoryMap as Map<String, String?>
        val categoryIndexMap = categoryIndexMap as LinkedHashMap<String, Int?>
        val entries = entries as ArrayList<Any?>
        var imported = 0L
        var skipped = 0L
        val jsonReader = reader.jsonReader

        // The reader must be positioned at the start of an array, and after endArray it is left
        // just past that array.
        jsonReader.beginArray()
        while (jsonReader.hasNext()) {
            callback.invoke()
            val map = ImportStateHolder.readStringMap(reader)
            // The endpoints are read from importState on each element, so they must already be set
            // before parsing starts.
            val endpoints = importState.extra as XtreamEndpoints
            // Movies are keyed by stream_id and every other content type by series_id.
            val id = map[if (contentType == "movie") "stream_id" else "series_id"]
            when {
                // The id must consist only of digits, so a missing id, "" or "12a" adds nothing
                // and increments skipped.
                id == null || !Regex("[0-9]+").matches(id) -> skipped++
                else -> {
                    // The extension must be alphanumeric: "mkv" is kept, while "m.kv" or a missing
                    // value becomes "mp4".
                    val container = map["container_extension"].orEmpty()
                        .takeIf { Regex("[a-zA-Z0-9]+").matches(it) } ?: "mp4"
                    // Series point at a player API query for their details; any other type gets a
                    // direct file path, e.g. id 42 with mkv gives base/movie/user/pass/42.mkv,
                    // with username and password URL-encoded.
                    val streamUrl = when (contentType) {
                        "series" -> endpoints.buildPlayerApiUrl("get_series_info&series_id=$id")
                        else -> {
                            val encodedUsername = XtreamEndpoints.urlEncode(endpoints.username)
                            val encodedPassword = XtreamEndpoints.urlEncode(endpoints.password)
                            "${endpoints.baseUrl}/movie/$encodedUsername/$encodedPassword/$id.$container"
                        }
                    }
                    // A blank or missing name becomes a placeholder such as "Content 42".
                    val title = map["name"].orEmpty().let { title ->
                        if (title.isBlank()) "Content $id" else title
                    }
                    // An unknown or missing category_id yields an empty group rather than null.
                    val group = categoryMap[map["category_id"]].orEmpty()
                    val accountKey = importState.data as NetworkSource
                    // Combines base URL, source id, content type and numeric id, e.g.
                    // base|7|movie:42, so the same id under another account or type stays
                    // distinct.
                    val stableId = "${endpoints.baseUrl}|${accountKey.id}|$contentType:$id"
                    val image = map[if (contentType == "series") "cover" else "stream_icon"].orEmpty()
                    // Only "1" or "true" in any letter case marks the entry as adult.
                    val adult = map["is_adult"].let { it == "1" || it.equals("true", ignoreCase = true) }
                    val entry = PlaylistEntry(
                        title = title,
                        group = group,
                        url = streamUrl,
                        contentKind = contentType,
                        stableId = stableId,
                        logoUrl = image,
                        isAdult = adult,
                        categoryId = categoryIndexMap[map["category_id"]],
                    )
                    // Series prefer last_modified and fall back to added; other types prefer added
                    // and fall back to last_modified.
                    val modifiedAt = map[if (contentType == "series") "last_modified" else "added"]
                        ?: map[if (contentType == "series") "added" else "last_modified"]
                    // Surrounding whitespace is trimmed, so " 123 " gives 123, while text that is
                    // not a number or a negative value such as "-5" gives 0.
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
        // Only the counts are returned; the entries themselves reach the caller through the
        // captured list.
        return PlaylistParseResult(
            entries = imported,
            skipped = skipped,
        )
    }
}
