/*
 * The part of IndexedSupplier.kt that the app uses: selector 2, the licence key that LicenseRepository
 * verifies against. R8 merged it with copies of library and ad-SDK internals that no project code
 * reaches; IndexedSupplier.kt stays beside this file as it came, out of the build.
 */
package app.serialization

import android.util.Base64
import com.valvitix.direct.R
import app.license.LicenseRepository
import app.util3.AppUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.regex.Pattern

/**
 * The selector picks one fixed action, and the argument must have the type that branch casts to or
 * a ClassCastException is thrown. Selectors whose bodies stayed in IndexedSupplier.kt throw
 * IllegalArgumentException.
 */
class IndexedSupplier(@JvmField val selector: Int, @JvmField val argument: Any?) : () -> Any? {
    override fun invoke(): Any? {
        when (this.selector) {
            2 -> {
                val element = argument as LicenseRepository
                // Builds an RSA PublicKey from the raw PEM resource. The use block closes the
                // reader even when reading throws.
                val stream = element.context.resources.openRawResource(R.raw.grn_license_public)
                val reader = InputStreamReader(stream, Charsets.UTF_8)
                var keyText: String
                BufferedReader(reader, 8192).use { keyText = AppUtils.readAll(it) }

                // Strip the PEM armour and all whitespace, leaving the Base64 body.
                keyText =
                    keyText.replace("-----BEGIN PUBLIC KEY-----", "")
                keyText =
                    keyText.replace("-----END PUBLIC KEY-----", "")
                val pattern = Pattern.compile("\\s")
                val normalized = pattern.matcher(keyText).replaceAll("")
                // Flag 0 is Base64.DEFAULT. The decoded bytes must be an X.509
                // SubjectPublicKeyInfo, or generatePublic throws InvalidKeySpecException.
                val decoded = Base64.decode(normalized, 0)
                val factory = KeyFactory.getInstance("RSA")
                return factory.generatePublic(X509EncodedKeySpec(decoded))
            }
            else -> throw IllegalArgumentException("IndexedSupplier selector $selector")
        }
    }
}
