/*
 * Checks that PairingCrypto opens only what was sealed for it. The sender derives an AES-GCM key
 * by ECDH from its own new key pair and the receiver's public key. It binds the ciphertext to an
 * AAD built from the window bounds, session and type. The receiver repeats both steps from the
 * envelope and its own arguments.
 */
package app.sync

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A list sent from the pairing page: ECDH between the two ends, AES-GCM bound to the session. */
class PairingCryptoTest {
    private val session = "session_0123456789"

    // What the sending page does: its own key pair, the shared key, and the session's AAD.
    private fun send(receiver: PairingCrypto, plain: ByteArray, type: String): Envelope {
        val sender = PairingCrypto()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sender.deriveSharedKey(receiver.getEncodedPublicKey()), GCMParameterSpec(128, ByteArray(12) { 7 }))
        cipher.updateAAD(PairingCrypto.buildAad(0, 60, session, type))
        // The envelope carries the sender's public key and the nonce, so the receiver needs
        // nothing else from the sender.
        return Envelope(sender.getEncodedPublicKey(), ByteArray(12) { 7 }, cipher.doFinal(plain))
    }

    @Test
    fun theReceiverOpensWhatWasSentForItsSession() {
        val receiver = PairingCrypto()
        val list = "#EXTM3U\n".toByteArray()
        assertArrayEquals(list, receiver.decrypt(session, 0, 60, "file", send(receiver, list, "file")))
    }

    @Test
    fun anotherSessionWindowOrTypeIsRefused() {
        val receiver = PairingCrypto()
        val envelope = send(receiver, "x".toByteArray(), "file")
        // Changing the type or the window end changes the AAD. A new PairingCrypto has another key
        // pair, so its shared key differs.
        assertThrows(Exception::class.java) { receiver.decrypt(session, 0, 60, "config", envelope) }
        assertThrows(Exception::class.java) { receiver.decrypt(session, 0, 61, "file", envelope) }
        assertThrows(Exception::class.java) { PairingCrypto().decrypt(session, 0, 60, "file", envelope) }
        // buildAad refuses the session "short" and a window running from 60 to 60.
        assertThrows(IllegalArgumentException::class.java) { PairingCrypto.buildAad(0, 60, "short", "file") }
        assertThrows(IllegalArgumentException::class.java) { PairingCrypto.buildAad(60, 60, session, "file") }
    }
}
