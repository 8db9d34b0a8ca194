/*
 * Holds one resumable item: display and playback ids, position, update time, episode details and
 * duration.
 */
package app.backup

data class ContinueRow(
    val displayId: Long,
    val playbackId: Long,
    val name: String,
    val group: String,
    val favorite: Boolean,
    val resumePosition: Long,
    val updated: Long,
    val episodeName: String,
    val season: Int,
    val episode: Int,
    val duration: Long,
)
