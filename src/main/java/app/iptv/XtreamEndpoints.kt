package app.iptv

import java.net.URLEncoder

/**
 * Builds Xtream Codes API URLs from a server address and credentials.
 * For variant 0, [toString] hides the credentials.
 */
class XtreamEndpoints(address: String, username: String, password: String, val variant: Int) {
    val username: String
    val password: String
    val baseUrl: String

    init {
        when (variant) {
            // Variant 1 keeps the three values in the order they were given.
            1 -> {
                this.username = address
                this.password = username
                this.baseUrl = password
            }
            else -> {
                this.username = username
                this.password = password
                // Trailing slashes are stripped so the "/player_api.php", "/live/" and "/series/"
                // paths join without a "//".
                this.baseUrl = address.trimEnd('/')
            }
        }
    }

    fun buildPlayerApiUrl(action: String?): String {
        val u = urlEncode(username)
        val p = urlEncode(password)
        // A null action leaves out the action parameter entirely. A non-null value is appended as
        // given, without encoding.
        val actionPart = if (action == null) "" else "&action=${action}"
        return "$baseUrl/player_api.php?username=$u&password=$p$actionPart"
    }

    override fun toString(): String {
        return when (variant) {
            0 -> "XtreamEndpoints([redacted])"
            else -> super.toString()
        }
    }

    companion object {
        /**
         * URLEncoder form-encodes a space as "+" and a literal "+" as "%2B". Swapping "+"
         * afterwards therefore changes only spaces, so "a b+c" becomes "a%20b%2Bc", which also
         * fits path segments.
         */
        fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }
}
