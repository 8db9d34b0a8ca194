/*
 * Wraps one of several callables behind a variant number and up to four captured values. Variant 0
 * walks a series JSON object and reads its "episodes" map season by season; each episode with a
 * numeric id becomes a ChannelEntry, which goes to an EntryCollector, and the count is returned.
 * Variant 15 places a MainActivity's selection header beside or above a frame, depending on
 * whether the view is expanded and how wide it is, and stores its last decision in a shared Ref so
 * views are rebuilt only when that decision changes. The fallback either starts a VPN trial at
 * once or first shows a disclosure dialog. Variants 1 to 14 only cast their values and forward
 * them to static methods.
 */
package app.iptv

import actions.HomeActions
import android.app.Application
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import collect.EntryCollector
import com.valvitix.direct.R
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import dialogs.DialogClickActions
import app.home.JsonStreamReader
import keys.SeriesKeys
import kotlin.jvm.internal.Ref
import kotlin.math.min
import launch.ResultLauncher
import org.json.JSONArray
import series.SeriesImporter
import ui.ActivityClickListener
import ui.ImportTicker
import ui.UiUtils
import ui.VpnOffer
import yads.c01
import yads.cb1
import yads.cd1
import yads.cm1
import yads.dc1
import yads.dn1
import yads.dv0
import yads.fb1
import yads.g81
import yads.gc1
import yads.ha1
import yads.hc1
import yads.jb1
import yads.je1
import yads.jj1
import yads.jz0
import yads.ka1
import yads.lq1
import yads.nm1
import yads.nr5
import yads.p21
import yads.pb1
import yads.pm1
import yads.qi1
import yads.qq1
import yads.ri1
import yads.rq1
import yads.s52
import yads.tm1
import yads.ue5
import yads.uv
import yads.uz0
import yads.w52
import yads.wm1
import yads.wq1
import yads.xc1
import yads.ym1

/**
 * Several one-argument lambda bodies merged into one class; [variant] selects the body
 * and the captured values are held in [first] to [fourth].
 */
