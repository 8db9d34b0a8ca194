/*
 * Asks the activity's API endpoint to cancel pairing for this session with an empty JSON body, and
 * ignores any exception the request throws.
 */
package app.ui

import app.sync.Credentials
import dev.valvitix.prototype.PairingActivity
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PairingCancelLambda(
    private val caseIndex: Int,
    private var scope: CoroutineScope?,
    private val activity: PairingActivity,
    private val session: Credentials,
) {
    suspend fun invokeSuspend() {
        runCatching { activity.apiEndpoint.request("cancel", session, JSONObject()) }
    }
}
