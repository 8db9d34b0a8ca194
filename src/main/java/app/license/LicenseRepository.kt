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
import app.serialization.IndexedSupplier

import org.json.JSONObject

import java.security.PublicKey
import java.security.Signature

class LicenseRepository(internal val context: Context) {
    internal val prefs = context.getSharedPreferences("backend_license", Context.MODE_PRIVATE)
    internal val codec = KeyStoreCipher()
    // IndexedSupplier selector 2 reads the PEM key from R.raw.grn_license_public.
    private val publicKey by lazy { IndexedSupplier(2, this)() as PublicKey }
    @Volatile internal var cachedLicense: BackendLicense? = null
    @Volatile internal var loaded = false
    @Volatile internal var loadedAtElapsed = 0L
    @Volatile internal var loadedAtWall = 0L
    // Elapsed-realtime milliseconds before which LicenseSync does not ask the server again.
    @Volatile internal var nextCheckAt = 0L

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
        return cachedLicense?.entitlementAt(trustedNow())
    }

    @Synchronized
    internal fun trustedNow(): Long =
        maxOf(System.currentTimeMillis() / 1000, loadedAtWall + (SystemClock.elapsedRealtime() - loadedAtElapsed).coerceAtLeast(0) / 1000)

    internal fun parseLicense(envelope: JSONObject): BackendLicense {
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
        val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
        require(payload.getInt("schema") == 1)
        val device = payload.getString("device")
        // The license must name this device's identity.
        require(device == DeviceStore(context, 0).deviceIdentity().mac)
        return BackendLicense(device, payload.getLong("revision"), payload.getString("plan"), payload.getLong("expiresAt"), payload.getLong("issuedAt"), payload.getLong("validUntil"))
    }
}