class ScreenActions(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val variant: Int,
) : (Any?) -> Any? {
    /**
     * The casts to generic types such as Ref.ObjectRef<Any?> cannot be checked at run time, which
     * is why the warning is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        when (variant) {
            0 -> {
                val ticker = first as ImportTicker
                val importer = second as SeriesImporter
                val collector = third as EntryCollector
                val series = fourth as ChannelEntry
                val reader = input as JsonStreamReader
                val json = reader.reader
                // The reader must sit at the start of an object. Every key other than "episodes"
                // is skipped whole, so "episodes" may appear anywhere among the keys.
                reader.beginObject()
                var imported = 0L
                while (json.hasNext()) {
                    if (json.nextName() != "episodes") {
                        reader.skipValue()
                        continue
                    }
                    // "episodes" maps each season number to its array of episodes.
                    reader.beginObject()
                    while (json.hasNext()) {
                        // A season key that is not an integer, such as "special", becomes season
                        // 0.
                        val season = json.nextName().toIntOrNull() ?: 0
                        json.beginArray()
                        while (json.hasNext()) {
                            // The ticker runs before every row, including rows that are dropped
                            // afterwards.
                            ticker.invoke()
                            val row = SeriesImporter.readStringMap(reader)
                            val endpoints = importer.endpoints
                            val episodeId = row["id"]
                            // An episode without an all-digit id is dropped and is not counted.
                            if (episodeId != null && Regex("[0-9]+").matches(episodeId)) {
                                // A missing, empty or non-alphanumeric extension such as "m.kv"
                                // falls back to "mp4", so the suffix never carries dots or
                                // slashes.
                                val extension = (row["container_extension"] ?: "")
                                    .takeIf { Regex("[a-zA-Z0-9]+").matches(it) } ?: "mp4"
                                // A missing or non-numeric episode_num gives 0.
                                val episodeNumber = row["episode_num"]?.toIntOrNull() ?: 0
                                var title = row["title"] ?: ""
                                if (title.isBlank()) {
                                    title = "Episode ".plus(episodeId)
                                }
                                val baseUrl = endpoints.baseUrl
                                // Episode 7 with extension "mkv" gives baseUrl/series/<encoded
                                // user>/<encoded password>/7.mkv.
                                val url = baseUrl + "/series/" + XtreamEndpoints.urlEncode(endpoints.username) + "/" +
                                    XtreamEndpoints.urlEncode(endpoints.password) + "/" + episodeId + "." + extension
                                // Like live ids, this joins baseUrl and source id, here with an
                                // "episode:" prefix on the id.
                                val stableId = baseUrl + "|" + importer.source.id + "|episode:" + episodeId
                                val isAdult = row["is_adult"]
                                // The series flag is OR-ed in, so an episode can add the adult
                                // mark but never clear one set on the series.
                                val adult = series.adult || isAdult == "1" || isAdult.equals("true", ignoreCase = true)
                                collector.invoke(
                                    ChannelEntry(
                                        name = title,
                                        group = series.group,
                                        url = url,
                                        kind = "episode",
                                        stableId = stableId,
                                        logo = series.logo,
                                        seriesId = SeriesKeys.seriesIdFor(series.seriesKey, series.kind, series.stableId, series.url),
                                        season = season,
                                        episode = episodeNumber,
                                        seriesKey = series.seriesKey,
                                        adult = adult,
                                    )
                                )
                                // The count covers only entries handed to the collector.
                                imported += 1L
                            }
                        }
                        // Closes this season's array before the next season key is read.
                        json.endArray()
                    }
                    // Closes the episodes map. The outer loop then skips any keys that follow it.
                    reader.endObject()
                }
                reader.endObject()
                // Returned as a Long because of the 0L start value.
                return imported
            }
            1 -> return c01.a(first as c01, second as dv0, third as ArrayList<*>, fourth, input as nr5)
            2 -> return cb1.a(first as cb1, second as View, third as w52, fourth as p21, input)
            3 -> return cb1.a(first as fb1, second as s52, third as w52, fourth as s52, input)
            4 -> return cd1.a(first as xc1, second as w52, third as je1, fourth as cd1, input)
            5 -> return hc1.a(first as hc1, second as ri1, third as w52, fourth as gc1, input)
            6 -> return jz0.a(first as Int?, second as dv0, third as String, fourth, input as JSONArray)
            7 -> return ka1.a(first as ka1, second as cm1, third as uv, fourth as ha1, input)
            8 -> return pb1.a(first as pb1, second as dc1, third as uv, fourth as jb1, input)
            9 -> return pm1.a(first as tm1, second as List<*>, third as nm1, fourth as uv, input as Int)
            10 -> return qi1.a(first as jj1, second as Ref.ObjectRef<*>, third as qi1, fourth as RecyclerView, input as Boolean)
            11 -> return qq1.a(first as qq1, second as wq1, third as w52, fourth as lq1, input)
            12 -> return rq1.a(first as g81, second as ue5, third as w52, fourth as DisplayMetrics, input)
            13 -> return uz0.a(first as uz0, second, third as dv0, fourth as String, input as nr5)
            14 -> return ym1.a(first as ym1, second as dn1, third as wm1, fourth as w52, input)
            15 -> {
                val layout = first as LinearLayout
                val activity = second as MainActivity
                val layoutState = third as Ref.ObjectRef<Any?>
                val view: View = fourth as FrameLayout
                val expanded = input as Boolean
                // Side by side only when expanded and the row is at least 640dp wide (scaled by font size).
                val sideBySide = if (expanded) {
                    val width = layout.width.toFloat()
                    val minWidth = UiUtils.dp(activity, 640).toFloat()
                    val fontScale = activity.resources.configuration.fontScale
                    // A font scale below 1 is treated as 1, so small fonts never lower the
                    // threshold. With fontScale 1.3, the row needs 640 × 1.3 = 832dp worth of
                    // pixels.
                    width >= minWidth * (if (fontScale < 1.0f) 1.0f else fontScale)
                } else {
                    false
                }
                // Pair compares by value, so equal flags on a later call count as unchanged.
                val state = Pair(expanded, sideBySide)
                // Views are rebuilt only when expanded or sideBySide changes. Otherwise the code
                // goes straight to the height limit below.
                if (layoutState.element != state) {
                    layoutState.element = state
                    // The header is detached first, because addView throws if the view still has a
                    // parent.
                    layout.removeView(activity.selectionHeader)
                    layout.orientation = if (sideBySide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    if (expanded) {
                        activity.timelineAxis.visibility = View.GONE
                        view.layoutParams = if (sideBySide) {
                            // Side by side, the frame takes 42 percent of the width and the
                            // header, added after it, takes 58 percent less its 16dp start margin.
                            // Stacked, the frame fills the height left under the header.
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.42f)
                        } else {
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        }
                        if (sideBySide) {
                            val header = activity.selectionHeader
                            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.58f)
                            params.marginStart = UiUtils.dp(activity, 16)
                            layout.addView(header, params)
                        } else {
                            // When stacked, the header goes in at index 0, so it sits above the
                            // frame and sizes to its content.
                            layout.addView(
                                activity.selectionHeader,
                                0,
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                ),
                            )
                        }
                    } else {
                        // Collapsed, the layout matches the stacked expanded one.
                        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        layout.addView(
                            activity.selectionHeader,
                            0,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ),
                        )
                    }
                }
                if (expanded) {
                    // A missing content root gives height 0.
                    var height = activity.contentRoot?.height ?: 0
                    val header = activity.selectionHeader
                    if (!sideBySide) {
                        val maxHeight = UiUtils.dp(activity, 260).toFloat()
                        val fontScale = activity.resources.configuration.fontScale
                        // With a content height of 1000px, 260dp at density 3 equal to 780px, and
                        // fontScale 1, the result is min(600, 780) = 600.
                        height = min(height * 3 / 5, (maxHeight * (if (fontScale < 1.0f) 1.0f else fontScale)).toInt())
                    }
                    header.viewportLimited = true
                    header.viewportLimit = height
                    // Negative heights are floored at 0 for the viewport, while viewportLimit
                    // keeps the raw value.
                    header.viewport.setViewportLimit(if (height >= 0) height else 0)
                    // The limit is set before updateLayout and refreshContent so those calls use
                    // the new height.
                    header.updateLayout(header.width)
                    header.refreshContent()
                }
                return Unit
            }
            else -> {
                val activity = first as HomeActivity
                val application = second as Application
                val pendingRef = third as Ref.ObjectRef<*>
                val launcher = fourth as ResultLauncher
                val offer = input as VpnOffer
                // The HomeActions callable is built once and is either invoked now or handed to
                // the dialog's accept button.
                val startTrial = HomeActions(activity, application, offer, pendingRef, launcher, 11)
                // Mode 0 is Context.MODE_PRIVATE.
                val sharedPreferences = activity.application.getSharedPreferences("vpn_tv_qa", 0)
                // The disclosure is shown until it has been accepted once.
                if (sharedPreferences.getInt("vpn_disclosure_version", 0) >= 1) {
                    startTrial.invoke()
                } else {
                    // This branch never writes vpn_disclosure_version itself. The preferences go
                    // to DialogClickActions variant 7 with startTrial on the accept button, while
                    // "not now" has no listener and only closes the dialog.
                    val dialog = UiUtils.dialogBuilder(activity)
                        .setTitle(R.string.vpn_trial_disclosure_title)
                        .setMessage(R.string.vpn_trial_disclosure_body)
                        .setNegativeButton(R.string.vpn_trial_not_now, null)
                        .setNeutralButton(R.string.vpn_trial_privacy, ActivityClickListener(activity, 2))
                        .setPositiveButton(R.string.vpn_trial_accept, DialogClickActions(7, sharedPreferences, startTrial))
                        .create()
                    UiUtils.show(dialog, true)
                }
                return Unit
            }
        }
    }
}
