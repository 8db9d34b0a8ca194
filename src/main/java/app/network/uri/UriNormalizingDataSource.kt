/*
 * Wraps another DataSource, rewriting the request URI through VpnManager.ensureValidPort before
 * opening, and passes every other call straight to the upstream. close reaches the upstream only
 * after an open, and once per open.
 */
package app.network.uri

import android.net.Uri
import app.ui.ExtractorFactory
import app.ui.VpnManager

/**
 * Data source that sanitizes the request URI before the upstream source opens it.
 */
class UriNormalizingDataSource(
    private val upstream: DataSource,
    private val uriSanitizer: ExtractorFactory
) : DataSource {

    /**
     * Set before upstream.open runs, so even an open that throws still lets close release the
     * upstream.
     */
    private var opened = false

    override fun open(dataSpec: EnvelopeRequest): Long {
        // Sanitize the URI before the upstream parses it; the original spec stays untouched.
        val raw = dataSpec.uri.toString()
        val sanitized = VpnManager.ensureValidPort(raw)
        // A new EnvelopeRequest is built only when the string changed, copying every other field
        // unchanged in constructor order.
        val spec = if (sanitized != raw) {
            EnvelopeRequest(
                Uri.parse(sanitized),
                dataSpec.uriPositionOffset,
                dataSpec.httpMethod,
                dataSpec.httpBody,
                dataSpec.httpRequestHeaders,
                dataSpec.position,
                dataSpec.length,
                dataSpec.key,
                dataSpec.flags,
                dataSpec.customData
            )
        } else dataSpec
        opened = true
        return upstream.open(spec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstream.read(buffer, offset, length)

    override fun getUri() = upstream.getUri()

    override fun getResponseHeaders() = upstream.getResponseHeaders()

    override fun addTransferListener(transferListener: StringCodec) =
        upstream.addTransferListener(transferListener)

    override fun close() {
        // Clearing the flag first makes a second close a no-op.
        if (opened) {
            opened = false
            upstream.close()
        }
    }
}
