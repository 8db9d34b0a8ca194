/*
 * Checks a playlist source or saves it to a stored list, and runs as a suspending function of a
 * coroutine scope. The remove flag picks the path. The check validates the source, then either
 * reads the start of a local file or checks the network and DNS before making one HTTP request,
 * and reports a CheckResult. The save path does a locked read, change and write of the encrypted
 * "alternatives" preference.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import app.background.DeviceStore
import app.background.KeyStoreCipher
import app.home.SourceConfig
import app.importstate.CheckResult
import app.importstate.CheckStatus
import app.importstate.SourceHelper
import app.util3.AppUtils
import dev.valvitix.prototype.DiagnosticActivity
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Either checks whether a source can be reached and looks like a playlist,
 * or stores it as the last entry of the saved alternatives.
 */
class SourceProbe @JvmOverloads constructor(
    private val activity: DiagnosticActivity,
    private val source: SourceConfig,
    private val remove: Boolean = false,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Returns a CheckResult from probe or Unit from removeAndSave, so callers must cast the
        // result to match the flag they passed.
        return if (remove) removeAndSave() else probe()
    }

    private fun probe(): CheckResult {
        val type = source.kind
        val address = source.address
        try {
            // Any exception from validate becomes INVALID_ADDRESS before any I/O is tried.
            source.validate()
        } catch (e: Exception) {
            return CheckResult(CheckStatus.INVALID_ADDRESS)
        }
        // Both "file" and "local" return here, so they skip every network check.
        if (type == "file" || type == "local") {
            return try {
                val input: InputStream = if (type == "local") {
                    DeviceStore(activity, 1).openProtectedFile(address)
                } else {
                    // A null stream is turned into an IOException so that it ends as
                    // INVALID_SOURCE.
                    activity.contentResolver.openInputStream(Uri.parse(address))
                        ?: throw IOException()
                }
                InputStreamReader(input, Charsets.UTF_8).use { reader ->
                    val buffer = CharArray(1024)
                    // Only one read of up to 1024 chars is checked; an empty stream gives -1, then
                    // "", then INVALID_SOURCE.
                    val count = reader.read(buffer)
                    val text = if (count < 0) {
                        ""
                    } else {
                        // Trimming a BOM and whitespace lets a header after blank lines or a BOM
                        // still match.
                        String(buffer, 0, count).trim(
                            '\uFEFF',
                            ' ',
                            '\r',
                            '\n',
                            '\t',
                        )
                    }
                    if (text.startsWith("#EXTM3U")) {
                        CheckResult(CheckStatus.LOCAL)
                    } else {
                        CheckResult(CheckStatus.INVALID_SOURCE)
                    }
                }
            } catch (e: Exception) {
                CheckResult(CheckStatus.INVALID_SOURCE)
            }
        }
        val manager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as
                ConnectivityManager
        val network =
            manager.activeNetwork ?: return CheckResult(CheckStatus.NO_NETWORK)
        val capabilities =
            manager.getNetworkCapabilities(network)
                ?: return CheckResult(CheckStatus.NO_NETWORK)
        // The VPN flag is passed on in every later result.
        val onVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return CheckResult(CheckStatus.NO_NETWORK, onVpn)
        }
        try {
            // Resolving first makes a lookup failure show as DNS before any connection opens; an
            // address that URI cannot parse gives INVALID_ADDRESS.
            InetAddress.getAllByName(URI(address).host)
        } catch (e: UnknownHostException) {
            return CheckResult(CheckStatus.DNS, onVpn)
        } catch (e: Exception) {
            return CheckResult(CheckStatus.INVALID_ADDRESS, onVpn)
        }
        var connection: HttpURLConnection? = null
        return try {
            var requestUrl = address
            if (type == "xtream") {
                // URLEncoder writes spaces as "+", so "a b" becomes "a+b" and then "a%20b"; a
                // literal "+" is already "%2B" and is kept.
                val username = URLEncoder.encode(source.username, "UTF-8").replace("+", "%20")
                val password = URLEncoder.encode(source.password, "UTF-8").replace("+", "%20")
                requestUrl = "${address.trimEnd('/')}/player_api.php?username=$username&password=$password"
            }
            val opened = URL(requestUrl).openConnection() as HttpURLConnection
            // Stored before readStatus runs, so finally disconnects even when reading throws.
            connection = opened
            opened.readStatus(type, onVpn)
        } catch (e: SSLException) {
            CheckResult(CheckStatus.TLS, onVpn)
        } catch (e: SocketTimeoutException) {
            CheckResult(CheckStatus.TIMEOUT, onVpn)
        } catch (e: UnknownHostException) {
            CheckResult(CheckStatus.DNS, onVpn)
        } catch (e: org.json.JSONException) {
            CheckResult(CheckStatus.INVALID_SOURCE, onVpn)
        } catch (e: Exception) {
            CheckResult(CheckStatus.CONNECTION, onVpn)
        } finally {
            connection?.disconnect()
        }
    }

    private fun HttpURLConnection.readStatus(type: String, onVpn: Boolean): CheckResult {
        // These settings must come before responseCode, which opens the connection.
        connectTimeout = 10000
        readTimeout = 10000
        instanceFollowRedirects = false
        setRequestProperty("User-Agent", "ValviTix/0.5")
        val code = responseCode
        // A 2xx code gives null and goes on to read the body; for example 418 gives HTTP_ERROR and
        // 503 gives HTTP_SERVER.
        val status = when (code) {
            in 200..299 -> null
            in 300..399 -> CheckStatus.REDIRECT
            401, 403 -> CheckStatus.HTTP_ACCESS
            404 -> CheckStatus.HTTP_NOT_FOUND
            429 -> CheckStatus.HTTP_THROTTLED
            in 500..Int.MAX_VALUE -> CheckStatus.HTTP_SERVER
            else -> CheckStatus.HTTP_ERROR
        }
        if (status != null) return CheckResult(status, onVpn, code)
        // Only the first 64 KiB of the body are inspected.
        val body = ByteArray(65536)
        var bytes = 0
        inputStream.use { input ->
            while (bytes < body.size) {
                val read = input.read(body, bytes, body.size - bytes)
                if (read < 0) break
                bytes += read
            }
        }
        val result = String(body, 0, bytes, Charsets.UTF_8)
        val validation = when {
            // The HTML check runs first for every source type.
            AppUtils.looksLikeHtml(result) -> CheckStatus.HTML
            type == "xtream" -> {
                val userInfo = JSONObject(result).optJSONObject("user_info")
                when {
                    userInfo == null -> CheckStatus.INVALID_SOURCE
                    // optString turns a number 1 or a boolean true into "1" or "true"; a missing
                    // auth gives "" and is rejected.
                    userInfo.optString("auth") !in listOf("1", "true") ->
                        CheckStatus.AUTH_REJECTED
                    // Matching ignores case, so "Expired" counts; any other status, including a
                    // missing one, is READY.
                    userInfo.optString("status").lowercase() in
                        setOf("expired", "banned", "disabled") ->
                        CheckStatus.ACCOUNT_INACTIVE
                    else -> CheckStatus.READY
                }
            }
            result.trim('\uFEFF', ' ', '\r', '\n', '\t').startsWith("#EXTM3U") ->
                CheckStatus.READY
            else -> CheckStatus.INVALID_SOURCE
        }
        return CheckResult(validation, onVpn, code)
    }

    private fun removeAndSave() {
        val settings = activity.settings
        // Locking on SourceHelper's class keeps in-process writers that take the same lock from
        // overwriting each other.
        synchronized(SourceHelper::class.java) {
            // A failed validation throws to the caller before anything is written.
            source.validate()
            // Removing equal entries and then appending moves the source to the end: saving B into
            // [A, B, C] gives [A, C, B].
            val sources = settings.loadAlternatives().filter { it != source } + source
            val array = JSONArray()
            for (item in sources) {
                array.put(item.toJson())
            }
            // commit writes synchronously and returns false on failure, which check turns into an
            // IllegalStateException; the casts throw if the settings hold other types.
            check(
                (settings.primary as SharedPreferences).edit()
                    .putString("alternatives", (settings.secondary as KeyStoreCipher).encrypt(array.toString()))
                    .commit(),
            ) { "Diagnostic alternatives could not be saved" }
        }
    }
}
