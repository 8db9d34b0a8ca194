/*
 * Encrypts batches of strings under a fresh AES-GCM data key per batch and decrypts them again.
 * The data key is sealed by the wrap function under its own associated data, and the Base64 of
 * that sealed key serves both as the key id inside each output string and as the cache key, so
 * decrypting a string with a cached id skips unwrap. Payloads use a different associated-data
 * constant from sealed keys.
 */
package app.background

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class StringCipher(
    private val wrap: (ByteArray, ByteArray) -> ByteArray,
    private val unwrap: (ByteArray, ByteArray) -> ByteArray,
) {
    private val dataKeyInfo = "GRN.catalog.data-key.v2".toByteArray(Charsets.UTF_8)
    private val payloadAad = "GRN.catalog.payload.v2".toByteArray(Charsets.UTF_8)
    private val random = SecureRandom()
    private val cache = object : LinkedHashMap<String, SecretKey>(64, 0.75f, true) {}

    // Format: "grn2:" + wrapped data key (Base64) + ":" + IV and ciphertext (Base64).
    @Synchronized
    fun decrypt(value: String): String {
        require(value.startsWith("grn2:"))
        // The id ends at the first colon after the prefix; marker > 5 rejects an empty id.
        val marker = value.indexOf(':', 5)
        require(marker > 5)
        val id = value.substring(5, marker)
        val key = cache[id] ?: run {
            val wrapped = Base64.decode(id, Base64.NO_WRAP)
            // 60 bytes is the sealed size of a 32-byte key under a 12-byte nonce and 16-byte tag,
            // as KeyStoreCipher.encryptBytes produces.
            require(wrapped.size == 60)
            val raw = unwrap(wrapped, dataKeyInfo)
            try {
                require(raw.size == 32)
                SecretKeySpec(raw, "AES").also { cache[id] = it }
            } finally {
                raw.fill(0)
            }
        }
        val envelope = Base64.decode(value.substring(marker + 1), Base64.NO_WRAP)
        require(envelope.size >= 28)
        val plain = Cipher.getInstance(Transform).run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, envelope.copyOfRange(0, 12)))
            updateAAD(payloadAad)
            doFinal(envelope, 12, envelope.size - 12)
        }
        return String(plain, Charsets.UTF_8)
    }

    @Synchronized
    fun encryptAll(values: ArrayList<String>): List<String> {
        if (values.isEmpty()) return emptyList()
        // One key serves every value of a call, so three inputs give three strings sharing one id
        // but with distinct nonces.
        val raw = ByteArray(32).also(random::nextBytes)
        val key: SecretKeySpec
        val id: String
        try {
            key = SecretKeySpec(raw, "AES")
            id = Base64.encodeToString(wrap(raw, dataKeyInfo), Base64.NO_WRAP)
        } finally {
            raw.fill(0)
        }
        cache[id] = key
        return values.map { value ->
            val cipher = Cipher.getInstance(Transform).apply {
                init(Cipher.ENCRYPT_MODE, key)
                updateAAD(payloadAad)
            }
            // decrypt reads exactly 12 nonce bytes, so any other IV size is refused here.
            check(cipher.iv.size == 12)
            "grn2:$id:${
                Base64.encodeToString(
                    cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)),
                    Base64.NO_WRAP,
                )
            }"
        }
    }

    private companion object {
        const val Transform = "AES/GCM/NoPadding"
    }
}
