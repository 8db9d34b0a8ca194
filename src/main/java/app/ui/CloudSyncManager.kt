/*
 * Runs one background loop on the main dispatcher. Each time a conflated refresh signal arrives,
 * it asks the management server whether the device is blocked. Unless it is blocked, it pulls at
 * most one pending job and applies it to the local source catalog. Activities register as
 * listeners, which starts the loop and wakes it, and startCheck wakes it once even with no
 * listeners. Each status-and-job step runs under a mutex and publishes progress as LibraryState.
 * Per-job receipts are stored locally, so a job that is delivered again is answered from its
 * stored outcome instead of being reapplied.
 */
package app.ui

import android.content.Context
import android.widget.Toast
import app.catalog.SourceCatalog
import app.coroutine.ManagementClient
import app.coroutine.ManagementException
import app.coroutine.ManagementPrivacyStatus
import app.pin.PinPolicy
import app.util2.ObjectHolder
import app.compat.CompatUtils.Companion.toNonNegativeLong as asLongOrNull
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CloudSyncManager(
    val app: GrnApplication,
) {
    internal var syncJob: Job? = null
    /**
     * Created on the first loop pass that needs it and reused for every later pass.
     */
    internal var channel: ManagementClient? = null
    internal var retryPending = false
    /**
     * Lets a loop pass run with no listeners after startCheck; it is cleared at the end of each
     * pass that gets past the listener test.
     */
    private var checking = false

    /**
     * Starts with the connecting message, nothing applying, no completed jobs and no live source.
     */
    internal val state = MutableStateFlow(
        LibraryState(
            false,
            false,
            R.string.cloud_connecting,
            0L,
            "",
            "",
            false,
            null,
            null,
            false,
            false,
        ),
    )
    val stateStore: StateFlow<LibraryState> = state.asStateFlow()
    internal val listeners = LinkedHashSet<ThemedBaseActivity>()
    /**
     * Conflated, so several trySend calls before the loop receives collapse into a single pass
     * instead of queueing duplicate checks.
     */
    internal val refreshSignal = Channel<Unit>(Channel.CONFLATED)

    internal val lock = Mutex()
    private val catalog = SourceCatalog(app)

    /**
     * Receipt store: readRecords returns an object keyed by job id, which runJob uses to detect
     * repeated deliveries.
     */
    internal val ackSender = ObjectHolder(app)

    internal val prefs = app.getSharedPreferences("management_privacy", Context.MODE_PRIVATE)
    /**
     * Set to false once the server rejects the status operation as invalid; fetchStatus then stops
     * asking while the device is not blocked.
     */
    private var statusSupported = true
    /**
     * Read from preferences at construction, so a stored block still applies after a restart.
     */
    internal var blocked = prefs.getBoolean("blocked", false)

    val deviceInfo by lazy { app.pinStore }

    @Volatile private var lastRequestId = ""

    private val entitlement by lazy { app.managementEntitlement() }

    // Cloud sync stays off in the QA build.
    var syncEnabled = !"com.valvitix.direct".equals("dev.valvitix.prototype.qa", ignoreCase = false)

    fun isSyncRunning(): Boolean = syncJob?.isActive == true

    /**
     * Disables sync first so addListener refuses to start a new loop, then waits for the running
     * loop to finish cancelling before dropping the reference.
     */
    suspend fun shutdown() {
        syncEnabled = false
        listeners.clear()
        val job = syncJob
        job?.cancelAndJoin()
        syncJob = null
    }

    fun addListener(listener: ThemedBaseActivity) {
        if (!syncEnabled || app.cloudDisabled) return
        listeners.add(listener)
        // Sent before the loop may exist; the channel keeps the value, so the first receive gets
        // it.
        refreshSignal.trySend(Unit)
        if (syncJob?.isActive != true) {
            syncJob = app.appScope.launch(Dispatchers.Main) {
                while (true) {
                    refreshSignal.receive()
                    // Skips passes with nobody to show results to, unless a check was requested.
                    if (listeners.isEmpty() && !checking) continue
                    val client = channel ?: VpnManager.createBackend(app).also { channel = it }
                    lock.withLock {
                        // The status is applied before a job is fetched, so a block reported in
                        // this pass stops the job fetch in the same pass.
                        withContext(Dispatchers.IO) { fetchStatus(client) }?.let { applyStatus(it) }
                        if (!blocked) {
                            // At most one job per pass; runJob sends a refresh signal at its end,
                            // which triggers another pass for the next job.
                            withContext(Dispatchers.IO) { client.nextJob() }?.let { runJob(client, it) }
                        }
                    }
                    checking = false
                }
            }
        }
    }

    /**
     * Wakes the loop; if the last listener is gone and no check is pending, that pass does
     * nothing.
     */
    fun removeListener(listener: Any) {
        listeners.remove(listener)
        refreshSignal.trySend(Unit)
    }

    fun isApplying(): Boolean = state.value.applying

    /**
     * Ignored while a job is applying or the device is blocked.
     */
    fun startCheck() {
        if (!state.value.applying && !state.value.managementBlocked) {
            checking = true
            state.value = state.value.copy(
                message = R.string.cloud_checking,
                detail = "",
            )
            refreshSignal.trySend(Unit)
        }
    }

    /**
     * True whenever no job is applying. During a job it is true only when s1 equals
     * liveReadySourceId, which runJob clears at start and end, so a null s1 matches while it stays
     * cleared.
     */
    fun isAllowedFor(s1: String?): Boolean =
        !isApplying() || state.value.liveReadySourceId == s1

    internal fun fetchStatus(client: ManagementClient): ManagementPrivacyStatus? {
        // Once blocked, the status is always requested, even if the operation was marked
        // unsupported.
        if (!statusSupported && !blocked) return null
        val response = try {
            client.postManagementOp("management-status")
        } catch (error: ManagementException) {
            // Servers without the status operation are tolerated until the device is blocked.
            if (error.statusCode != 400 || error.errorCode != "invalid_operation" || blocked) throw error
            statusSupported = false
            return null
        }
        require(response.has("blocked") && response.get("blocked") is Boolean)
        val isBlockedNow = response.getBoolean("blocked")
        val requestId = response.optString("requestId")
            .takeIf { Pattern.compile("[a-f0-9]{32}").matcher(it).matches() }
        require(!isBlockedNow || requestId != null)
        return ManagementPrivacyStatus(isBlockedNow, requestId, response.optBoolean("canReactivate", false))
    }

    /**
     * Only ever sets the block; a not-blocked status leaves a stored block untouched. commit
     * writes synchronously, check throws if the write fails, and the UI state changes only after
     * the block is persisted.
     */
    private fun applyStatus(status: ManagementPrivacyStatus) {
        if (status.blocked) {
            blocked = true
            retryPending = false
            check(
                prefs.edit()
                    .putBoolean("blocked", true)
                    .putString("request", status.requestId)
                    .putBoolean("can_reactivate", status.canReactivate)
                    .commit(),
            )
            // Shown by the cloud screen, which offers reactivation when the server allows it.
            state.value = state.value.copy(managementBlocked = true, canReactivate = status.canReactivate)
        }
    }

    /**
     * Asks the server to lift the block this status names (management-reactivate, confirmed by the
     * user); CloudStatusCheck then clears the stored block.
     */
    internal fun reactivate(client: ManagementClient, status: ManagementPrivacyStatus) {
        client.postManagement("management-reactivate", JSONObject().put("requestId", status.requestId).put("confirmed", true))
    }

    private fun finishJob(client: ManagementClient, view: JSONObject, snapshot: JSONObject) {
        // Missing result fields are sent as empty strings.
        val finish = JSONObject()
            .put("id", view.getString("id"))
            .put("lease", view.getString("lease"))
            .put("code", view.getString("code"))
            .put("resultTarget", view.optString("resultTarget"))
            .put("resultFingerprint", view.optString("resultFingerprint"))
            .put("snapshot", snapshot)
        client.postManagement("finish", finish)
        // Copied through toString so the caller's receipt object is not changed. The local ack
        // record is written only after the server post returns, so a failed post leaves the job
        // unacknowledged locally.
        val local = JSONObject(view.toString())
            .put("ack", true)
        ackSender.putRecord(local)
    }

    /** SuspendContinuationState's entry to runJob (its resume frame re-enters here). */
    suspend fun executeJob(client: ManagementClient, job: JSONObject) = runJob(client, job)

    private suspend fun runJob(client: ManagementClient, job: JSONObject) {
        val id = job.getString("id")
        val digest = job.getString("digest")
        val lease = job.getString("lease")
        val previous = withContext(Dispatchers.IO) { ackSender.readRecords().optJSONObject(id) }
        if (previous != null) {
            // The job was seen before: report the stored outcome instead of applying it again.
            val receipt = JSONObject(previous.toString()).put("lease", lease).put("ack", false)
            // A different digest means the id was reused for another job. The same digest still
            // marked running means an earlier apply never finished. Otherwise the stored terminal
            // code is reported again.
            if (previous.getString("digest") != digest) {
                receipt.put("code", "conflict")
            } else if (previous.optString("state") == "running") {
                receipt.put("code", "interrupted")
            }
            receipt.put("state", "terminal")
            withContext(Dispatchers.IO) { finishJob(client, receipt, catalog.snapshot()) }
            state.value = state.value.copy(
                completed = state.value.completed + 1,
                lastCode = receipt.getString("code"),
            )
            return
        }
        // Without a token the lease is released so the job can be handed out again, and nothing is
        // recorded or counted.
        val token = app.settings.reserve()
        if (token == null) {
            withContext(Dispatchers.IO) { client.release(id, lease) }
            return
        }
        state.value = state.value.copy(
            applying = true,
            message = R.string.cloud_applying,
            lastCode = "",
            liveReadySourceId = null,
            liveReadyGeneration = null,
        )
        var keepAlive: Job? = null
        try {
            // Stays conflict unless the op is add, or the target source exists with the expected
            // fingerprint.
            var code: String? = "conflict"
            val snapshot = withContext(Dispatchers.IO) { catalog.snapshot() }
            val fingerprint = withContext(Dispatchers.IO) { catalog.fingerprint() }
            if (snapshot.getBoolean("pendingLocal")) {
                // This return still runs the finally block, so the token is released and completed
                // is incremented even though the job was only deferred.
                withContext(Dispatchers.IO) { DeferLeaseCoroutine(client, id, lease, 0).defer() }
                return
            }
            // Copied so that adding generation does not modify the job object.
            val command = JSONObject(job.getJSONObject("command").toString())
            val op = command.getString("op")
            // An unknown op throws out of runJob after the finally block resets the state.
            require(setOf("add", "edit", "rename", "delete", "refresh").contains(op))
            if (op != "add") {
                val source = catalog.findSource(command.getString("sourceId"), snapshot)
                if (source != null && source.getString("fingerprint") == job.getString("expectedFingerprint")) {
                    command.put("generation", source.getString("generation"))
                    code = null
                }
            } else {
                code = null
            }
            val pinRevision = asLongOrNull(command.opt("pinRevision"))
            if (code == null && op == "edit") {
                val sourceId = command.getString("sourceId")
                val (managed, currentRevision) = withContext(Dispatchers.IO) { catalog.pinState(sourceId) }
                // Pin rules apply only to edits; a non-null code rejects the job without running
                // it.
                code = PinPolicy.check(op, managed, pinRevision, currentRevision, entitlement.pinEnforced == true)
                if (code != null && listeners.isNotEmpty()) {
                    Toast.makeText(app, R.string.pin_web_job_rejected, Toast.LENGTH_LONG).show()
                }
            }
            val receipt = JSONObject()
                .put("id", id)
                .put("digest", digest)
                .put("lease", lease)
                .put("state", "running")
            // Written before executing, so an interrupted apply leaves a running record that a
            // later delivery reports as interrupted.
            withContext(Dispatchers.IO) { ackSender.putRecord(receipt) }
            // Runs on the app scope alongside execution and is cancelled in finally.
            keepAlive = app.appScope.launch { client.keepAlive(id, lease) }
            if (code == null) {
                // Only rename, delete and refresh show this notice, naming the affected source.
                if (listeners.isNotEmpty() && !setOf("add", "edit").contains(op)) {
                    val source = catalog.findSource(command.getString("sourceId"), snapshot)
                    Toast.makeText(
                        app,
                        app.getString(R.string.cloud_remote_change_notice, source?.getString("name")),
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // The callback lets execution check whether the catalog still matches the
                // fingerprint taken before the command started.
                code = CommandExecutor(app).execute(command, token, { catalog.isCurrent(fingerprint, op) }, pinRevision)
            }
            // Successful adds and edits are reported as saved, which selects the saved message and
            // toast below.
            if (code == "success" && setOf("add", "edit").contains(op)) {
                code = "saved"
            }
            val updated = withContext(Dispatchers.IO) { catalog.snapshot() }
            val target = if (op != "add") {
                command.getString("sourceId")
            } else {
                // An added list is the first id that the earlier snapshot did not have.
                val lists = snapshot.getJSONArray("lists")
                // For example, ids a and b before and a, b and c after give c as the target; if no
                // new id appears, the target is empty.
                val before = (0 until lists.length()).map { lists.getJSONObject(it).getString("id") }.toSet()
                val updatedLists = updated.getJSONArray("lists")
                (0 until updatedLists.length()).map { updatedLists.getJSONObject(it).getString("id") }
                    .firstOrNull { !before.contains(it) } ?: ""
            }
            val targetSource = catalog.findSource(target, updated)
            // The same receipt object that was stored as running is now marked terminal with its
            // result.
            receipt.put("state", "terminal").put("code", code).put("resultTarget", target)
                .put("resultFingerprint", targetSource?.getString("fingerprint") ?: "")
            // Stored locally before finishJob posts it, so the outcome survives even if the post
            // fails.
            withContext(Dispatchers.IO) { ackSender.putRecord(receipt) }
            withContext(Dispatchers.IO) { finishJob(client, receipt, updated) }
            state.value = state.value.copy(
                message = when (code) {
                    "saved" -> R.string.list_connection_saved
                    "success" -> R.string.cloud_done
                    else -> R.string.cloud_result
                },
                lastCode = code,
            )
            if (code == "saved" && targetSource != null && listeners.isNotEmpty()) {
                // Chooses between the pending-catalog message and the saved message using the
                // source's needsLoading flag.
                val message = if (targetSource.getBoolean("needsLoading")) {
                    R.string.cloud_remote_connection_pending_catalog
                } else {
                    R.string.cloud_remote_connection_saved
                }
                Toast.makeText(app, app.getString(message, targetSource.getString("name")), Toast.LENGTH_LONG).show()
            }
            refreshSignal.trySend(Unit)
        } finally {
            // Runs on every exit after the token was reserved, including deferral and exceptions,
            // and counts each one as completed.
            keepAlive?.cancel()
            app.settings.release(token)
            state.value = state.value.copy(
                applying = false,
                completed = state.value.completed + 1,
                detail = "",
                liveReadySourceId = null,
                liveReadyGeneration = null,
            )
        }
    }
}
