/*
 * Shows whether a seller manager is set and lets the user revoke it, with a confirmation step
 * first. Both status and removal requests are sent as cloud commands to GrnForegroundService, and
 * results come back through applyStatus, which stores managerVersion. The inProgress flag and the
 * disabled buttons stop overlapping requests. After sending, a coroutine polls until the revoke
 * button is enabled again, the screen is no longer shown, or the activity is finishing. It then
 * re-enables the controls and picks the feedback text.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import app.ui.DialogViews
import app.ui.LicenseSync
import app.ui.updateSellerAccess
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import java.util.regex.Pattern
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows whether a seller manager is set and lets the user revoke its access.
 */
class SellerAccessActivity : ThemedBaseActivity() {
    private lateinit var status: TextView
    internal lateinit var feedback: TextView
    internal lateinit var revoke: Button
    internal lateinit var refresh: Button
    /**
     * Is non-null only when applyStatus has seen hasManager set. It enables revoke and is sent
     * with a removal request.
     */
    internal var managerVersion: String? = null
    internal var dialog: AlertDialog? = null
    /**
     * Is true from the moment a request is sent until its polling loop ends. While it is true,
     * further runAccessAction calls and revoke clicks are ignored.
     */
    internal var inProgress = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep this screen out of screenshots and task previews.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)

        val root = DialogViews.createRootLayout(this).apply { background = null }
        DialogViews.addBottomSpaced(root, DialogViews.createBodyText(
            this, getString(R.string.seller_access_title), 26f, 4).also { DialogViews.makeHeading(it) })
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(this,
            getString(R.string.seller_access_intro), 16f, DialogViews.hintColor))
        status = DialogViews.createBodyText(this, getString(R.string.cloud_connecting), 18f, 4)
        DialogViews.addBottomSpaced(root, DialogViews.createCard(this).apply { addView(status) })
        feedback = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        DialogViews.addBottomSpaced(root, feedback)
        // Starts disabled, and a click does nothing while a request runs or no manager version is
        // known. Confirming runs a removal, and any earlier dialog is dismissed so only one is
        // open.
        revoke = DialogViews.createButton(this, R.string.seller_access_revoke, {
            if (!inProgress && managerVersion != null) {
                dialog?.dismiss()
                dialog = DialogViews.createDialogBuilder(this)
                    .setTitle(R.string.seller_access_confirm_title)
                    .setMessage(R.string.seller_access_confirm_message)
                    .setPositiveButton(R.string.seller_access_revoke) { _, _ -> runAccessAction(removing = true) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                DialogViews.styleDialog(dialog!!, true)
            }
        }).apply { isEnabled = false }
        DialogViews.addBottomSpaced(root, revoke)
        refresh = DialogViews.createButton(this, R.string.service_refresh,
            { runAccessAction(removing = false) }).apply { DialogViews.styleButton(this, true) }
        DialogViews.addBottomSpaced(root, refresh)
        DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.cloud_back,
            { finish() }).apply { DialogViews.styleButton(this, true) })
        setContentView(ScrollView(this).apply {
            isFocusable = false
            background = StyleBackgroundDrawable(this@SellerAccessActivity, NavTarget.SECTIONS)
            addView(root)
        })
        // Requests the current status as soon as the screen is built.
        runAccessAction(removing = false)
    }

    override fun onStop() {
        dialog?.dismiss()
        dialog = null
        super.onStop()
    }

    /**
     * Validates the reply before using it. The version must be exactly 64 lowercase hex
     * characters, and a non-null name must be at most 80 characters with no ISO control
     * characters. A failed check throws IllegalArgumentException from require before any field or
     * text is changed. With hasManager false, managerVersion becomes null, so revoke stays
     * disabled.
     */
    internal fun applyStatus(info: JSONObject) {
        val hasManager = info.getBoolean("hasManager")
        val version = info.getString("version")
        require(Pattern.compile("[a-f0-9]{64}").matcher(version).matches())
        val name = if (info.isNull("name")) null else info.getString("name").also {
            require(it.length <= 80 && it.none(Char::isISOControl))
        }
        managerVersion = version.takeIf { hasManager }
        status.text = if (hasManager) {
            getString(R.string.seller_access_manager, name ?: getString(R.string.seller_access_unknown))
        } else getString(R.string.seller_access_none)
    }

    /** A revoke confirmation built elsewhere (DialogClickHandler 5): runAccessAction with [removing]. */
    fun requestAccess(removing: Boolean) = runAccessAction(removing)

    /**
     * Requests the manager status or, with [removing], the manager's removal. Ignored while a request
     * is running, and a removal is ignored when no manager version is known.
     */
    internal fun runAccessAction(removing: Boolean) {
        val version = managerVersion
        // The version is read once here so the value checked is the same one sent with the
        // removal.
        if (inProgress || (removing && version == null)) return
        inProgress = true
        revoke.isEnabled = false
        refresh.isEnabled = false
        feedback.setText(if (removing) R.string.seller_access_removing else R.string.cloud_connecting)
        // Both buttons are already disabled, so the loop below depends on the revoke button's
        // enabled state to know when to stop waiting.
        lifecycleScope.launch {
            // The manager version is sent only with a removal; a status request carries just
            // the op (SellerAccessUpdater, manager-status or revoke-manager).
            updateSellerAccess(removing, version.takeIf { removing })
        }
    }

    /** The management server's reply to a status request or, with [revoke], a removal. */
    internal fun performSellerAccess(revoke: Boolean, managerVersion: String?): JSONObject =
        LicenseSync.fetchManagerStatus(this, revoke, managerVersion)

}
