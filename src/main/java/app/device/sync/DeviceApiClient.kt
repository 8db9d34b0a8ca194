/*
 * Sends authenticated JSON POST requests for one device and returns each parsed JSON reply. Every
 * endpoint method builds a body and passes it to sendJsonRequest. That method adds the device
 * field, writes the body, reads a size-capped reply and turns any non-2xx status into a
 * ManagementException. Each call opens and closes its own connection, so the instance keeps no
 * per-request state.
 */
package app.device.sync

import app.coroutine.ManagementException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal class DeviceApiClient(
    val device: String,
    val authToken: String,
) {
    val baseUrl = "https://service.example"

    fun heartbeat(session: String, generation: String?): JSONObject {
        val body = JSONObject()
            .put("session", session)
            .put("protocol", "openvpn")
            .put("vpnControlVersion", 1)
            .put("capabilities", JSONArray().put("credential-recovery-v1"))
            .put(
                "profileCredentialGeneration",
                if (generation == null) JSONObject.NULL else generation,
            )

        return sendJsonRequest("vpn-device.php?op=heartbeat", body)
    }

    fun respondShare(requestId: String, accept: Boolean): JSONObject =
        sendJsonRequest(
            "vpn-device.php?op=share-respond",
            JSONObject()
                .put("protocol", "openvpn")
                .put("id", requestId)
                .put("accept", accept),
        )

    fun fetchStatus(): JSONObject =
        sendJsonRequest(
            "vpn-device.php?op=status",
            JSONObject().put("catalogVersion", 1).put("protocol", "openvpn"),
        )

    fun postOperationEmpty(operation: String): JSONObject =
        postOperation(operation, JSONObject())

    fun postOperation(operation: String, body: JSONObject): JSONObject =
        sendJsonRequest("management.php?op=$operation", body)

    fun fetchProfile(
        location: String,
        serverIndex: Int,
        leaseRequest: String?,
        takeover: Boolean,
    ): JSONObject {
        val body = JSONObject()
            .put("location", location)
            .put("monitorVersion", 1)
            .put("catalogVersion", 1)
            .put("serverIndex", serverIndex)
            .put("protocol", "openvpn")
            .put("transport", "udp")
        // These keys are sent only when set, and a false takeover is omitted rather than sent as
        // false.
        if (leaseRequest != null) body.put("leaseRequest", leaseRequest)
        if (takeover) body.put("takeover", true)
        body.put("vpnControlVersion", 1)
        body.put("capabilities", JSONArray().put("credential-recovery-v1"))
        // Profile fetches allow 60 seconds to read instead of the 15 second default.
        return sendJsonRequest("vpn-device.php?op=profile", body, readTimeoutMillis = 60_000)
    }

    internal fun sendJsonRequest(
        path: String,
        body: JSONObject,
        readTimeoutMillis: Int = 15_000,
    ): JSONObject {
        val connection = (URL("$baseUrl/$path").openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx reply goes down the non-2xx path below instead
            // of being resent with the bearer token.
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = readTimeoutMillis
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Connection", "close")
            setRequestProperty("Authorization", "Bearer $authToken")
        }
        return try {
            // The device field is written into the caller's body object itself, so it rides on
            // every request and stays on that object afterwards.
            val bytes = body.put("device", device).toString().toByteArray(Charsets.UTF_8)
            // Request bodies and responses are both capped at 1 MiB.
            require(bytes.size <= 1_048_576)
            // This must be set before outputStream is opened, and it sends the exact byte count as
            // the content length instead of chunking.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }

            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which may be null. A null stream gives an
            // empty object, so the exception fields fall back to 0 and empty strings.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192).use { reader ->
                    val builder = StringBuilder()
                    val buffer = CharArray(8192)
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        // The cap counts characters, not bytes. With 1,048,000 characters
                        // buffered, a further 8,192-character read would pass 1,048,576 and aborts
                        // the read.
                        if (builder.length + read > 1_048_576) {
                            throw IOException("Management response too large")
                        }
                        builder.append(buffer, 0, read)
                    }
                    try {
                        JSONObject(builder.toString())
                    } catch (e: JSONException) {
                        if (status in 200..299) throw e
                        JSONObject()
                    }
                }
            } ?: JSONObject()

            if (status !in 200..299) {
                val retryAfter = response.optInt("retryAfterSeconds", 0)
                throw ManagementException(
                    status = status,
                    retryAfterSeconds = retryAfter,
                    errorCode = response.optString("error"),
                    recoveryAction = response.optString("recoveryAction"),
                    recoveryReason = response.optString("recoveryReason"),
                )
            }
            response
        } finally {
            // Runs whether the call returns or throws, including after the size checks, so the
            // connection is released either way.
            connection.disconnect()
        }
    }
}
