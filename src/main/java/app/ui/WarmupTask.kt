/*
 * Kind 0 awaits stateEvents and returns its value; any other kind joins logEvents and returns
 * true.
 */
package app.ui

class WarmupTask(
    private val owner: VpnConnection,
    private val kind: Int,
) {
    suspend fun run(): Any? {
        if (kind == 0) {
            return owner.stateEvents.await()
        }
        owner.logEvents.join()
        return true
    }
}
