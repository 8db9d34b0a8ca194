package dev.valvitix.prototype

import android.app.Activity
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.valvitix.direct.R
import java.net.URLDecoder
import java.time.Duration
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/**
 * Pairing with the web page: the screen shows a code and a QR of the page's address, the
 * page sends a list encrypted to the key in that address, the user confirms, the list is stored;
 * a session that has already expired shows the screen's error. The pairing server (api.php) is
 * its stand-in. No control of the built app starts the screen (its entry is in the catalogue,
 * which has no file), so it is started after the program's start.
 */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    companion object {
        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    private val id = "0123456789abcdef".repeat(2)

    private fun serve(expires: Long, chunk: String = "null") = StartProgram.serve(
        "media-app.example/api/create.json" to """{"id":"$id","readToken":"${"a".repeat(64)}",
            "writeToken":"${"b".repeat(64)}","expires":$expires}""".toByteArray(),
        "media-app.example/api/read.json" to """{"chunk":$chunk}""".toByteArray(),
        // ack and cancel.
        "media-app.example/api.php" to "{}".toByteArray(),
    )

    private fun pairing(): PairingActivity {
        StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        val pairing = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        StartProgram.settle()
        return pairing
    }

    /** The web page's part: [text] encrypted to the key that the QR's address carries. */
    private fun chunk(address: String, text: String): String {
        val fragment = address.substringAfter('#').split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        assertEquals(id, fragment["id"])
        val device = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(fragment["key"])))
        val page = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val secret = KeyAgreement.getInstance("ECDH").apply { init(page.private); doPhase(device, true) }.generateSecret()
        val iv = ByteArray(12) { it.toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD("GRN-Pairing-v1|$id|0|1|config".toByteArray())
        val b64 = Base64.getEncoder()
        return """{"index":0,"total":1,"type":"config","publicKey":"${b64.encodeToString(page.public.encoded)}",
            "iv":"${b64.encodeToString(iv)}","ciphertext":"${b64.encodeToString(cipher.doFinal(text.toByteArray()))}"}"""
    }

    @Test
    fun pairingReceivesAListThatIsStored() {
        serve(System.currentTimeMillis() / 1000 + 300)
        val pairing = pairing()
        assertEquals(pairing.getString(R.string.pairing_waiting), pairing.status.text.toString())
        assertEquals(6, pairing.code.text.length)
        val bitmap = (pairing.window.decorView.findViewWithTag<ImageView>("pairing_qr").drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val address = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertTrue(address, address.startsWith("https://media-app.example/connect.html#"))
        serve(System.currentTimeMillis() / 1000 + 300, chunk(address, """{"kind":"m3u","address":"https://h/paired.m3u"}"""))
        // The screen asks again every 750 ms of the main clock.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(25) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartProgram.settle(80)
        assertTrue(pairing.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pairing).resultCode)
        assertTrue("media-app.example /api.php" in StartProgram.requests())
        val sources = (pairing.application as GrnApplication).repository.listSources()
        assertEquals("https://h/paired.m3u", sources.single().second.address)
    }

    @Test
    fun expiredPairingShowsTheError() {
        serve(System.currentTimeMillis() / 1000 - 60)
        val pairing = pairing()
        assertEquals(pairing.getString(R.string.pairing_failed), pairing.status.text.toString())
        assertEquals("", pairing.code.text.toString())
    }
}
