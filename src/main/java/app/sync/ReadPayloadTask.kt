/*
 * Hands one stored payload to the session's payloads.decrypt, with the session token as identity;
 * every nullable field must be set, as each is forced with !! and a missing one throws.
 */
package app.sync

import app.playback.ExoPlayerForwarder

internal class ReadPayloadTask(
    private val session: ExoPlayerForwarder,
    private val options: Long,
    private val generation: Long,
    private val algorithm: String?,
    private val data: ByteArray?,
    private val iv: ByteArray?,
    private val tag: ByteArray?,
) {
    fun readPayload(): String {
        val payloads = session.payloads
        val identity = session.session.token
        return payloads.decrypt(
            identity,
            options,
            generation,
            algorithm!!,
            Envelope(data!!, iv!!, tag!!),
        )
    }
}
