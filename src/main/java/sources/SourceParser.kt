package sources

import app.iptv.NetworkSource
import java.net.URI
import java.net.URLDecoder

/**
 * Reads an m3u address that is really an Xtream playlist link
 * (`http://host:port/get.php?username=u&password=p&type=m3u`) as an xtream source on
 * `http://host:port` with those credentials. Any other address gives null and stays an m3u list.
 */
object SourceParser {
    fun parse(address: String): NetworkSource? {
        val uri = try {
            URI(address)
        } catch (e: Exception) {
            return null
        }
        if (uri.host == null || uri.path?.endsWith("/get.php") != true) return null
        val query = uri.rawQuery ?: return null
        val params = query.split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val username = params["username"]
        val password = params["password"]
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) return null
        val base = URI(uri.scheme, null, uri.host, uri.port, uri.path.removeSuffix("/get.php").ifEmpty { null }, null, null)
        val source = NetworkSource("xtream", base.toString(), username, password)
        source.validate()
        return source
    }
}
