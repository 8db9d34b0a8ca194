/*
 * Builds a screen for linking the device to a remote service. It shows a QR code, the device
 * identity with a maskable key, the cloud sync state and buttons that all route through
 * CloudMenuAction by index. onCreate builds the view tree once and starts a coroutine that feeds
 * showCloudState. onResume and onPause work as a pair: resume masks the key, reloads the QR and
 * registers with the application's stateHolder; pause cancels the QR job, blanks the image and
 * unregisters. The QR coroutine fills identity, which updateLabels reads.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.l0_2
import androidx.lifecycle.lifecycleScope

import com.valvitix.direct.R

import app.background.DeviceIdentity
import app.ui.CloudMenuAction
import app.ui.DialogViews
import app.ui.LibraryState
import app.ui.identityCase
import app.ui.LayoutOrientationListener
import app.ui.LoadingSpinnerView
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.util3.AppUtils

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CloudManagementActivity : ThemedBaseActivity() {
    /**
     * Stays null until loaded, and updateLabels leaves the label untouched while it is null.
     */
    var identity: DeviceIdentity? = null
    lateinit var identityLabel: TextView
    lateinit var qr: ImageView
    lateinit var qrStatus: TextView
    lateinit var qrLoadingLogo: LoadingSpinnerView
    /**
     * Holds only the latest QR coroutine, so refreshQr and onPause can cancel it before the image
     * is cleared.
     */
    var qrJob: Job? = null
    /**
     * Reset to false on every resume and pause, so the key is masked whenever the screen returns.
     */
    var keyRevealed = false
    lateinit var reveal: Button
    /**
     * Dismissed and dropped in onStop, so a dialog opened from this screen does not outlive the
     * visible activity.
     */
    var dialog: AlertDialog? = null
    // Cleared by the QR coroutine (l0_2 case 2) once the device identity is loaded.
    var busy = true
    companion object { const val STATE_IDLE = 0 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and keeps the window content out of screen recording and
        // the recent-apps preview, which covers the QR and the revealed key.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val root = DialogViews.createRootLayout(this).apply {
            background = null
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(this@CloudManagementActivity).apply {
                setImageResource(R.drawable.ic_grn_brand); scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(DialogViews.dpToPx(this@CloudManagementActivity, 32), DialogViews.dpToPx(this@CloudManagementActivity, 32)).apply { marginEnd = DialogViews.dpToPx(this@CloudManagementActivity, 12) })
            addView(DialogViews.createBodyText(this@CloudManagementActivity, getString(R.string.home_add_remote), 23f, 4).apply { DialogViews.makeHeading(this) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        DialogViews.addBottomSpaced(root, header)
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(this, getString(R.string.cloud_entry_intro), 15f, DialogViews.hintColor))
        val cardBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val qrCard = DialogViews.createCard(this)
        DialogViews.addBottomSpaced(qrCard, DialogViews.createBodyText(this, getString(R.string.cloud_scan_heading), 19f, 4).apply { DialogViews.makeHeading(this) })
        qr = ImageView(this).apply {
            tag = "cloud_management_qr"; contentDescription = getString(R.string.home_qr_description)
            setBackgroundColor(Color.WHITE); setPadding(DialogViews.dpToPx(this@CloudManagementActivity, 6), DialogViews.dpToPx(this@CloudManagementActivity, 6), DialogViews.dpToPx(this@CloudManagementActivity, 6), DialogViews.dpToPx(this@CloudManagementActivity, 6)); scaleType = ImageView.ScaleType.FIT_CENTER; isSaveEnabled = false
        }
        // The side is the screen width minus 72dp, passed to clampInt with 120dp and 200dp as
        // bounds. On a 360dp-wide screen that gives 288dp, which the 200dp bound brings down to
        // 200dp.
        val qrSize = AppUtils.clampInt(resources.displayMetrics.widthPixels - (DialogViews.dpToPx(this, 72)), DialogViews.dpToPx(this, 120), DialogViews.dpToPx(this, 200))
        qrLoadingLogo = LoadingSpinnerView(this, 56, announce = false)
        val qrFrame = FrameLayout(this).apply {
            addView(qr, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // The spinner sits centred over the QR inside one FrameLayout, so refreshQr can swap
            // between them by visibility alone.
            addView(qrLoadingLogo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        qrCard.addView(qrFrame, LinearLayout.LayoutParams(qrSize, qrSize).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = DialogViews.dpToPx(this@CloudManagementActivity, 8); bottomMargin = DialogViews.dpToPx(this@CloudManagementActivity, 12) })
        qrStatus = DialogViews.createTextView(this, getString(R.string.cloud_qr_loading), 15f, DialogViews.hintColor).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        DialogViews.addBottomSpaced(qrCard, qrStatus)
        // Every button on this screen gets its own CloudMenuAction index, from 0 here to 6 for
        // back, so a new button needs a new index.
        val qrButton = DialogViews.createButton(this, R.string.cloud_qr_renew, CloudMenuAction(this, 0)).apply { DialogViews.styleButton(this, true) }
        DialogViews.addBottomSpaced(qrCard, qrButton)
        val computerCard = DialogViews.createCard(this)
        DialogViews.addBottomSpaced(computerCard, DialogViews.createBodyText(this, getString(R.string.cloud_computer_heading), 19f, 4).apply { DialogViews.makeHeading(this) })
        DialogViews.addBottomSpaced(computerCard, DialogViews.createTextView(this, "remote-portal.example", 16f, DialogViews.outlineColor))
        DialogViews.addBottomSpaced(computerCard, DialogViews.createTextView(this, getString(R.string.cloud_computer_help), 14f, DialogViews.hintColor))
        identityLabel = DialogViews.createBodyText(this, text = "", size = 16f, maxLines = 4).apply { isSaveEnabled = false; typeface = Typeface.MONOSPACE }
        DialogViews.addBottomSpaced(computerCard, identityLabel)
        // The button starts disabled, so the key cannot be toggled from the moment the view is
        // built.
        reveal = DialogViews.createButton(this, R.string.home_show_key, CloudMenuAction(this, 1)).apply { DialogViews.styleButton(this, true); isEnabled = false }
        DialogViews.addBottomSpaced(computerCard, reveal)
        DialogViews.addBottomSpaced(cardBox, computerCard)
        val syncCard = DialogViews.createCard(this)
        DialogViews.addBottomSpaced(syncCard, DialogViews.createBodyText(this, getString(R.string.cloud_sync_heading), 17f, 4).apply { DialogViews.makeHeading(this) })
        DialogViews.addBottomSpaced(syncCard, DialogViews.createTextView(this, getString(R.string.cloud_save_help), 13f, DialogViews.hintColor))
        val status = DialogViews.createTextView(this, getString(R.string.cloud_connecting), 14f, DialogViews.hintColor).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        DialogViews.addBottomSpaced(syncCard, status)
        val sync = DialogViews.createButton(this, R.string.cloud_sync_now, CloudMenuAction(this, 2)).apply { DialogViews.styleButton(this, true) }
        DialogViews.addBottomSpaced(syncCard, sync)
        // Hidden at first; showCloudState shows it only when the state allows reactivation, and
        // does the same for the next button once a source is ready.
        val reactivate = DialogViews.createButton(this, R.string.cloud_reactivate, CloudMenuAction(this, 3)).apply { visibility = View.GONE }
        DialogViews.addBottomSpaced(syncCard, reactivate)
        val openTv = DialogViews.createButton(this, R.string.cloud_open_tv, CloudMenuAction(this, 4)).apply { visibility = View.GONE }
        DialogViews.addBottomSpaced(syncCard, openTv)
        DialogViews.addBottomSpaced(cardBox, syncCard)
        val pinCard = DialogViews.createCard(this)
        DialogViews.addBottomSpaced(pinCard, DialogViews.createBodyText(this, getString(R.string.pin_web_heading), 17f, 4).apply { DialogViews.makeHeading(this) })
        DialogViews.addBottomSpaced(pinCard, DialogViews.createTextView(this, getString(R.string.pin_web_help), 13f, DialogViews.hintColor))
        DialogViews.addBottomSpaced(cardBox, pinCard)
        val seller = DialogViews.createButton(this, R.string.seller_access_title, CloudMenuAction(this, 5)).apply { DialogViews.styleButton(this, true) }
        DialogViews.addBottomSpaced(cardBox, seller)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(qrCard); addView(cardBox)
        }
        // The ref starts with a null value and is shared with the listener, which can keep its
        // layout choice there between layout passes.
        val responsiveMode = Ref.ObjectRef<Boolean?>()
        // The listener gets both qrCard and cardBox, so it can arrange the two against each other
        // as the content's size changes.
        content.addOnLayoutChangeListener(LayoutOrientationListener(this, responsiveMode, content, qrCard, cardBox, 1))
        DialogViews.addBottomSpaced(root, content)
        DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.cloud_back, CloudMenuAction(this, 6)))
        val scroll = ScrollView(this).apply { background = StyleBackgroundDrawable(this@CloudManagementActivity, NavTarget.SECTIONS); isFocusable = false; addView(root) }
        setContentView(scroll)
        // The coroutine is tied to lifecycleScope, so it is cancelled when the activity is
        // destroyed; it is handed the four sync views that showCloudState updates.
        lifecycleScope.launch(
            block = { identityCase(this@CloudManagementActivity, status, sync, reactivate, openTv) },
        )
    }

    override fun onPause() {
        // The QR is cancelled and blanked before super.onPause, so a job still running cannot draw
        // into a paused screen.
        qrJob?.cancel(); qr.setImageDrawable(null); qr.visibility = View.INVISIBLE
        // Removing the listener here mirrors the addListener in onResume, so the activity is
        // registered only while it is in the foreground.
        keyRevealed = false; updateLabels(); (application as GrnApplication).stateHolder.removeListener(this); super.onPause()
    }

    override fun onResume() { super.onResume(); keyRevealed = false; updateLabels(); refreshQr(); (application as GrnApplication).stateHolder.addListener(this) }
    override fun onStop() { dialog?.dismiss(); dialog = null; super.onStop() }
    /**
     * Shows the cloud sync state (identityCase): the status line, "sync now" while nothing runs,
     * "reactivate" when the service allows it and "open on TV" once a list from the web is ready.
     */
    fun showCloudState(state: LibraryState, statusView: TextView, sync: Button, reactivate: Button, openTv: Button) {
        // A message of 0 and an empty detail both count as absent. A message with detail "x" gives
        // two lines; detail "x" alone gives just "x"; if both are absent the text is empty.
        statusView.text = listOfNotNull(state.message.takeIf { it != 0 }?.let(::getString), state.detail.ifEmpty { null }).joinToString("\n")
        // Sync is enabled only when the state is not applying, not checking and not blocked for
        // management.
        sync.isEnabled = !state.applying && !state.checking && !state.managementBlocked
        reactivate.visibility = if (state.canReactivate) View.VISIBLE else View.GONE
        openTv.visibility = if (state.liveReadySourceId != null) View.VISIBLE else View.GONE
    }

    fun updateLabels() {
        // The mac is always shown. The androidId is replaced by six bullets unless keyRevealed is
        // set.
        identity?.let { value -> identityLabel.text = getString(R.string.portal_identity, value.mac, if (keyRevealed) value.androidId else "•".repeat(6)) }
        // The isInitialized guard lets this run before onCreate has assigned reveal without
        // throwing.
        if (::reveal.isInitialized) reveal.setText(if (keyRevealed) R.string.home_hide_key else R.string.home_show_key)
    }
    /**
     * Cancelling first leaves only one job writing the QR. The image is hidden, the spinner shown
     * and the loading text reset before the new job starts, so it opens from a known state. This
     * touches qr, qrLoadingLogo and qrStatus, so it must not run before onCreate has built them.
     */
    fun refreshQr() { qrJob?.cancel(); qr.setImageDrawable(null); qr.visibility = View.INVISIBLE; qrLoadingLogo.visibility = View.VISIBLE; qrStatus.setText(R.string.cloud_qr_loading); qrJob = lifecycleScope.launch(block = l0_2(this@CloudManagementActivity)) }
}
