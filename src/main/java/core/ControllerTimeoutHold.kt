package core

/**
 * Keeps the player's controller on screen while dialogs are open. Each open dialog adds one to
 * [holders]; the first one calls [onAcquire] with the timeout to use meanwhile (0: never hide),
 * and when the last one lets go [release] puts back the timeout that [timeout] reports.
 */
class ControllerTimeoutHold(
    private val timeout: () -> Any?,
    private val applyTimeout: (Any?) -> Any?
) {
    var holders = 0

    fun onAcquire(heldTimeout: Int) {
        applyTimeout(heldTimeout)
    }

    /** Drops one holder; the last one restores the normal timeout. */
    fun release() {
        if (holders <= 0) return
        holders--
        if (holders == 0) {
            applyTimeout(timeout())
        }
    }
}
