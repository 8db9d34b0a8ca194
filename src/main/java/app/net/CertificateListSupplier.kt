/*
 * Supplies a certificate list on demand, chosen by kind: 0 returns the stored list as it is, 1
 * calls the stored function, and any other kind reads the peer certificates from the holder's
 * handshake and casts each one to X509Certificate.
 */
package app.net

import app.connection.HandshakeHolder
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Lambda

class CertificateListSupplier(val kind: Int, val source: Any?) : Lambda<Any?>(0), () -> Any? {
    constructor(source: () -> Any?) : this(1, source)

    override fun invoke(): Any? = when (kind) {
        0 -> @Suppress("UNCHECKED_CAST")
            (source as List<X509Certificate>?)
        1 -> try {
            @Suppress("UNCHECKED_CAST")
            (source as () -> Any?).invoke() as List<Certificate?>?
        } catch (e: SSLPeerUnverifiedException) {
            // An unverified peer yields an empty list instead of passing the exception on.
            emptyList<Certificate>()
        }
        else -> {
            val session = (source as HandshakeHolder).handshake!!
            val c = session.peerCertificates()
            c.map { it as X509Certificate }
        }
    }
}
