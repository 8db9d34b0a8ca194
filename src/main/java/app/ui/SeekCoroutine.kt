/*
 * Seeks to position on a target picked by kind: kinds 0 and 1 cast it to AppContainer, other kinds
 * seek the PlayerActivity application's repository.
 */
package app.ui

import app.backup.AppContainer
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PlayerActivity

class SeekCoroutine(
    val target: Any,
    val position: Long,
    val kind: Int,
) {
    suspend fun seek(): Unit =
        when (kind) {
            0 -> (target as AppContainer).seekTo(position)
            1 -> (target as AppContainer).seekTo(position)
            else -> ((target as PlayerActivity).application as GrnApplication)
                .repository
                .seekTo(position)
        }
}
