package actions

import dev.valvitix.prototype.HomeActivity

/**
 * Tells the store update check whether it may still prompt: only while the user has not touched
 * the screen since the check was launched with [interaction].
 */
class UpdatePromptCallback(val interaction: Long, val activity: HomeActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.interactionCount == interaction
}
