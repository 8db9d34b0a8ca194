/*
 * Sends JSON POST requests from one device to a fixed management host and returns each parsed JSON
 * reply. Every call passes through postJson. It adds the device id to the payload and caps both
 * the request body and the reply at 1,048,576. It turns any non-2xx status into a
 * ManagementException that carries the server's retry and recovery fields. The management.php
 * operations (job leasing, release, job heartbeats) go through postManagement, while the
 * vpn-device.php calls build their own payloads. All calls block the calling thread except
 * keepAlive, which suspends and loops until its coroutine is cancelled.
 */
package app.coroutine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.json.JSONArray
import org.json.JSONObject

class ManagementClient(
    val device: String,
    val token: String?,
) {

    val baseUrl: String = "https://management.example"

    /**
     * Sends no fields of its own, so the body holds only the device id that postJson adds.
     */
    fun postManagementOp(op: String): JSONObject {
        return postManagement(op, JSONObject())
    }

    /**
     * The operation name goes into the query string, and the read timeout is fixed at 15 seconds.
     */
    fun postManagement(op: String, payload: JSONObject): JSONObject {
        return postJson("management.php?op=$op", payload, 15000)
    }

    /**
     * Builds one HttpURLConnection per call and sends nothing else on it. The connect timeout is
     * always 10 seconds, and the read timeout comes from the caller.
     */
    fun postJson(op: String, payload: JSONObject, readTimeoutMillis: Int): JSONObject {
        val target = "$baseUrl/$op"
        val connection = URL(target).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx status ends in ManagementException below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10000
        connection.readTimeout = readTimeoutMillis
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("Connection", "close")
        connection.setRequestProperty("Authorization", "Bearer $token")
        try {
            // put changes the caller's payload object itself and returns it, so a reused payload
            // keeps the device field.
            val bytes = payload.put("device", device).toString().toByteArray()
            // Fails with IllegalArgumentException before any byte is written. The finally block
            // still disconnects.
            require(bytes.size <= 1_048_576)
            // Declares the exact body length up front, so the connection streams the bytes instead
            // of buffering them.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use {
                it.write(bytes)
            }
            // Reading responseCode completes the exchange and gives the status that picks the body
            // stream.
            val status = connection.responseCode
            // errorStream may be null when the server sends no error body, and that case becomes
            // an empty object below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing body yields an empty object; a present body must be valid JSON.
            val responseJson: JSONObject = stream?.let { input ->
                input.bufferedReader(Charsets.UTF_8).use { reader ->
                    val response = StringBuilder()
                    val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        // The check runs before appending, so the text never passes the limit. For
                        // example, with 1,048,000 chars held and 600 more read, 1,048,600 >
                        // 1,048,576 throws.
                        if (response.length + read > 1_048_576) throw IOException("Management response too large")
                        response.appendRange(buffer, 0, read)
                    }
                    // A body that is empty or not a JSON object throws JSONException here, even
                    // for an error status.
                    JSONObject(response.toString())
                }
            } ?: JSONObject()
            // optInt falls back to 0 and optString falls back to "", so a JSON error body without
            // these keys still yields an exception.
            if (status !in 200..299) {
                responseJson.optString("credentialGeneration").takeIf { it.isNotEmpty() && it != "null" }
                throw ManagementException(
                    status,
                    responseJson.optInt("retryAfterSeconds", 0),
                    responseJson.optString("error"),
                    responseJson.optString("recoveryAction"),
                    responseJson.optString("recoveryReason"),
                )
            }
            return responseJson
        } finally {
            // Runs on success, on the thrown ManagementException and on any I/O or JSON failure.
            connection.disconnect()
        }
    }

    /**
     * Keeps a remote job's lease while it is applied: every 15 seconds, until the calling coroutine
     * is cancelled, it posts the job's id and lease as the "heartbeat" operation. The first one goes
     * out 15 seconds after the start, and send errors are ignored.
     */
    suspend fun keepAlive(id: String, lease: String) {
        while (currentCoroutineContext().isActive) {
            delay(15_000)
            runCatching { postManagement("heartbeat", JSONObject().put("id", id).put("lease", lease)) }
        }
    }

    /**
     * Leases the next remote job for this device; null when the server has none. A job carries
     * id, digest, lease, command and expectedFingerprint.
     */
    fun nextJob(): JSONObject? = postManagementOp("next-job").optJSONObject("job")

    /** Hands a leased job back without applying it, so the server can deliver it again. */
    fun release(id: String, lease: String): JSONObject =
        postManagement("release", JSONObject().put("id", id).put("lease", lease))

    /**
     * A null generation is sent as JSON null, so the key is present either way.
     */
    fun sendHeartbeat(
        session: String,
        profileCredentialGeneration: String?,
    ): JSONObject {
        return postJson("vpn-device.php?op=heartbeat", JSONObject()
            .put("session", session)
            .put("protocol", "openvpn")
            .put("vpnControlVersion", 1)
            .put("capabilities", JSONArray().put("credential-recovery-v1"))
            .put("profileCredentialGeneration", profileCredentialGeneration ?: JSONObject.NULL),
            15000,
        )
    }

    /**
     * In org.json, put with a null value leaves the key out, so a null id sends no id field.
     */
    fun respondToShare(id: String?, accept: Boolean): JSONObject {
        return postJson("vpn-device.php?op=share-respond", JSONObject()
            .put("protocol", "openvpn")
            .put("id", id)
            .put("accept", accept),
            15000,
        )
    }

    fun fetchStatus(): JSONObject {
        return postJson("vpn-device.php?op=status", JSONObject()
            .put("catalogVersion", 1)
            .put("protocol", "openvpn"),
            15000,
        )
    }

    /**
     * Profile requests get a 60 second read timeout instead of the usual 15 seconds.
     */
    fun requestProfile(
        location: String,
        serverIndex: Int,
        leaseRequest: String?,
        takeover: Boolean,
    ): JSONObject {
        return postJson("vpn-device.php?op=profile", JSONObject()
            .put("location", location)
            .put("monitorVersion", 1)
            .put("catalogVersion", 1)
            .put("serverIndex", serverIndex)
            .put("protocol", "openvpn")
            .put("transport", "udp")
            .apply {
                // leaseRequest is added only when present, and takeover only when true, so a false
                // takeover sends no key.
                if (leaseRequest != null) put("leaseRequest", leaseRequest)
                if (takeover) put("takeover", true)
            }
            .put("vpnControlVersion", 1)
            .put("capabilities", JSONArray().put("credential-recovery-v1")),
            60000,
        )
    }
}
