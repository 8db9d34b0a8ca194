package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.backup.RestoreChoice
import app.listeners.CallbackDispatcher
import app.listeners.ClickHandler
import app.ui.BackupCommand
import app.ui.BackupDocument
import app.ui.BackupPhase
import app.ui.BackupScreenState
import app.ui.BackupViewBinder
import app.ui.BackupViewModel
import app.ui.DialogViews
import app.ui.LoadingSpinnerView
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import com.valvitix.direct.R
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backup and restore screen, opened from Settings' backup tile (SettingsNavigationAction 9).
 * The work lives in its parts: BackupCommand (buttons), BackupTransferTask and PinListLoader
 * (PIN check before a transfer), openBackupDocument (the document picker), BackupViewBinder and
 * BackupStateCollector (rendering and dialogs), and BackupViewModel (the jobs).
 */
class BackupActivity : ThemedBaseActivity() {
    /** The screen's view model; read by every part as `presenter`. */
    val presenter: BackupViewModel by viewModels()

    /** Export (primary) and restore (secondary) buttons; focus returns to one of them. */
    lateinit var exportButton: Button
    lateinit var restoreButton: Button

    /** The password dialog; set and cleared by BackupStateCollector and BackupDismissListener. */
    var dialog: AlertDialog? = null

    /** The replacement-source dialog; set by BackupStateCollector, cleared by DismissHandler 0. */
    var secondaryDialog: AlertDialog? = null

    /** BackupSourceBinder of the open source dialog; BackupStateCollector forwards each state. */
    internal var stateHolder: ((BackupScreenState) -> Unit)? = null

    /**
     * True from a tap on export/restore (BackupCommand 0/1) until its PIN step ends: cleared when
     * the PINs are cancelled (BackupCommand 7), by PinListLoader's early exits (as pinListBusy) and
     * by openBackupDocument (as pendingFlag). While set, a second transfer is not started.
     */
    var actionPending = false
    var pinListBusy by this::actionPending
    var pendingFlag by this::actionPending

    /** True when the flow in progress is an export; picks the button that gets focus back. */
    var originExport = false

    /**
     * Focus goes back to the starting button once the picker (openBackupDocument, as returnFocus)
     * or a dialog (BackupStateCollector) is closed; focusActionButton clears it.
     */
    var pendingPasswordFocusReturn = false
    var returnFocus by this::pendingPasswordFocusReturn

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = DialogViews.createRootLayout(this).apply { background = null }
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createBodyText(this, getString(R.string.backup_title), 22f).apply { DialogViews.makeHeading(this) },
        )
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createTextView(this, getString(R.string.help_data_body), 15f, DialogViews.hintColor),
        )
        val hint = DialogViews.createTextView(this, getString(R.string.demo_unavailable), 15f, DialogViews.hintColor)
        DialogViews.addBottomSpaced(root, hint)
        exportButton = DialogViews.createButton(this, R.string.backup_export, BackupCommand(this, 0))
        DialogViews.addBottomSpaced(root, exportButton)
        restoreButton = DialogViews.createButton(this, R.string.backup_restore, BackupCommand(this, 1))
        DialogViews.addBottomSpaced(root, restoreButton)
        val spinner = LoadingSpinnerView(this, 56, true)
        DialogViews.addBottomSpaced(root, spinner)
        val message = DialogViews.createTextView(this, "", 15f, DialogViews.textColor).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        DialogViews.addBottomSpaced(root, message)
        // Cancel / back to the start: BackupCommand 3 resets the presenter.
        val reset = DialogViews.createButton(this, R.string.backup_cancel, BackupCommand(this, 3))
        DialogViews.addBottomSpaced(root, reset)
        // Shown in PENDING_GUIDE only; leaves the screen.
        val done = DialogViews.createButton(this, R.string.backup_continue, BackupCommand(this, 4))
        DialogViews.addBottomSpaced(root, done)
        setContentView(ScrollView(this).apply {
            isFocusable = false
            background = StyleBackgroundDrawable(this@BackupActivity, NavTarget.SECTIONS)
            addView(root)
        })
        onBackPressedDispatcher.addCallback(this) { CallbackDispatcher(selector = 6, target = this@BackupActivity).invoke(null) }
        lifecycleScope.launch {
            BackupViewBinder(this@BackupActivity, hint, exportButton, restoreButton, spinner, reset, done, message, 1).bind()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.updatePermission()
        focusActionButton()
    }

    /** Result of the picker started by openBackupDocument: the chosen document enters the password step. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_DOCUMENT) return
        val export = presenter.backupEnabled ?: return
        presenter.backupEnabled = null
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            presenter.restoredFiles = null
            presenter.state.update { it.copy(phase = BackupPhase.CANCELLED) }
            return
        }
        // An export owns its freshly created document, so a failed export may delete it.
        presenter.session = BackupDocument(export, uri)
        presenter.state.update { it.copy(phase = BackupPhase.PASSWORD) }
    }

    /** Gives focus back to the button that started the flow once no dialog is open. */
    fun focusActionButton() {
        if (dialog != null || secondaryDialog != null || !pendingPasswordFocusReturn) return
        val target = if (originExport) exportButton else restoreButton
        if (target.visibility == View.VISIBLE && target.isEnabled) {
            pendingPasswordFocusReturn = false
            target.requestFocus()
        }
    }

    /** A source row was picked in the replacement dialog (BackupSourceBinder). */
    fun onSourceSelected(choice: RestoreChoice) {
        ClickHandler(6, this, choice).onClick(window.decorView)
    }

    /** Back press (CallbackDispatcher 6). */
    fun handleBack() = closeScreen()

    /** BackupCommand 4. */
    fun closeScreen() = finish()

    companion object {
        /** Request code of the document picker (openBackupDocument). */
        const val REQUEST_DOCUMENT = 7301

        /** Label of a restore source in the replacement dialog. */
        @JvmStatic
        fun sourceLabel(context: Context, choice: RestoreChoice): String =
            choice.label.ifBlank { "${choice.kind.name} ${choice.remoteId}" }
    }
}
