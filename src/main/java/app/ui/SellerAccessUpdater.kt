/*
 * Runs a seller-access check or revoke on the IO dispatcher, then applies the returned manager
 * status and picks a feedback message. Failures choose a message by a 429 status or by whether a
 * revoke was attempted, and clear managerVersion. The finally block ends the in-progress state and
 * enables revoke only while managerVersion is non-null.
 */
package app.ui

import app.coroutine.ManagementException
import com.valvitix.direct.R
import dev.valvitix.prototype.SellerAccessActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SellerAccessActivity.updateSellerAccess(
    revoke: Boolean,
    operationId: String?,
) {
    try {
        val response = withContext(Dispatchers.IO) {
            performSellerAccess(revoke, operationId)
        }
        // getJSONObject throws if "manager" is absent, which falls into the generic error branch.
        val manager = response.getJSONObject("manager")
        applyStatus(manager)
        feedback.setText(
            if (!revoke) {
                R.string.seller_access_checked
            } else if (response.optBoolean("operationAlreadyRunning")) {
                R.string.seller_access_revoked_running
            } else {
                R.string.seller_access_revoked
            }
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        feedback.setText(
            when {
                error is ManagementException && error.statusCode == 429 -> R.string.seller_access_rate
                // Any revoke failure not rate-limited shows the uncertain message.
                revoke -> R.string.seller_access_uncertain
                else -> R.string.seller_access_failed
            }
        )
        managerVersion = null
    } finally {
        inProgress = false
        refresh.isEnabled = true
        // The parameter shadows the activity's revoke view.
        this.revoke.isEnabled = managerVersion != null
    }
}
