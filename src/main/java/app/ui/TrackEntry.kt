/*
 * Holds nullable audio and subtitles strings. It prints as Entry(...).
 */
package app.ui

data class TrackEntry(
    val audio: String?,
    val subtitles: String?,
) {
    override fun toString(): String = "Entry(audio=$audio, subtitles=$subtitles)"
}
