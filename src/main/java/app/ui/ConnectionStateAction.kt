/*
 * No-argument callback: kind 0 selects the event's name on the listener, and any other kind passes
 * the whole event to handle.
 */
package app.ui

class ConnectionStateAction internal constructor(
    private val listener: TrialPlanDialogs,
    private val event: ConnectionEvent,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> listener.select(event.name)
            else -> listener.handle(event, null)
        }
        return Unit
    }
}
