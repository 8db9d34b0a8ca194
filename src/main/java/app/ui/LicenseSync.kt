/*
 * Runs one license refresh per sync() call, gated by repository.nextCheckAt on the
 * elapsed-realtime clock unless force is set. A response from license.php is parsed and accepted
 * only if its revision is not older than the cached one and it yields an entitlement at its own
 * expiry. The payload and signature are then encrypted and committed to prefs before the in-memory
 * license fields are replaced. The backend is told of the applied revision when it did not already
 * echo it. The companion builds a ManagementClient from DeviceStore data for a manager status or
 * revoke call.
 */
package app.ui

import android.os.SystemClock
import app.background.DeviceStore
import app.coroutine.ManagementClient
import dev.valvitix.prototype.SellerAccessActivity
import org.json.JSONObject

// Refreshes the signed license envelope from the backend and reports the applied revision back.
internal class LicenseSync(
    private val owner: CloudSyncManager,
    private val connection: ManagementClient,
    private val force: Boolean,
) {
    /**
     * Returns true only when the envelope was committed and the in-memory license replaced; any
     * exception from posting, parsing or encrypting gives false.
     */
    fun sync(): Boolean {
        val repository = owner.app.licenseRepository
        repository.getEntitlement()
        val gateIntervalMs = 60_000L
        var updated = false
        val now = SystemClock.elapsedRealtime()
        // The gate moves forward before the request, so a failing request still waits 60 s.
        // Example: nextCheckAt 100_000 and now 90_000 means a non-forced call does nothing.
        if (force || now >= repository.nextCheckAt) {
            repository.nextCheckAt = now + gateIntervalMs
            try {
                val response = connection.postJson("license.php", JSONObject(), 15_000)

                val next = repository.parseLicense(response)
                val current = repository.cachedLicense
                // With no cached license the bar is -1, so any revision from 0 up passes; an equal
                // revision also passes.
                if (next.revision >= (current?.revision ?: -1L) && next.entitlementAt(next.expiresAt) != null) {
                    val wrappedEnvelope = repository.codec.encrypt(
                        JSONObject()
                            .put("payload", response.getString("payload"))
                            .put("signature", response.getString("signature"))
                            .toString(),
                    )
                    // commit() writes synchronously and returns false on failure, in which case
                    // the in-memory state stays as it was and sync returns false.
                    if (repository.prefs.edit().putString("envelope", wrappedEnvelope).commit()) {
                        // The fields are set under the repository's monitor, so code locking the
                        // same object sees them change together.
                        synchronized(repository) {
                            // The trusted clock goes on from where it stood, so a new licence
                            // never sets it back.
                            repository.loadedAtWall = repository.trustedNow()
                            repository.cachedLicense = next
                            repository.loaded = true
                            repository.loadedAtElapsed = SystemClock.elapsedRealtime()
                        }
                        val embedded = response.optJSONObject("license")
                        val revision = next.revision
                        // The second post is skipped only when the embedded object reports both
                        // revision and applied_revision equal to the new revision. A missing
                        // object or field counts as -1 and triggers the post.
                        val confirmedOk = (embedded?.optLong("revision", -1L) == revision &&
                            embedded.optLong("applied_revision", -1L) == revision)
                        if (!confirmedOk) {
                            // Confirming the applied revision is best effort.
                            runCatching {
                                connection.postJson("license.php", JSONObject().put("appliedRevision", next.revision), 15_000)
                            }
                        }
                        // The gate is counted again from now because the confirmation post may
                        // have taken up to its timeout.
                        repository.nextCheckAt = SystemClock.elapsedRealtime() + gateIntervalMs
                        updated = true
                    }
                }
            } catch (e: Exception) {
                // A failed refresh is reported as "not updated".
            }
        }
        return updated
    }

    companion object {
        // Asks the backend for the manager status, or revokes the manager when force is set.
        fun fetchManagerStatus(activity: SellerAccessActivity, force: Boolean, managerVersion: String?): JSONObject {
            val identity = DeviceStore(activity, 0).deviceIdentity()
            val connection = ManagementClient(
                identity.mac,
                DeviceStore(activity, 0).portalOwner(),
            )
            // org.json drops a key put with null, so a null managerVersion is simply left out of
            // the revoke body.
            return if (force) {
                connection.postManagement(
                    "revoke-manager",
                    JSONObject()
                        .put("key", identity.androidId)
                        .put("managerVersion", managerVersion),
                )
            } else {
                connection.postManagementOp("manager-status")
            }
        }
    }
}
