/*
 * Invoked as a function, it opens trial plans by the event's name for kind 0, else the event
 * dialog.
 */
package app.ui

class ConnectionStateAction internal constructor(
    private val listener: TrialPlanDialogs,
    private val event: ConnectionEvent,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> listener.showTrialPlans(event.name)
            else -> listener.showEventDialog(event, "")
        }
    }
}
