package app

import app.background.DeviceIdentity
import app.background.DeviceStore
import app.coroutine.ManagementClient
import app.sync.ActivityTaskCoroutine
import dev.valvitix.prototype.CloudManagementActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Asks the management server for a QR ticket for this device (ActivityTaskCoroutine label 5,
 * "claim"). The connection goes into [connectionRef] and the ticket into [pairingIdRef] before the
 * reply is returned, so the caller can draw the QR (r_2 mode 8) and later cancel the ticket with
 * the same connection (r_2 mode 9, "qr-cancel"). The reply also carries validFor, in seconds.
 */
class CloudPairingTask(
    private val client: DeviceIdentity,
    private val activity: CloudManagementActivity,
    private val connectionRef: Ref.ObjectRef<Any?>,
    private val pairingIdRef: Ref.ObjectRef<String?>,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val connection = ManagementClient(client.mac, DeviceStore(activity, 0).portalOwner())
        connectionRef.element = connection
        val payload = ActivityTaskCoroutine(connection, 5).run() as JSONObject
        pairingIdRef.element = payload.getString("ticket")
        return payload
    }
}
