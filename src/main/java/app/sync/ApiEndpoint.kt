/*
 * Wraps a base string that either prefixes calls to a JSON HTTP API or serves as the separator
 * when joining parts. `request` builds an `api.php` URL from `baseUrl` and sends a GET, or a POST
 * when parameters are given. It returns the parsed JSON body, or throws `ApiException` on a
 * non-2xx status. The companion turns a Dolby Vision configuration record into an instance holding
 * a codecs string.
 */
package app.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Objects

import org.json.JSONException
import org.json.JSONObject

import androidx.media3.common.util.ParsableByteArray

internal open class ApiEndpoint {
    /**
     * Set by each constructor: 0 for a validated URL, 1 from the single-argument form, otherwise
     * the caller's value; `toString` treats only 3 specially.
     */
    val kind: Int
    val baseUrl: String

    constructor(value: String, kind: Int) {
        this.kind = kind
        baseUrl = value
    }

    constructor(value: String, developmentMode: Boolean) {
        kind = 0
        baseUrl = value
        val uri = URI(value)
        require(uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
                (uri.scheme == "https" || (developmentMode && uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost"))))
    }

    constructor(value: String) {
        kind = 1
        baseUrl = value
    }

    /**
     * `baseUrl` is the separator here, so parts ["a","b"] with `baseUrl` "," yield "a,b"; an empty
     * iterator appends nothing.
     */
    fun appendTo(builder: StringBuilder, parts: Iterator<*>) {
        try {
            if (!parts.hasNext()) return
            builder.append(toCharSequence(parts.next()))
            while (parts.hasNext()) {
                builder.append(baseUrl)
                builder.append(toCharSequence(parts.next()))
            }
        } catch (cause: IOException) {
            throw AssertionError(cause)
        }
    }

    fun join(parts: List<*>): String = StringBuilder().also { appendTo(it, parts.iterator()) }.toString()

    fun request(op: String, auth: Credentials?, params: JSONObject?): JSONObject {
        // With credentials, the query becomes for example `op=sync&id=7`, and the token goes in a
        // header.
        val separator = if (auth == null) "" else "&id=${auth.id}"
        val connection = URL("$baseUrl/api.php?op=$op$separator").openConnection() as HttpURLConnection
        // A 3xx status is not followed, so it lands in the error branch below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.setRequestProperty("Cache-Control", "no-store")
        if (auth != null) {
            connection.setRequestProperty("Authorization", "Bearer ${auth.token}")
        }
        try {
            // Without params the connection keeps its default method, GET.
            if (params != null) {
                val body = params.toString().toByteArray()
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written with a known length, so it is not chunked.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // The error stream may be null, which yields an empty object below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val json = stream?.bufferedReader()?.use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(8192)
                while (true) {
                    val count = reader.read(buffer)
                    if (count < 0) break
                    // The body is capped at 1 MiB; a larger one throws before it is parsed.
                    if (output.length + count > 1_048_576) throw IOException("Pairing response too large")
                    output.appendRange(buffer, 0, count)
                }
                output.toString()
            }?.let {
                // Malformed JSON throws on success but becomes null, and then `{}`, on error.
                if (status in 200..299) JSONObject(it)
                else try { JSONObject(it) } catch (e: JSONException) { null }
            } ?: JSONObject()
            if (status !in 200..299) {
                // With no "error" field, the message is an empty string.
                throw ApiException(json.optString("error"))
            }
            return json
        } finally {
            // Runs even when writing, reading or parsing throws.
            connection.disconnect()
        }
    }

    override fun toString(): String = when (kind) {
        3 -> "<$baseUrl>"
        else -> super.toString()
    }

    companion object {
        // Builds a Dolby Vision codecs string from the profile and level bits of the configuration record.
        fun parseCodecConfig(reader: ParsableByteArray): ApiEndpoint? {
            reader.skipBytes(2)
            val bit0 = reader.readUnsignedByte()
            val profileIdc = bit0 shr 1
            val levelIdc = ((reader.readUnsignedByte() shr 3) and 0x1f) or ((bit0 and 1) shl 5)
            val codec = when (profileIdc) {
                4, 5, 7, 8 -> "dvhe"
                9 -> "dvav"
                10 -> "dav1"
                else -> return null
            }
            // Profile 5 with level 6 gives "dvhe.05.06", and profile 10 with level 12 gives
            // "dav1.10.12".
            val prefix = codec + (if (profileIdc < 10) ".0" else ".") + profileIdc +
                    (if (levelIdc < 10) ".0" else ".") + levelIdc
            return ApiEndpoint(prefix, 4)
        }

        fun toCharSequence(part: Any?): CharSequence {
            // A null part throws `NullPointerException` before anything is appended.
            Objects.requireNonNull(part)
            return if (part is CharSequence) part else part.toString()
        }
    }
}
