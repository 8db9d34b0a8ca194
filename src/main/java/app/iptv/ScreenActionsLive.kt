/*
 * The parts of ScreenActions.kt that the app uses: variant 0, the reader of an Xtream
 * get_series_info reply (the SeriesInfoHandler that EpisodeStagingTask names), and the last
 * branch, the VPN trial disclosure before a chosen location is connected (VpnTrialOfferFlow).
 * Variant 15, a catalogue layout pass of another version (a LivePreviewView with a viewport
 * limit), has no caller and names members no file holds; ScreenActions.kt stays beside this file
 * as it came, out of the build.
 */
package app.iptv

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import android.app.Application
import app.background.DialogClickAction
import app.home.SourceChannel
import app.listeners.DispatchingAction
import com.valvitix.direct.R
import dev.valvitix.prototype.HomeActivity
import app.home.JsonStreamReader
import app.util3.DrawableUtil
import kotlin.jvm.internal.Ref
import app.ui.categories.TaggedHolder
import app.ui.HomeMenuClickListener
import app.ui.DialogViews
import app.ui.Location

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
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        when (variant) {
            // Variant 0 reads an Xtream get_series_info reply into the series' episodes; this is the
            // SeriesInfoHandler that EpisodeStagingTask names (checkpoint, client, collector, series).
            0 -> {
                val ticker = first as () -> Any?
                val importer = second as TaggedHolder
                val collector = third as (Any?) -> Any?
                val series = fourth as SourceChannel
                val reader = input as JsonStreamReader
                val json = reader.jsonReader
                // Only the "episodes" member of the top-level object is read. Every other member
                // is skipped whole.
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
                        // A season key that is not a number becomes season 0.
                        val season = json.nextName().toIntOrNull() ?: 0
                        json.beginArray()
                        while (json.hasNext()) {
                            ticker.invoke()
                            val row = TaggedHolder.readJsonMap(reader)
                            val endpoints = importer.second as XtreamEndpoints
                            val episodeId = row["id"]
                            // Episodes with a missing or non-digit id are dropped without being
                            // counted.
                            if (episodeId != null && Regex("[0-9]+").matches(episodeId)) {
                                // The extension must be letters and digits only. For example,
                                // "mkv" is kept, while "" or "m4v?x" falls back to "mp4", so the
                                // extension cannot add path or query characters to the URL.
                                val extension = (row["container_extension"] ?: "")
                                    .takeIf { Regex("[a-zA-Z0-9]+").matches(it) } ?: "mp4"
                                // A missing or non-numeric episode_num gives 0.
                                val episodeNumber = row["episode_num"]?.toIntOrNull() ?: 0
                                var title = row["title"] ?: ""
                                if (title.isBlank()) {
                                    // A blank title falls back to a title such as "Episode 123".
                                    title = "Episode ".plus(episodeId)
                                }
                                val baseUrl = endpoints.baseUrl
                                val url = baseUrl + "/series/" + XtreamEndpoints.urlEncode(endpoints.username) + "/" +
                                    XtreamEndpoints.urlEncode(endpoints.password) + "/" + episodeId + "." + extension
                                val stableId = baseUrl + "|" + (importer.first as NetworkSource).username + "|episode:" + episodeId
                                val isAdult = row["is_adult"]
                                // An episode is adult whenever its series is, even if its own flag
                                // is absent.
                                val adult = series.adult || isAdult == "1" || isAdult.equals("true", ignoreCase = true)
                                collector.invoke(
                                    SourceChannel(
                                        name = title,
                                        group = series.group,
                                        url = url,
                                        kind = "episode",
                                        externalId = stableId,
                                        icon = series.icon,
                                        parent = DrawableUtil.channelKey(series.scope, series.kind, series.externalId, series.url),
                                        season = season,
                                        episode = episodeNumber,
                                        scope = series.scope,
                                        adult = adult,
                                    )
                                )
                                imported += 1L
                            }
                        }
                        json.endArray()
                    }
                    // This closes the season map. The outer loop then carries on with any
                    // remaining members.
                    reader.endObject()
                }
                reader.endObject()
                // Returns only the number imported. Dropped episodes are not reported.
                return imported
            }
            else -> {
                val activity = first as HomeActivity
                val application = second as Application
                val pendingRef = third as Ref.ObjectRef<*>
                val launcher = fourth as ActivityResultLauncher<Intent>
                val offer = input as Location
                // The trial action is built up front so that it can run at once or from the accept
                // button.
                val startTrial = DispatchingAction(activity, application, offer, pendingRef, launcher, 11)
                // Mode 0 is Context.MODE_PRIVATE.
                val sharedPreferences = activity.application.getSharedPreferences("vpn_tv_qa", 0)
                // The disclosure is shown until it has been accepted once.
                if (sharedPreferences.getInt("vpn_disclosure_version", 0) >= 1) {
                    startTrial.invoke()
                } else {
                    val dialog = DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.vpn_trial_disclosure_title)
                        .setMessage(R.string.vpn_trial_disclosure_body)
                        .setNegativeButton(R.string.vpn_trial_not_now, null)
                        .setNeutralButton(R.string.vpn_trial_privacy, HomeMenuClickListener(activity, 2))
                        .setPositiveButton(R.string.vpn_trial_accept, DialogClickAction(7, sharedPreferences, startTrial))
                        .create()
                    DialogViews.styleDialog(dialog, true)
                }
                return Unit
            }
        }
    }
}
