/*
 * Shows the portal management screen, with identity and status text, a show-key button, and a
 * disconnect button. The two button clicks are delegated to the PortalCommand object. The window
 * is marked secure and is kept awake only between onStart and onStop. onStart launches a portal
 * PIN session job in lifecycleScope. onStop cancels that job, clears the identity text, dismisses
 * any dialog, and closes the held connection in the application scope once the job has finished.
 * Operation confirmations suspend on a dialog whose buttons resume the caller with true or false.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import app.background.PortalPinSession
import app.ui.categories.TaggedHolder
import app.ui.DialogViews
import app.ui.PortalCommand
import app.ui.SourceCommands
import app.ui.ThemedBaseActivity
import org.json.JSONObject
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Portal source management screen. Each requested operation is shown to the user for confirmation.
 */
class PortalActivity : ThemedBaseActivity() {
    /**
     * Is created lazily on the first button click, so the PortalCommand is only constructed once
     * the activity is in use.
     */
    private val viewModel: SourceCommands by
        lazy { PortalCommand(this, 2)() as SourceCommands }
    private lateinit var device: TextView
    private lateinit var statusView: TextView
    // The identity line that ScreenCoroutine kind 5 (PortalCommand 0, show key) fills.
    internal val deviceView: TextView get() = device
    private var dialog: AlertDialog? = null
    /**
     * Is released in onStop. The field is cleared before the close is scheduled, so a later stop
     * cannot close the same holder twice.
     */
    private var connection: TaggedHolder? = null
    private var pendingJob: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val root = DialogViews.createRootLayout(this)
        DialogViews.addBottomSpaced(root,
            DialogViews.createBodyText(
                this, getString(R.string.portal_manage), 26f, 4).also { DialogViews.makeHeading(it) })
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(this,
            getString(R.string.portal_intro), 17f, DialogViews.hintColor))
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(this,
            "https://media.example/manage.html", 20f, DialogViews.outlineColor))
        // With isSaveEnabled false, the identity text is not restored from saved instance state.
        // onStop also blanks it.
        device = DialogViews.createBodyText(this, "", 20f, 4).apply {
            isSaveEnabled = false; tag = "portal_identity" }
        DialogViews.addBottomSpaced(root, device)
        statusView = DialogViews.createBodyText(this, getString(R.string.connecting), 16f,
            4).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            tag = "portal_status"
        }
        DialogViews.addBottomSpaced(root, statusView)
        DialogViews.addBottomSpaced(root, DialogViews.createButton(this,
            R.string.portal_show_key, { PortalCommand(this, 0)() }))
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(this,
            getString(R.string.portal_confirmation_help), 15f, DialogViews.hintColor))
        DialogViews.addBottomSpaced(root, DialogViews.createButton(this,
            R.string.portal_disconnect, { PortalCommand(this, 1)() }))
        setContentView(ScrollView(this).apply {
            isFocusable = false
            addView(root)
        })
    }

    override fun onStart() {
        super.onStart()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Each start launches a fresh session job and stores it in pendingJob, so onStop can
        // cancel it and wait for it to end.
        pendingJob = lifecycleScope.launch { PortalPinSession(this@PortalActivity) }
    }

    /**
     * The job is captured in a local before pendingJob is cleared, so the close step below can
     * still join it.
     */
    override fun onStop() { device.text = ""; window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); val job = pendingJob; job?.cancel(); pendingJob = null; dialog?.dismiss(); dialog = null
        // Close the previous connection in the application scope once its session job has ended.
        val leaving = connection; connection = null
        // Runs in the application's scope so the close outlives this activity's lifecycleScope.
        // join waits for the cancelled session to finish before closing, and an IOException from
        // close is ignored.
        leaving?.let { stopped -> (application as GrnApplication).appScope.launch { job?.join(); try { stopped.postPortalRequest("close", JSONObject()) } catch (_: IOException) {} } }
        super.onStop() }

    /**
     * Suspends until the user answers. The positive button resumes with true, while the negative
     * button and a cancel such as back resume with false. The dialog is stored in the dialog field
     * so onStop can dismiss it.
     */
    private suspend fun showConfirmDialog(titleRes: Int, message: String, confirmRes: Int) =
        suspendCancellableCoroutine<Boolean> { continuation ->
            val builder = DialogViews.createDialogBuilder(this)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(confirmRes) { _, _ -> continuation.resume(true) }
                .setNegativeButton(R.string.cancel) { _, _ -> continuation.resume(false) }
                .setOnCancelListener { continuation.resume(false) }
            val shown = builder.create()
            dialog = shown
            // If the waiting coroutine is cancelled, the dialog is dismissed. The field is cleared
            // only when it still refers to this dialog, so a newer dialog is left untouched.
            continuation.invokeOnCancellation { shown.dismiss(); if (dialog === shown) dialog = null }
            DialogViews.styleDialog(shown, true)
            // Focus starts on cancel, so a single select press declines instead of confirming.
            shown.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
        }

    /**
     * Asks the user to confirm the operation named by the "op" field of [ops] on [change].
     */
    private suspend fun confirmOperation(ops: JSONObject, change: String): Any? {
        // Any op other than delete, rename, add, or edit is described as a refresh. A missing "op"
        // field makes org.json's getString throw a JSONException.
        val action = getString(when (ops.getString("op")) {
            "delete" -> R.string.portal_op_delete
            "rename" -> R.string.portal_op_rename
            "add" -> R.string.portal_op_add
            "edit" -> R.string.portal_op_edit
            else -> R.string.portal_op_refresh
        })
        val message = getString(R.string.portal_confirm_target, change, action)
        return showConfirmDialog(R.string.portal_confirm_title, message, R.string.continue_action)
    }
}
