/*
 * Posts a "defer" management request with a JSON body holding id and lease. It returns whatever
 * the client returns.
 */
package app.ui

import app.coroutine.ManagementClient
import org.json.JSONObject

class DeferLeaseCoroutine(
    private val api: ManagementClient,
    private val id: String,
    private val lease: String,
    private val mode: Int,
) {
    suspend fun defer(): Any? {
        return api.postManagement(
            "defer",
            JSONObject().put("id", id).put("lease", lease),
        )
    }
}
