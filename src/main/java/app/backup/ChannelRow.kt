/*
 * Holds one channel's display fields and resume position; the episode and playback fields default
 * to empty, zero or null, so plain rows can leave them out.
 */
package app.backup

data class ChannelRow(
    val id: Long,
    val name: String,
    val group: String,
    val kind: String,
    val favorite: Boolean,
    val watched: Boolean = false,
    val adult: Boolean,
    val resumePosition: Long,
    val playbackId: Long? = null,
    val episodeName: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val playbackGroup: String? = null,
    val playbackAdult: Boolean = false,
    val resumeDuration: Long = 0,
)
