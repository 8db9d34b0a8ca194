/*
 * Each instance makes its own P-256 key pair, hands out the encoded public key and opens Envelopes
 * sent back by the peer. decrypt gets an AES key from the envelope's public key through
 * deriveSharedKey and runs AES-GCM with a 128-bit tag. The associated data comes from buildAad, so
 * a ciphertext opens only under the same session, time window and type it was sealed with. The key
 * pair lives as long as the instance, so the instance whose public key was sent out must also do
 * the decrypt.
 */
package app.sync

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class PairingCrypto {
    val keyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()

    /**
     * Returns a fresh copy, so a caller that changes the array cannot touch the key's own
     * encoding.
     */
    fun getEncodedPublicKey(): ByteArray = keyPair.public.encoded.copyOf()
    fun decrypt(session: String, start: Long, end: Long, type: String, value: Envelope): ByteArray {
        // GCM here expects a 12-byte IV, and a ciphertext under 16 bytes cannot even hold the tag;
        // both checks throw IllegalArgumentException.
        require(value.iv.size == 12 && value.ciphertext.size >= 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveSharedKey(value.publicKey), GCMParameterSpec(128, value.iv))
        cipher.updateAAD(buildAad(start, end, session, type))
        // A wrong key, altered ciphertext or different associated data makes doFinal throw instead
        // of returning bytes.
        return cipher.doFinal(value.ciphertext)
    }

    // ECDH with a peer key on the same curve as ours; the shared secret is hashed into an AES key and then wiped.
    fun deriveSharedKey(peerEncoded: ByteArray): SecretKeySpec {
        val peer = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(peerEncoded))
        require(peer is ECPublicKey)
        val local = keyPair.public as ECPublicKey
        // The peer key must use the same curve, generator, order and cofactor as the local key, or
        // IllegalArgumentException is thrown.
        require(peer.params.curve == local.params.curve &&
                peer.params.generator == local.params.generator &&
                peer.params.order == local.params.order &&
                peer.params.cofactor == local.params.cofactor)
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(keyPair.private)
        agreement.doPhase(peer, true)
        val secret = agreement.generateSecret()
        return try {
            SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES")
        } finally {
            // The raw secret is zeroed even if hashing throws.
            secret.fill(0)
        }
    }

    companion object {
        // Associated data binding the ciphertext to the session, its validity window and the payload type.
        fun buildAad(start: Long, end: Long, session: String, type: String): ByteArray {
            // Session must be 16 to 128 letters, digits, underscores or hyphens, and the type must
            // be config or file. For start 100, end 200, session "abcdefghijklmnop" and type
            // "file", the data is "GRN-Pairing-v1|abcdefghijklmnop|100|200|file".
            require(session.matches(Regex("[A-Za-z0-9_-]{16,128}")) &&
                    start >= 0 && end > start && type in setOf("config", "file"))
            return "GRN-Pairing-v1|$session|$start|$end|$type".toByteArray()
        }
    }
}
