/*
 * Posts an openvpn protocol payload to the device endpoint, with 15000 passed as the last
 * argument. Mode 0 leaves the share and returns the raw response; other modes fetch the share
 * status and parse it as subscription info.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope

class VpnShareStatusTask(val deviceProvider: app.importstate.SourceHelper, val mode: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val client = (deviceProvider.secondary as kotlin.jvm.functions.Function0<*>).invoke() as app.coroutine.ManagementClient
        val payload = org.json.JSONObject().put("protocol", "openvpn")
        return if (mode == 0) {
            client.postJson("vpn-device.php?op=share-leave", payload, 15000)
        } else {
            AppHelpers.parseSubscriptionInfo(client.postJson("vpn-device.php?op=share-status", payload, 15000))
        }
    }
}
