/*
 * Loads an encrypted, signed license envelope from private preferences once per instance. It
 * verifies the RSA signature against a fixed public key and the payload's schema and device, then
 * caches the parsed record. Each getEntitlement call evaluates the cached record at a clock that
 * cannot run behind the monotonic time since load.
 */
package app.license

import android.content.Context
import android.os.SystemClock
import android.util.Base64

import app.background.DeviceStore
import app.background.KeyStoreCipher
import app.text.TextCharsets

import org.json.JSONObject

import java.security.Signature

class LicenseRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("backend_license", Context.MODE_PRIVATE)
    private val codec = KeyStoreCipher()
    private val publicKey by lazy { PublicKeyHolder.get() }
    @Volatile private var cachedLicense: BackendLicense? = null
    @Volatile private var loaded = false
    @Volatile private var loadedAtElapsed = 0L
    @Volatile private var loadedAtWall = 0L

    @Synchronized
    fun getEntitlement(): EntitlementDecision? {
        if (!loaded) {
            // Set before parsing, so a failed decrypt, parse or check is not retried; the cache
            // stays null and entitlement stays null.
            loaded = true
            cachedLicense = runCatching {
                prefs.getString("envelope", null)?.let { parseLicense(JSONObject(codec.decrypt(it))) }
            }.getOrNull()
            loadedAtElapsed = SystemClock.elapsedRealtime()
            loadedAtWall = System.currentTimeMillis() / 1000
        }
        // The later of the wall clock and the load-time wall clock plus elapsed monotonic time is
        // used. Example: loaded at 1000 s with 300000 ms elapsed while the wall clock reads 900
        // gives 1300.
        val trustedNow = maxOf(System.currentTimeMillis() / 1000, loadedAtWall + (SystemClock.elapsedRealtime() - loadedAtElapsed).coerceAtLeast(0) / 1000)
        return cachedLicense?.entitlementAt(trustedNow)
    }

    private fun parseLicense(envelope: JSONObject): BackendLicense {
        val payloadText = envelope.getString("payload")
        val signatureText = envelope.getString("signature")
        // Text lengths are limited before decoding, and decoded sizes are limited before
        // verifying; a require failure throws and becomes null in getEntitlement.
        require(payloadText.length <= 8192 && signatureText.length <= 2048)
        val payloadBytes = Base64.decode(payloadText, Base64.DEFAULT)
        val signatureBytes = Base64.decode(signatureText, Base64.DEFAULT)
        val key = publicKey
        val verified = try {
            payloadBytes.size <= 4096 && signatureBytes.size <= 1024 &&
                Signature.getInstance("SHA256withRSA").run { initVerify(key); update(payloadBytes); verify(signatureBytes) }
        } catch (e: Exception) {
            // Any exception while verifying counts as not verified.
            false
        }
        require(verified)
        val payload = JSONObject(String(payloadBytes, TextCharsets.DEFAULT))
        require(payload.getInt("schema") == 1)
        val device = payload.getString("device")
        // The license must name this device's identity.
        require(device == DeviceStore(context, 0).getDeviceIdentity().device)
        return BackendLicense(device, payload.getLong("revision"), payload.getString("plan"), payload.getLong("expiresAt"), payload.getLong("issuedAt"), payload.getLong("validUntil"))
    }
}
