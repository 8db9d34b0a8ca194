/*
 * Implements a no-argument Callback whose work is chosen by selector, with each branch casting
 * argument to the type it needs. Selector 2 builds an RSA public key from a bundled PEM resource,
 * and 3 wraps a KeyStoreCipher's byte methods into a StringCipher. Selectors 5 and 6 return
 * iterators, and the rest forward to static methods. Any selector outside 0 to 28 goes to the
 * final else.
 */
package app.serialization

import androidx.lifecycle.d1_2
import androidx.lifecycle.s0
import android.util.Base64
import c8.r0_2
import com.valvitix.direct.R
import app.background.KeyStoreCipher
import app.background.StringCipher
import app.license.LicenseRepository
import app.util3.AppUtils
import d7.Callback
import m7.Charsets
import m7.StringUtils2
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.regex.Pattern
import yads.a64
import yads.ap
import yads.ee
import yads.fp
import yads.g73
import yads.go
import yads.gu4
import yads.h3_2
import yads.ji
import yads.jj1
import yads.jk4
import yads.k84
import yads.ma2
import yads.nf1
import yads.p70
import yads.qt3
import yads.si
import yads.sr3
import yads.tl0
import yads.uc3
import yads.ux2
import yads.v86
import yads.vg5
import yads.vt4
import yads.xe

class IndexedSupplier(@JvmField val selector: Int, @JvmField val argument: Any?) : Callback {
    override fun invoke(): Any? {
        when (this.selector) {
            // Passes the descriptor with its type parameters to r0_2.e, the same call
            // PluginSerialDescriptor uses for its hash code.
            0 -> return r0_2.e(argument as PluginSerialDescriptor, argument.typeParameterDescriptors)
            1 -> return s0.f(argument as d1_2)
            2 -> {
                val element = argument as LicenseRepository
                val stream = element.context.resources.openRawResource(R.raw.grn_license_public)
                val reader = InputStreamReader(stream, Charsets.DEFAULT)
                var keyText: String
                // use closes the reader and the underlying resource stream even if reading fails.
                BufferedReader(reader, 8192).use { keyText = AppUtils.readAll(it) }

                // Strip the PEM armour and all whitespace, leaving the Base64 body.
                keyText =
                    StringUtils2.replace(keyText, "-----BEGIN PUBLIC KEY-----", "")
                keyText =
                    StringUtils2.replace(keyText, "-----END PUBLIC KEY-----", "")
                val pattern = Pattern.compile("\\s")
                val normalized = pattern.matcher(keyText).replaceAll("")
                // Flag 0 is Base64.DEFAULT. The stripped text must be valid Base64 of an X.509
                // encoded key, otherwise decode or generatePublic throws.
                val decoded = Base64.decode(normalized, 0)
                val factory = KeyFactory.getInstance("RSA")
                return factory.generatePublic(X509EncodedKeySpec(decoded))
            }
            3 -> {
                val element = argument as KeyStoreCipher
                // The method references are bound to this KeyStoreCipher instance, so the
                // StringCipher encrypts and decrypts through it.
                return StringCipher(
                    element::encryptBytes,
                    element::decryptBytes
                )
            }
            4 -> return com.monetization.ads.mediation.base.initialize.a_2.a(argument as com.monetization.ads.mediation.base.initialize.a_2)
            // Selectors 5 and 6 return a fresh iterator over the argument on each call.
            5 -> return (argument as Array<*>).iterator()
            6 -> return (argument as Iterable<*>).iterator()
            7 -> return a64.a(argument as a64)
            8 -> return ap.a(argument as ap)
            9 -> return ee.a(argument as ee)
            10 -> return fp.a(argument as fp)
            11 -> return g73.a(argument as g73)
            12 -> return go.a(argument as go)
            13 -> return gu4.a(argument as gu4)
            14 -> return ji.a(argument as ji)
            15 -> return jj1.a(argument as jj1)
            16 -> return k84.a(argument as k84)
            17 -> return ma2.a(argument as ma2)
            18 -> return nf1.a(argument as nf1)
            19 -> return p70.a(argument as p70)
            20 -> return qt3.a(argument as qt3)
            21 -> return si.a(argument as si)
            22 -> return sr3.a(argument as sr3)
            23 -> return tl0.a(argument as tl0)
            24 -> return uc3.a(argument as uc3)
            25 -> return ux2.a(argument as xe)
            26 -> return v86.a(argument as v86)
            27 -> return vg5.a(argument as vg5)
            28 -> return vt4.a(argument as h3_2)
            else -> return vt4.a(argument as jk4)
        }
    }
}
