/*
 * The part of DispatchFunction.kt that the app uses: kind 13, the player_api.php account check
 * that TaggedHolder.loadStreams constructs. R8 merged it with kotlinx.serialization, ad-SDK and
 * library lambdas (the other kinds) that nothing selects; DispatchFunction.kt stays beside this
 * file as it came, out of the build.
 */
package app.config

import app.home.JsonStreamReader
import app.ui.categories.TaggedHolder

/**
 * Behaviour is chosen by kind. Each branch casts p0 to the type it expects, so a mismatched
 * argument throws ClassCastException.
 */
class DispatchFunction(
    private val kind: Int
): Function1<Any?, Any?> {
    /**
     * The holder argument is not used; this constructor always selects kind 13.
     */
    constructor(h: TaggedHolder) : this(13)

    override fun invoke(p0: Any?): Any? {
        return when (kind) {
            13 -> {
                val h = p0 as JsonStreamReader
                var accountActive = false
                val reader = h.jsonReader
                h.beginObject()
                while (reader.hasNext()) {
                    if (reader.nextName() == "user_info") {
                        val userInfo = TaggedHolder.readJsonMap(h)
                        val auth = userInfo["auth"]

                        val authenticated = auth in setOf("1", "true")
                        val expired = setOf("expired", "banned", "disabled")
                        val status = (userInfo["status"] as String?)?.lowercase()

                        accountActive = authenticated && status !in expired
                    } else {
                        h.skipValue()
                    }
                }
                h.endObject()
                // Stays false when "user_info" is absent.
                accountActive

            }
            else -> throw IllegalStateException("unknown kind")
        }
    }
}
