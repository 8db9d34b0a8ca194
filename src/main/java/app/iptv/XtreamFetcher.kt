package app.iptv

import android.util.JsonReader
import app.home.JsonStreamReader
import app.ui.VpnManager
import app.ui.categories.TaggedHolder
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs one player_api.php request of an Xtream source and hands the reply, as a JsonStreamReader,
 * to a parser, in the way SourceHelper.fetchSimpleDataTable reads its table.
 */
object XtreamFetcher {

    /**
     * [request] is the TaggedHolder(source, action, id) that names the call; an action with an id
     * parameter gets "&<param>=<id>" after it. [checkpoint] runs before the connection opens.
     * Any answer outside 200..299, redirects included, fails as an IOException.
     */
    @JvmStatic
    fun execute(endpoints: XtreamEndpoints, request: TaggedHolder, checkpoint: () -> Unit, parser: Function1<*, *>): Any? {
        val action = request.second as ApiAction
        val id = request.third as String?
        val query = action.action?.let { if (action.param != null) "$it&${action.param}=$id" else it }
        checkpoint()
        val connection = URL(VpnManager.rewriteUrl(endpoints.buildPlayerApiUrl(query))).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "ValviTix/0.2")
        try {
            val responseCode = connection.responseCode
            if (200 > responseCode || responseCode >= 300) {
                throw IOException("Source request failed")
            }
            @Suppress("UNCHECKED_CAST")
            return JsonReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use {
                (parser as (Any?) -> Any?).invoke(JsonStreamReader(it))
            }
        } finally {
            connection.disconnect()
        }
    }
}
