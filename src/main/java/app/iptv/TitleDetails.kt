/*
 * Holds a title's optional descriptive metadata, each field a nullable string.
 */
package app.iptv

data class TitleDetails(val plot: String?, val genre: String?, val year: String?, val rating: String?, val duration: String?, val cast: String?, val director: String?) {
    /**
     * Returns a fixed string, so printing an instance shows no field values.
     */
    override fun toString(): String = "TitleDetails([redacted])"
}
