package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.Lifecycle
import com.valvitix.direct.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import app.background.ParentalLock
import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.util3.AppUtils

class ParentalActivity : ThemedBaseActivity() {
    private val parentalSettings by lazy { ParentalLock(this) }

    private lateinit var root: LinearLayout
    private var pendingPinPrompt = false
    private var pinDialog: AlertDialog? = null
    private var confirmDialog: AlertDialog? = null
    private var operationActive: AtomicBoolean? = null
    private var pinJob: Job? = null
    // Incremented on every stop.
    private var stopGeneration = 0L

    fun showPinGate() {
        if (isFinishing || isDestroyed || pinDialog?.isShowing == true) return
        pendingPinPrompt = false
        root.removeAllViews()
        // Without a PIN the menu is built directly.
        if (!parentalSettings.hasPin) {
            pendingPinPrompt = true
            buildMenu()
            return
        }
        pinDialog = AppUtils.showParentalDialog(this,
            onSuccess = { buildMenu() },
            onCancel = { finish() })
    }

    /**
     * True only when the menu may be built now. Otherwise, if the activity is started,
     * the PIN gate is shown again.
     */
    private fun tryDeferPrompt(): Boolean {
        if (lifecycle.currentState >= Lifecycle.State.STARTED && !isFinishing && !isDestroyed) {
            if (pendingPinPrompt && (!parentalSettings.hasPin || !parentalSettings.isLocked)) {
                return true
            }
            showPinGate()
        }
        return false
    }

    fun buildMenu() {
        if (!tryDeferPrompt()) return
        root.removeAllViews()
        DialogViews.addBottomSpaced(root, DialogViews.createBodyText(
            this, getString(R.string.parental_title), 22f
        ).apply { DialogViews.makeHeading(this) })
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(
            this, getString(R.string.pin_session_notice), 14f, DialogViews.hintColor))

        DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.set_pin, {
            AppUtils.showSetPinDialog(this) { buildMenu() }
        }))
        if (parentalSettings.hasPin) {
            DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.protect_categories, {
                if (!tryDeferPrompt()) return@createButton
                startActivity(Intent(this, ProtectCategoriesActivity::class.java))
            }))
            DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.remove_pin, {
                AppUtils.showRemovePinDialog(this, parentalSettings) {
                    root.removeAllViews()
                    buildMenu()
                }
            }))
            DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.lock_now, {
                (application as GrnApplication).lockSession()
            }))
        }
        DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.back_channels, {
            finish()
        }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = DialogViews.createRootLayout(this).apply { background = null }

        val scrollView = ScrollView(this).apply {
            isFocusable = false
            background = StyleBackgroundDrawable(this@ParentalActivity, NavTarget.SECTIONS)
            addView(root)
        }
        setContentView(scrollView)
    }

    override fun onResume() {
        super.onResume()
        // Keep the current screen while it is open and the lock has not engaged.
        if (pendingPinPrompt && !parentalSettings.isLocked) return
        showPinGate()
    }

    override fun onStop() {
        stopGeneration += 1L
        operationActive?.set(false)
        operationActive = null
        pinJob?.cancel()
        pinJob = null
        pendingPinPrompt = false
        confirmDialog?.dismiss()
        confirmDialog = null
        pinDialog?.dismiss()
        pinDialog = null
        root.removeAllViews()
        super.onStop()
    }
}
