/*
 * Checks StringCipher with the key wrap done by a plain AES-GCM key in the test. Values from one
 * encryptAll call share their middle colon-separated field. A new StringCipher given only the same
 * wrap functions decrypts them, so everything else it needs travels in the value.
 */
package app.background

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The grn2: envelope that the catalogue database keeps its values in. */
@RunWith(RobolectricTestRunner::class)
class StringCipherTest {
    private val master = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")

    // A wrap in the form the key store gives: 12-byte nonce, ciphertext and tag.
    private fun wrap(raw: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, master)
        cipher.updateAAD(aad)
        return cipher.iv + cipher.doFinal(raw)
    }

    private fun unwrap(wrapped: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Takes the nonce from the first 12 bytes and decrypts the rest, tag included.
        cipher.init(Cipher.DECRYPT_MODE, master, GCMParameterSpec(128, wrapped, 0, 12))
        cipher.updateAAD(aad)
        return cipher.doFinal(wrapped, 12, wrapped.size - 12)
    }

    @Test
    fun valuesOfOneBatchShareAKeyAndComeBackFromAFreshCipher() {
        val values = StringCipher(::wrap, ::unwrap).encryptAll(arrayListOf("http://h/list.m3u", "user"))
        // The middle field is the same for both values of one batch.
        assertEquals(values[0].split(':')[1], values[1].split(':')[1])
        assertNotEquals(values[0], values[1])
        val reader = StringCipher(::wrap, ::unwrap)
        assertEquals("http://h/list.m3u", reader.decrypt(values[0]))
        assertEquals("user", reader.decrypt(values[1]))
    }

    @Test
    fun tamperedOrForeignValuesAreRefused() {
        val value = StringCipher(::wrap, ::unwrap).encryptAll(arrayListOf("secret"))[0]
        val body = value.substringAfterLast(':')
        // Picks a letter that differs from the one at index 20, so the body really changes.
        val flipped = (if (body[20] == 'A') 'B' else 'A')
        val tampered = value.dropLast(body.length) + body.substring(0, 20) + flipped + body.substring(21)
        assertThrows(Exception::class.java) { StringCipher(::wrap, ::unwrap).decrypt(tampered) }
        // A value without the prefix, or with an empty middle field, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { StringCipher(::wrap, ::unwrap).decrypt("plain") }
        assertThrows(IllegalArgumentException::class.java) { StringCipher(::wrap, ::unwrap).decrypt("grn2::abc") }
    }
}
