/*
 * A suspend action that passes its JSON object to the owner's ackSender.putRecord, ignoring the
 * argument it receives.
 */
package app.ui

import org.json.JSONObject

class JsonPostSuspendLambda(
    val owner: CloudSyncManager,
    val json: JSONObject,
    val index: Int,
) : suspend (Any?) -> Unit {

    override suspend fun invoke(scope: Any?) {
        invokeSuspend()
    }

    suspend fun invokeSuspend() {
        owner.ackSender.putRecord(json)
    }
}
