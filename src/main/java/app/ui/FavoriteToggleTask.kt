/*
 * Toggles a channel's favorite state. Kinds 0 and 1 go to an AppContainer, and other kinds go to
 * the repository of the PlayerActivity's application.
 */
package app.ui

import app.backup.AppContainer
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.PlayerActivity

class FavoriteToggleTask(
    val target: Any,
    val channelId: Long,
    val kind: Int,
) {
    /**
     * target must have the type that kind expects, or the cast throws ClassCastException.
     */
    suspend fun toggle(): Unit =
        when (kind) {
            0 -> (target as AppContainer).toggleFavorite(channelId)
            1 -> (target as AppContainer).toggleFavorite(channelId)
            else -> ((target as PlayerActivity).application as GrnApplication)
                .repository
                .toggleFavorite(channelId)
        }
}
