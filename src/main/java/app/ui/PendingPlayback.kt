/*
 * Immutable bundle tying a token and channel to a snapshot, selection and player.
 */
package app.ui

import androidx.media3.exoplayer.ExoPlayer

data class PendingPlayback(
  val token: String,
  val channelId: Long,
  val snapshot: Pair<*, *>,
  val selection: Triple<*, *, *>,
  val player: ExoPlayer,
) {
  /**
   * Labels the output "Pending" and otherwise lists every field.
   */
  override fun toString(): String =
    "Pending(token=$token, channelId=$channelId, snapshot=$snapshot, selection=$selection, player=$player)"
}
