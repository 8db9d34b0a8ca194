package app.ui

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.backup.BackupManager
import app.backup.Catalog
import app.backup.CommittedPendingGuide
import app.backup.RestoreChoice
import app.backup.snapshot.SnapshotDatabase
import app.listeners.DispatchingAction
import catalogue.EncryptedCatalogue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.backup.PendingGuide
import app.backup.SuccessOutcome
import app.backup.RestoreSession as PreparedRestore
import dev.valvitix.prototype.GrnApplication
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

class BackupViewModel(application: Application) : AndroidViewModel(application) {
    val app = application as GrnApplication
    private val component = AppComponent(app)
    /**
     * The backup service of the primary catalogue; demonstration mode has none (hasBackupAccess).
     */
    val backupService: Lazy<BackupManager> = lazy {
        val repository = app.primaryRepository
        BackupManager(app, SnapshotDatabase(repository.writableDatabase, repository.cipher, app),
            EncryptedCatalogue(repository.writableDatabase, repository.cipher) { hasBackupAccess(app) },
            app.guideSync, Catalog(repository)) { hasBackupAccess(app) }
    }
    private val permissionChecker: () -> Boolean = { hasBackupAccess(application) }
    private val _state = MutableStateFlow(
        BackupScreenState(BackupPhase.IDLE, false, false, false, false, null, null)
    )
    val state = _state
    /**
     * Non-null while a restore runs; it admits only one launchRestore at a time.
     */
    private val restoreToken = AtomicReference<Any?>(null)
    private val eventQueue = CompletableDeferred<Unit>()
    var session: BackupDocument? = null
    var stream: PreparedRestore? = null
    var runningJob: Job? = null
    private var pendingGuide: CommittedPendingGuide? = null
    var backupEnabled: Boolean? = null
    var restoredFiles: Map<String, String>? = null
    var verifiedNames: Map<String, Any?>? = null

    @Volatile
    var activeRequest: PendingUri? = null

    /**
     * viewModelScope is already cancelled here, so the stream is closed on the app scope after the
     * job finishes.
     */
    override fun onCleared() {
        val job = runningJob
        job?.cancel(null)
        app.appScope.launch {
            job?.join()
            closeStream()
        }
    }

    fun startRecovery() {
        // While the state is busy, calling this cancels the running job instead of starting
        // a recovery.
        if (_state.value.isBusy()) {
            runningJob?.cancel(null)
            return
        }
        val target = session
        // The prepared restore that was not applied is closed and its picked document released,
        // as a cancel does (ProviderLoadCoroutine mode 0).
        val payload: suspend () -> Unit = { ProviderLoadCoroutine(this, target, 0).invoke() }
        val phase: BackupPhase = BackupPhase.RECOVERING
        launchRestore(phase, payload)
    }

    // Every protected entry must still carry the fingerprint recorded for it.
    private fun verifyEntries(names: Map<String, *>?) {
        // The protected entries are the saved lists with a PIN, each with its PIN's fingerprint.
        val current = app.repository.programmeList().mapNotNull { entry ->
            val name = entry.first
            val fingerprint = app.pinStore.describePin(name)
            // Entries without a fingerprint are skipped.
            if (fingerprint == null) null else name to fingerprint
        }.toMap()
        // Throws IllegalStateException on any mismatch; with null names it passes only when no
        // entry has a fingerprint.
        check(current.all { (name, fingerprint) -> names?.get(name) == fingerprint })
    }

    private fun handleResult(value: PendingGuide) {
        when (value) {
            is SuccessOutcome -> {
                pendingGuide = null
                // DispatchingAction hands the failed cleanup flag in as the outcome's value.
                val remaining = value.success
                _state.update { current ->
                    current.copy(
                        phase = BackupPhase.RESTORED,
                        cleanupPending = remaining
                    )
                }
            }

            is CommittedPendingGuide -> {
                pendingGuide = value
                val remaining = value.finished
                _state.update { current ->
                    current.copy(
                        phase = BackupPhase.PENDING_GUIDE,
                        cleanupPending = remaining
                    )
                }
            }
        }
    }

    fun updatePermission() {
        _state.update { current ->
            current.copy(
                allowed = permissionChecker()
            )
        }
    }

    fun finishRestore(request: PendingUri) {
        // The flag makes deletion happen at most once per request.
        if (request.unconsumed.compareAndSet(true, false)) {
            deleteDocument(request.uri)
        }
        // Identity check so a newer request is not cleared.
        if (activeRequest === request) {
            activeRequest = null
        }
    }

