/*
 * Holds a sender public key, IV and ciphertext for PairingCrypto.decrypt.
 */
package app.sync

internal data class Envelope(val publicKey: ByteArray, val iv: ByteArray, val ciphertext: ByteArray)
