package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.Lifecycle
import com.valvitix.direct.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import app.background.ParentalLock
import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.ParentalAction
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.util3.AppUtils

class ParentalActivity : ThemedBaseActivity() {
    val parentalSettings by lazy { ParentalLock(this) }

    private lateinit var root: LinearLayout
    @JvmField var pendingPinPrompt = false
    @JvmField var pinDialog: AlertDialog? = null
    @JvmField var confirmDialog: AlertDialog? = null
    @JvmField var sessionActive: AtomicBoolean? = null
    @JvmField var pendingJob: Job? = null
    // Incremented on every stop and before each menu action.
    @JvmField var sessionGeneration = 0L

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
            onSuccess = { ParentalAction(this, 0).invoke() },
            onCancel = { finish() })
    }

    /**
     * True only when the menu may be built now. Otherwise, if the activity is started,
     * the PIN gate is shown again.
     */
    fun tryDeferPrompt(): Boolean {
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
            ParentalAction(this, 3).invoke()
        }))
        if (parentalSettings.hasPin) {
            DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.protect_categories, {
                ParentalAction(this, 4).invoke()
            }))
            DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.remove_pin, {
                ParentalAction(this, 5).invoke()
            }))
            DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.lock_now, {
                (application as GrnApplication).lockSession()
            }))
        }
        DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.back_channels, {
            finish()
        }))
    }

    /**
     * Saves [pin] as the parental PIN off the main thread, while the set-PIN dialog's session is
     * active; a refused or failed save throws.
     */
    suspend fun setPin(pin: String) {
        val active = sessionActive
        check(withContext(Dispatchers.IO) { parentalSettings.setPin(pin) { active?.get() == true } })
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
        sessionGeneration += 1L
        sessionActive?.set(false)
        sessionActive = null
        pendingJob?.cancel()
        pendingJob = null
        pendingPinPrompt = false
        confirmDialog?.dismiss()
        confirmDialog = null
        pinDialog?.dismiss()
        pinDialog = null
        root.removeAllViews()
        super.onStop()
    }

    companion object {
        // The menu actions (ParentalAction) and PIN dialog listeners read it into an unused local.
        const val DEFAULT_CODE = 0
    }
}