    fun closeStream() {
        val value = stream
        // Fields are cleared before close, so a throwing close still leaves no stale stream; the
        // failure only sets cleanupPending.
        stream = null
        verifiedNames = null
        if (value != null) {
            try {
                value.close()
            } catch (error: Exception) {
                _state.update { it.copy(cleanupPending = true) }
            }
        }
    }

    fun deleteDocument(uri: Uri) {
        try {
            if (!DocumentsContract.deleteDocument(app.contentResolver, uri)) {
                _state.update { current ->
                    current.copy(
                        partialFile = true
                    )
                }
            }
        } catch (error: Exception) {
            _state.update { current ->
                current.copy(
                    partialFile = true
                )
            }
        }
    }

    fun seekTo(position: Long) {
        val value = stream
        // Seeks are ignored unless READY, not busy, and non-negative.
        if (value == null || _state.value.phase != BackupPhase.READY || _state.value.isBusy() || position < 0) {
            return
        }
        launchRestore(BackupPhase.READY) {
            val page = value.readPage(position, JobInvoker(0, coroutineContext))
            _state.update { it.copy(sourcePage = page) }
        }
    }

    fun markFailed() {
        backupEnabled = null
        restoredFiles = null
        _state.update { current -> current.copy(phase = BackupPhase.FAILED) }
    }

    /** The password dialog closed without starting a job (BackupDismissListener): cleanup of ProviderLoadCoroutine 0. */
    fun onDialogDismissed() {
        viewModelScope.launch { ProviderLoadCoroutine(this@BackupViewModel, session, 0).invoke() }
    }

    /** The export or restore job for a picked document (ActionClickListener, after the password). */
    suspend fun execute(document: BackupDocument, files: Map<String, String>?, password: CharArray, ticket: PendingUri?) =
        PlaylistImportCoroutine(this, document, files.orEmpty(), password, ticket).run()

    /** The restore source the user picked on the plan, if any (BackupCommand 2 applies it). */
    val selectedBackup: RestoreChoice? get() = _state.value.selectedSource

    /** Back to the start (BackupCommand 3): the running job is cancelled and the prepared restore dropped. */
    fun reset() {
        runningJob?.cancel(null)
        onDialogDismissed()
    }

    /**
     * Commits the prepared restore for the chosen source: DispatchingAction 5, off the main thread,
     * against the names checked when the backup was opened.
     */
    suspend fun apply(choice: RestoreChoice) {
        val prepared = checkNotNull(stream)
        // RefreshSuspendLambda takes the verified names, commits, hands the outcome to handleResult,
        // and always drops and closes the prepared restore.
        withContext(Dispatchers.IO) {
            (RefreshSuspendLambda(this@BackupViewModel, prepared, choice, null) as suspend () -> Any?).invoke()
        }
    }

    fun launchRestore(phase: BackupPhase, block: suspend () -> Unit): Boolean {
        val token = Any()
        // Returns false while another token is held; a failed CAS followed by a null read means
        // the holder just released, so it retries.
        while (!restoreToken.compareAndSet(null, token)) {
            if (restoreToken.get() != null) {
                return false
            }
        }
        // CAS loop so concurrent updates to other fields are not overwritten.
        while (true) {
            val current = _state.value
            if (_state.compareAndSet(
                    current,
                    current.copy(
                        phase = phase,
                        running = true,
                        partialFile = false,
                        cleanupPending = false
                    )
                )
            ) {
                break
            }
        }
        runningJob = viewModelScope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                _state.update { it.copy(phase = BackupPhase.FAILED) }
            } finally {
                _state.update { it.copy(running = false) }
                // Releases only this launch's token, never one taken by a later restore.
                restoreToken.compareAndSet(token, null)
            }
        }
        return true
    }

    companion object {
        /** DispatchingAction's entry to verifyEntries. */
        @JvmStatic
        fun verifyEntries(viewModel: BackupViewModel, names: Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            viewModel.verifyEntries(names as Map<String, *>)
        }

        /** RefreshSuspendLambda's entry to handleResult. */
        @JvmStatic
        fun handleResult(viewModel: BackupViewModel, value: PendingGuide) = viewModel.handleResult(value)
    }
}

/** Backups are made and restored outside demonstration mode only; the screen shows a hint there. */
private fun hasBackupAccess(application: Application): Boolean =
    !(application as GrnApplication).demonstrationMode
