/*
 * Runs a connection check against the selected playlist source and shows the result, with actions
 * to retry, edit, update, clear local data and export. onCreate builds the screen and onStart
 * starts runDiagnostic. runDiagnostic loads the active source on the IO dispatcher, probes it with
 * SourceProbe, and stores the result in failureResult and sourceSettings. The edit dialog's Test
 * button leads to startDiagnostic with a replacement config; a READY result there opens
 * confirmSend, which compares the replacement with sourceSettings. runJob and lastJob track the
 * running probe so onStop can cancel it, and dialogs holds every open dialog so onStop can dismiss
 * them.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import app.home.SourceConfig
import app.importstate.CheckStatus
import app.importstate.CheckResult
import app.importstate.ImportOutcome
import app.importstate.ImportFailures
import app.importstate.ImportStateHolder
import app.importstate.SourceHelper
import app.listeners.TaskDispatcher
import app.ui.DialogViews
import app.ui.DiagnosticActionRunner
import app.ui.DiagnosticSendClickListener
import app.ui.DiagnosticRestartListener
import app.ui.ThemedBaseActivity
import app.listeners.CallbackAdapter
import app.background.DismissHandler
import com.valvitix.direct.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI
import app.ui.SourceProbe

class DiagnosticActivity : ThemedBaseActivity() {
    companion object {
        /**
         * Intent extra holding the id of the recorded import failure this screen was opened for.
         */
        private const val EXTRA_FAILURE_ID  = "diagnostic_failure_id"
    }

    lateinit var settings: SourceHelper
    lateinit var navigator: ImportStateHolder
    lateinit var status: TextView
    lateinit var cacheAction: Button
    lateinit var forgetAction: Button
    lateinit var exportStatusView: TextView
    /**
     * Assigned only when a probe finishes, so reading it before the first probe completes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var failureResult: CheckResult
    var currentDialog: AlertDialog? = null
    val dialogs = mutableSetOf<AlertDialog>()
    /**
     * The source that runDiagnostic loaded, or null when none is active; buildSendMessage compares
     * replacements against it.
     */
    var sourceSettings: SourceConfig? = null
    /**
     * runJob and lastJob are set together right after each launch; onStop cancels only the job
     * these methods started last.
     */
    @JvmField var runJob: Job? = null
    @JvmField var lastJob: Job? = null
    var pendingAction: ImportOutcome? = null
    var retryJob: Triple<*, *, *>? = null
    // Set while the artwork cache is being cleared, so a second clear cannot start.
    var cacheRunning: Boolean = false
    var started: Boolean = false
    var interrupted: Boolean = false
    var cleanupPending: Boolean = false
    /**
     * Null when the activity was started without the failure extra; onDestroy then has nothing to
     * discard.
     */
    var failureId: String? = null
    /** The recorded import failures; failureId names one of them. */
    val failures by lazy { ImportFailures(this) }

    // OVERRIDES.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview, because
        // this screen shows installation and source details.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        settings = SourceHelper(this)
        navigator = ImportStateHolder(this)
        failureId = intent.getStringExtra(EXTRA_FAILURE_ID)
        val root = DialogViews.createRootLayout(this)
        val title = DialogViews.createBodyText(this, getString(R.string.diagnostic_title), 26f)
        DialogViews.makeHeading(title)
        DialogViews.addBottomSpaced(root, title)
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(
            this, getString(R.string.diagnostic_installation, settings.installationId()),
            14f, DialogViews.hintColor
        ))
        // The result card; status is its live text, and the polite live region makes screen
        // readers announce each new result.
        DialogViews.addBottomSpaced(root, DialogViews.createCard(this).apply {
            val heading = DialogViews.createBodyText(
                this@DiagnosticActivity, getString(R.string.diagnostic_result_heading), 18f
            )
            DialogViews.makeHeading(heading)
            DialogViews.addBottomSpaced(this, heading)
            status = DialogViews.createBodyText(this@DiagnosticActivity, getString(R.string.diagnostic_running), 17f)
            status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            addView(status)
        })
        DialogViews.addBottomSpaced(root, DialogViews.createCard(this).apply {
            val heading = DialogViews.createBodyText(
                this@DiagnosticActivity, getString(R.string.diagnostic_actions_heading), 18f
            )
            DialogViews.makeHeading(heading)
            DialogViews.addBottomSpaced(this, heading)
            // All four buttons use DiagnosticActionRunner and differ only in the integer passed to
            // it.
            DialogViews.addBottomSpaced(
                this, DialogViews.createButton(
                    this@DiagnosticActivity, R.string.diagnostic_retry,
                    DiagnosticActionRunner(this@DiagnosticActivity, 0)
                )
            )
            DialogViews.addBottomSpaced(
                this, DialogViews.createButton(
                    this@DiagnosticActivity, R.string.diagnostic_edit,
                    DiagnosticActionRunner(this@DiagnosticActivity, 1)
                )
            )
            DialogViews.addBottomSpaced(
                this, DialogViews.createButton(
                    this@DiagnosticActivity, R.string.diagnostic_update,
                    DiagnosticActionRunner(this@DiagnosticActivity, 2)
                )
            )
            DialogViews.addBottomSpaced(
                this, DialogViews.createButton(
                    this@DiagnosticActivity, R.string.diagnostic_alternatives,
                    DiagnosticActionRunner(this@DiagnosticActivity, 3)
                )
            )
        })
        DialogViews.addBottomSpaced(root, DialogViews.createCard(this).apply {
            val heading = DialogViews.createBodyText(
                this@DiagnosticActivity, getString(R.string.diagnostic_local_heading), 18f
            )
            DialogViews.makeHeading(heading)
            DialogViews.addBottomSpaced(this, heading)
            // forgetAction and cacheAction are kept in fields, unlike the other buttons, so they
            // can be reached after layout; updateCacheAction posts to cacheAction.
            forgetAction = DialogViews.createButton(
                this@DiagnosticActivity, R.string.diagnostic_forget,
                DiagnosticActionRunner(this@DiagnosticActivity, 4)
            )
            DialogViews.addBottomSpaced(this, forgetAction)
            cacheAction = DialogViews.createButton(
                this@DiagnosticActivity, R.string.diagnostic_cache,
                DiagnosticActionRunner(this@DiagnosticActivity, 5)
            )
            DialogViews.addBottomSpaced(this, cacheAction)
            // Starts empty; the polite live region announces text set on it later.
            exportStatusView = DialogViews.createTextView(this@DiagnosticActivity, "",
                15f, DialogViews.hintColor)
            exportStatusView.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            DialogViews.addBottomSpaced(this, exportStatusView)
            DialogViews.addBottomSpaced(
                this, DialogViews.createButton(
                    this@DiagnosticActivity, R.string.diagnostic_export,
                    DiagnosticActionRunner(this@DiagnosticActivity, 6)
                )
            )
        })
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(this,
            getString(R.string.diagnostic_vpn_help), 15f, DialogViews.hintColor))
        DialogViews.addBottomSpaced(root, DialogViews.createButton(
            this, R.string.cancel, DiagnosticActionRunner(this, 7)
        ))
        val scrollView = ScrollView(this)
        scrollView.isFocusable = false
        scrollView.addView(root)
        setContentView(scrollView)
        // An enabled callback with an empty body consumes the system back gesture, so back does
        // nothing on this screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        })
    }
    override fun onStart() {
        super.onStart()
        // The first probe starts in onStart, after onCreate has assigned status and the other
        // lateinit views.
        if (!started) {
            runDiagnostic()
        }
    }
    override fun onStop() {
        // Iterates over a copy, so the dialogs set can change while each dialog is dismissed.
        dialogs.toList().forEach { dialog -> dialog.dismiss() }
        currentDialog?.dismiss()
        currentDialog = null
        // A probe interrupted by stopping is cancelled, and the status says so instead of staying
        // on "running".
        if (runJob === lastJob && runJob?.isActive == true) {
            runJob?.cancel()
            status.setText(R.string.diagnostic_interrupted)
        }
        super.onStop()
    }
    override fun onDestroy() {
        currentDialog?.dismiss()
        currentDialog = null
        // The failure record is discarded only when the screen is really closing, not on a
        // configuration change. The application scope is used because lifecycleScope is cancelled
        // as part of destruction and would drop the work.
        if (isFinishing) {
            val id = failureId
            if (id != null) {
                (application as GrnApplication).appScope.launch(Dispatchers.IO) {
                    StatusNotifier.discardImportFailure(this@DiagnosticActivity, id)
                }
            }
        }
        super.onDestroy()
    }

    // OTHER METHODS.
    fun startDiagnostic(config: SourceConfig, remember: Boolean) {
        // A new probe replaces any earlier one, so only the latest result reaches status and
        // failureResult.
        runJob?.cancel()
        status.setText(R.string.diagnostic_running)
        runJob = lifecycleScope.launch {
            // SourceProbe also notes whether a VPN carries the traffic.
            val r = withContext(Dispatchers.IO, SourceProbe(this@DiagnosticActivity, config)) as CheckResult
            failureResult = r
            status.text = describeFailure(r)
            // Only a READY probe of the replacement offers to send it; any other status just shows
            // its description.
            if (r.status == CheckStatus.READY) confirmSend(ImportOutcome(r, config), remember)
        }
        // Assigned right after launch on the main thread, before the coroutine can finish, so
        // onStop sees the new job.
        lastJob = runJob
    }
    fun runDiagnostic() {
        runJob?.cancel()
        status.setText(R.string.diagnostic_running)
        runJob = lifecycleScope.launch {
            // The repository read runs on the IO dispatcher; activeSource is called with false.
            val i = withContext(Dispatchers.IO) {
                (application as GrnApplication).repository.activeSource(false)
            }
            // Stops here if the job was cancelled during the read, so a superseded run does not
            // overwrite sourceSettings.
            if (!isActive) return@launch
            sourceSettings = i
            // Without a selected list there is no address to try, which reads as an invalid one.
            val r = i?.let { withContext(Dispatchers.IO, SourceProbe(this@DiagnosticActivity, it)) as CheckResult }
                ?: CheckResult(CheckStatus.INVALID_ADDRESS)
            failureResult = r
            status.text = describeFailure(r)
        }
        lastJob = runJob
    }
    /**
     * Builds the status text from a base message for the status, then an HTTP code line and a VPN
     * line when present. For example, HTTP_SERVER with code 503 on a VPN gives the server message,
     * a newline, the code line for 503, a newline and the VPN note. With no code and no VPN it is
     * the base message alone.
     */
    fun describeFailure(r: CheckResult): String {
        val base = getString(when (r.status) {
            CheckStatus.READY -> R.string.diagnostic_ready
            CheckStatus.LOCAL -> R.string.diagnostic_local
            CheckStatus.NO_NETWORK -> R.string.diagnostic_network
            CheckStatus.DNS -> R.string.diagnostic_dns
            CheckStatus.TLS -> R.string.diagnostic_tls
            CheckStatus.TIMEOUT -> R.string.diagnostic_timeout
            CheckStatus.CONNECTION -> R.string.diagnostic_connection
            CheckStatus.HTTP_ACCESS -> R.string.diagnostic_access
            CheckStatus.HTTP_NOT_FOUND -> R.string.import_http_not_found
            CheckStatus.HTTP_THROTTLED -> R.string.import_http_throttled
            CheckStatus.HTTP_ERROR -> R.string.source_http_error
            CheckStatus.HTTP_SERVER -> R.string.diagnostic_server
            CheckStatus.REDIRECT -> R.string.diagnostic_redirect
            CheckStatus.HTML -> R.string.diagnostic_html
            CheckStatus.AUTH_REJECTED -> R.string.diagnostic_auth
            CheckStatus.ACCOUNT_INACTIVE -> R.string.diagnostic_inactive
            CheckStatus.INVALID_SOURCE -> R.string.diagnostic_invalid_source
            CheckStatus.INVALID_ADDRESS -> R.string.diagnostic_invalid_address
        })
        val code = r.code?.let { "\n" + getString(R.string.diagnostic_http_code, it) } ?: ""
        val vpn = if (r.onVpn) "\n" + getString(R.string.diagnostic_vpn_present) else ""
        return base + code + vpn
    }
    /**
     * Summarizes what a replacement changes and where it will connect. With no current config,
     * each field counts as changed unless the replacement's is also null.
     */
    fun buildSendMessage(current: SourceConfig?, replacement: SourceConfig): String {
        val changes = mutableListOf<String>()
        if (current?.address != replacement.address) changes += getString(R.string.diagnostic_change_address)
        if (current?.username != replacement.username) changes += getString(R.string.diagnostic_change_user)
        if (current?.password != replacement.password) changes += getString(R.string.diagnostic_change_password)
        val destination = runCatching {
            val uri = URI(replacement.address)
            val port = if (uri.port != -1) ":${uri.port}" else ""
            "${uri.scheme!!}://${uri.host!!}$port"
        }.getOrDefault(getString(R.string.diagnostic_local_name))
        // When nothing changed, the joined list is empty and the change-none string is used
        // instead.
        return getString(
            R.string.diagnostic_send_destination, destination,
            changes.joinToString(", ").ifBlank { getString(R.string.diagnostic_change_none) }
        ) + "\n\n" + getString(R.string.diagnostic_send_confirm)
    }
    fun confirmSend(preview: ImportOutcome, allowRemember: Boolean) {
        // Goes through showDialog, so the dialog is tracked in dialogs and dismissed in onStop.
        // Cancel has no listener and only closes the dialog.
        showDialog(DialogViews.createDialogBuilder(this)
            .setTitle(R.string.diagnostic_send_title)
            .setMessage(buildSendMessage(sourceSettings, preview.source))
            .setPositiveButton(R.string.continue_action, DiagnosticRestartListener(this, allowRemember, preview))
            .setNegativeButton(R.string.cancel, null)
        )
    }
    fun showEditDialog(current: SourceConfig) {
        // Only m3u and xtream sources have an editable address; any other kind just gets the
        // local-source message.
        if (current.kind !in setOf("m3u", "xtream")) {
            status.setText(R.string.diagnostic_local)
            return
        }
        val layout = DialogViews.createContentLayout(this)
        val address = DialogViews.addEditText(layout, R.string.diagnostic_address,
            current.address, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        // Username and password fields exist only for xtream, so user and password are null for
        // m3u and DiagnosticSendClickListener receives those nulls.
        val user = current.takeIf {
            it.kind == "xtream"
        }?.let {
            DialogViews.addEditText(layout, R.string.diagnostic_user,
                it.username, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        }
        val password = current.takeIf {
            it.kind == "xtream"
        }?.let {
            DialogViews.addEditText(layout, R.string.diagnostic_password, it.password,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }
        val remember = DialogViews.createCheckBox(this, R.string.diagnostic_remember)
        DialogViews.addBottomSpaced(layout, remember)
        val dialog = DialogViews.createDialogBuilder(this)
            .setTitle(R.string.diagnostic_edit)
            .setView(DialogViews.wrapInScrollView(this, layout))
            .setPositiveButton(R.string.diagnostic_test, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        val replacementFields = arrayOf(address, user, password)
        // The positive button gets its listener once shown, so Test checks the entry without
        // closing the dialog.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DiagnosticSendClickListener(
                dialog, remember, address, user, password, this, current
            ))
        }
        // Only the fields that exist are passed on, so an m3u source hands over just the address
        // field.
        showDialog(dialog, *replacementFields.filterNotNull().toTypedArray())
    }
    fun showDialog(builder: AlertDialog.Builder) {
        showDialog(builder.create())
    }
    /**
     * Every dialog shown here is added to dialogs, so onStop can dismiss it; the dismiss handler
     * gets the dialog and its input fields.
     */
    private fun showDialog(dialog: AlertDialog, vararg replacementFields: EditText) {
        dialogs += dialog
        dialog.setOnDismissListener(DismissHandler(
            this, dialog, replacementFields, 1
        ))
        DialogViews.styleDialog(dialog, true)
    }
    fun updateCacheAction() {
        // Posting through the button's view queue runs the task on the main thread after the
        // current UI work.
        cacheAction.post(TaskDispatcher(17, this))
    }
    fun showFailure(r: CheckResult) {
        // Puts the export-unavailable notice ahead of the usual failure description, separated by
        // a blank line.
        status.text = getString(R.string.diagnostic_export_unavailable) +
                "\n\n" + describeFailure(r)
    }
}
