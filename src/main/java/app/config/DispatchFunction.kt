/*
 * A single Function1 whose behaviour is fixed by the integer kind given at construction; each
 * branch casts its argument to the type it expects, so a wrong argument type throws
 * ClassCastException. The kinds cover byte-to-hex formatting, registering JSON element
 * descriptors, rendering map entries, fixed placeholder strings, null tests and reading an account
 * state from a JSON stream. Any kind not matched by an earlier branch falls to the last one.
 */
package app.config

import android.content.Context
import app.collections.AliasSink
import app.home.JsonStreamReader
import app.json.NoDataException
import app.json.UnlockCheck
import app.serialization.ContextSupplier
import app.source.Source
import app.target.TargetSource
import app.ui.categories.TaggedHolder
import com.yandex.mobile.ads.core.initializer.YandexAdsInitializeProvider
import json.JsonStrings
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import yads.a61
import yads.aa1
import yads.ai1
import yads.an1
import yads.ap1
import yads.ar1
import yads.b00
import yads.b2_2
import yads.jv0
import yads.ke1
import yads.np2
import java.lang.ref.WeakReference
import java.util.Locale

class DispatchFunction(
    private val kind: Int
): Function1<Any?, Any?> {
    /**
     * Selects kind 13, the account-state reader.
     */
    constructor(h: TaggedHolder) : this(13)

    override fun invoke(p0: Any?): Any? {
        return when (kind) {
            // Masking with 0xff maps a negative byte into 0..255, so -1 becomes "ff"; unlike kind
            // 6 this formats with the default locale.
            0 -> String.format("%02x", (p0 as Byte).toInt() and 0xff)
            1 -> {
                // Adds the five JSON element kinds as named elements in this fixed order.
                val classSerialDescriptorBuilder = p0 as ClassSerialDescriptorBuilder
                classSerialDescriptorBuilder.element("JsonPrimitive", UnlockCheck(ContextSupplier(2)))
                classSerialDescriptorBuilder.element("JsonNull", UnlockCheck(ContextSupplier(3)))
                classSerialDescriptorBuilder.element("JsonLiteral", UnlockCheck(ContextSupplier(4)))
                classSerialDescriptorBuilder.element("JsonObject", UnlockCheck(ContextSupplier(5)))
                classSerialDescriptorBuilder.element("JsonArray", UnlockCheck(ContextSupplier(6)))
                Unit
            }
            2 -> {
                // Renders the entry as the escaped key, a colon, then the value's toString; key
                // escaping is left to JsonStrings.appendEscaped.
                val entry = p0 as MutableMap.MutableEntry<String, NoDataException>
                val str = StringBuilder()
                val key = entry.key
                JsonStrings.appendEscaped(str, key)
                str.append(':')
                str.append(entry.value)
                return str.toString()
            }
            3 -> "?"
            4 -> "?"
            5 -> "?"
            6 -> String.format(Locale.ROOT, "%02x", (p0 as Byte).toInt() and 0xff)
            // Uppercase variant: byte 10 gives "0A" where kind 6 gives "0a"; Locale.ROOT keeps the
            // output independent of the device locale.
            7 -> String.format(Locale.ROOT, "%02X", (p0 as Byte).toInt() and 0xff)
            8 -> (p0 as AliasSink).iterator()
            9 -> p0
            // Returns true only for a null argument.
            10 -> p0 == null
            11 -> YandexAdsInitializeProvider.b(p0 as Context)
            // Yields null when the source is not a TargetSource; a null argument throws at the
            // non-null cast.
            12 -> (p0 as Source) as? TargetSource
            13 -> {
                val h = p0 as JsonStreamReader
                var accountActive = false
                val reader = h.jsonReader
                // Scans the top-level names of one JSON object, skipping the value of every name
                // other than user_info so the reader stays aligned for endObject.
                h.beginObject()
                while (reader.hasNext()) {
                    // If user_info appears more than once, the last occurrence decides the result.
                    if (reader.nextName() == "user_info") {
                        val userInfo = TaggedHolder.readJsonMap(h)
                        val auth = userInfo["auth"]

                        // Matching is by equality with these two exact strings, so other spellings
                        // such as "TRUE" do not count as authenticated.
                        val authenticated = auth in setOf("1", "true")
                        val expired = setOf("expired", "banned", "disabled")
                        // Lowercasing makes "Banned" count as expired; a missing status is null,
                        // which is not in the set, so an authenticated account stays active.
                        val status = (userInfo["status"] as String?)?.lowercase()

                        accountActive = authenticated && status !in expired
                    } else {
                        h.skipValue()
                    }
                }
                h.endObject()
                // Stays false when the object has no user_info.
                accountActive

            }
            14 -> a61.a(p0 as String)
            15 -> aa1.a(p0 as String)
            16 -> ai1.a(p0)
            17 -> an1.a(p0)
            18 -> ap1.a(p0 as jv0)
            19 -> ap1.a(p0 as ke1)
            20 -> ap1.b(p0 as jv0)
            21 -> ap1.b(p0 as ke1)
            22 -> ar1.a(p0)
            23 -> ar1.b(p0)
            24 -> ar1.c(p0)
            25 -> ar1.d(p0)
            26 -> ar1.e(p0)
            27 -> b00.a(p0 as np2)
            28 -> b2_2.a(p0 as WeakReference<String>)
            else -> b2_2.b(p0 as WeakReference<String>)
        }
    }
}
