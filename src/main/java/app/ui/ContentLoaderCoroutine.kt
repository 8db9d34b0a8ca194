/*
 * Suspend helpers for series and content screens. They fetch Xtream movie or series info over
 * HTTP, read episode details or a store snapshot through a SeriesActivity, and request an OpenVPN
 * play config from a management API client. The helpers keep no shared state and work only on
 * their arguments.
 */
package app.ui

import app.api.ApiClient
import app.backup.EpisodeRef
import app.client.XtreamEndpoint
import app.http.HttpTransport
import app.parse.InfoParser
import app.request.XtreamRequest
import app.source.ContentItem
import app.xtream.XtreamAction
import app.xtream.XtreamCredentials
import app.xtream.XtreamInfo
import dev.valvitix.prototype.SeriesActivity
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

class ContentLoaderCoroutine {

    /**
     * Returns null unless the request carries an "xtream" config; any other kind of id fails
     * require.
     */
    suspend fun loadSeriesInfo(request: ContentInfoRequest, context: CoroutineContext): XtreamInfo? {
        val config = request.config
        if (config == null || config.type != "xtream") return null
        val password = config.password
        val username = config.username
        val address = config.address.trimEnd('/')
        val item = request.item
        // ensureActive throws CancellationException once the given context is cancelled, which
        // lets the parser and transport stop mid-request.
        val cancelCheck = { context.ensureActive() }
        val credentials = XtreamCredentials("xtream", address, username, password)
        val transport = HttpTransport(16)
        val endpoint = XtreamEndpoint(credentials, transport)
        val ref = item.contentRef()
        val kind = ref.kind
        require(kind == "movie" || kind == "series")
        // Keeps the text after the last ':', so "series:123" gives "123" and an id without ':'
        // stays whole; anything not all digits then fails require.
        val id = ref.id.substringAfterLast(':', ref.id)
        require(Regex("[0-9]+").matches(id))
        val action = if (kind == "movie") XtreamAction.MOVIE_INFO else XtreamAction.SERIES_INFO
        val parser = InfoParser(cancelCheck, endpoint)
        return HttpTransport.execute(transport, XtreamRequest(credentials, action, id), cancelCheck, parser) as XtreamInfo
    }

    suspend fun loadEpisode(activity: SeriesActivity, episode: EpisodeRef) =
        activity.store().episodeDetails(episode.id)

    suspend fun matchEpisode(activity: SeriesActivity, item: ContentItem): Pair<Boolean, Any?> {
        val matched = activity.matchesSeries(item, activity.seriesKey)
        // The snapshot is taken only for an item that matches the activity's series; otherwise the
        // pair carries null.
        val snapshot = if (matched) activity.store().snapshot(false) else null
        return Pair(matched, snapshot)
    }

    /**
     * Any exception from building or sending the request turns into a null result.
     */
    suspend fun requestVpnConfig(management: ApiClient) = runCatching {
        val payload = JSONObject().put("protocol", "openvpn")
        management.post("vpn-device.php?op=play-config", payload, 15_000)
    }.getOrNull()
}
