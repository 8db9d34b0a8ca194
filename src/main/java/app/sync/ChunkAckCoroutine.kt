/*
 * Checks and acknowledges one chunk of a sync session through the session's ApiEndpoint and stored
 * Credentials. Label 0 verifies that the server's pending chunk matches chunkIndex, label 1
 * acknowledges it and reports the outcome as a Boolean, and any other label acknowledges it and
 * returns the raw response.
 */
package app.sync

import app.playback.ExoPlayerForwarder
import org.json.JSONObject
import java.io.IOException

class ChunkAckCoroutine(
    val session: ExoPlayerForwarder,
    val chunkIndex: Long,
    val label: Int
) {
    suspend fun run(): Any? {
        return when (label) {
            0 -> {
                // Checks that the pending chunk is the expected one.
                val response = (session.registry as ApiEndpoint)
                    .request("read", session.holder as Credentials, null)
                // A null chunk and a different index both throw, so the caller's following steps
                // don't run.
                if (response.isNull("chunk") || response.getJSONObject("chunk").getLong("index") != chunkIndex) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                Unit
            }
            1 -> {
                try {
                    (session.registry as ApiEndpoint).request(
                        "ack",
                        session.holder as Credentials,
                        JSONObject().put("index", chunkIndex)
                    )
                    true
                } catch (e: ApiException) {
                    // A session_consumed error counts as acknowledged, while any other
                    // ApiException code or an IOException gives false so the caller can retry.
                    // Other exception types propagate.
                    e.code == "session_consumed"
                } catch (e: IOException) {
                    false
                }
            }
            else -> (session.registry as ApiEndpoint)
                .request("ack", session.holder as Credentials, JSONObject().put("index", chunkIndex))
        }
    }
}
