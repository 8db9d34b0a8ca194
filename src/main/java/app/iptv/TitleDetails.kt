/*
 * Holds optional descriptive fields of a title; toString reveals none of them.
 */
package app.iptv

data class TitleDetails(val title: String?, val plot: String?, val genre: String?, val cast: String?, val director: String?, val releaseDate: String?, val rating: String?) {
    override fun toString(): String = "TitleDetails([redacted])"
}
