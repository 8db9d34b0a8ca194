package app.net

import app.importstate.PlaylistStream
import app.ui.VpnManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens a list at an http(s) address for reading. The connection follows the server's redirects;
 * the address it ends on comes back with the reader, since relative entries resolve against it.
 */
class PlaylistDownloader {

    fun download(url: String): PlaylistStream {
        val connection = URL(VpnManager.rewriteUrl(url)).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.setRequestProperty("User-Agent", "ValviTix/0.5")
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("List request failed")
        }
        // Read as UTF-8 with an 8192-char buffer, as the file and local lists are.
        val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192)
        return PlaylistStream(reader, connection.url.toString())
    }
}
