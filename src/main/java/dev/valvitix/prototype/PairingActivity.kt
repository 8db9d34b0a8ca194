/*
 * Shows a pairing screen with a QR image, a check code and a status line, and restarts a pairing
 * session each time the activity becomes visible. restartPairing cancels any pending session in
 * the application scope, clears the views and launches PairingFlow in lifecycleScope. onStop
 * undoes the same state in reverse. pollJob and pendingSession are the state these methods share:
 * each method takes the session out of the field before cancelling it. storeSource saves a
 * received list through the application's repository.
 */
package dev.valvitix.prototype

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.sync.ApiEndpoint
import app.sync.Credentials
import app.ui.DialogViews
import app.ui.PairingCancelLambda
import androidx.lifecycle.PairingFlow
import app.home.SourceConfig
import app.ui.ThemedBaseActivity

class PairingActivity : ThemedBaseActivity() {
    internal lateinit var qr: ImageView
    internal lateinit var code: TextView
    internal lateinit var status: TextView
    internal lateinit var progress: ProgressBar
    /**
     * The coroutine running the current pairing. Each restartPairing replaces it, and onStop
     * cancels it.
     */
    private var pollJob: Job? = null
    /**
     * Internal, so it can be set from outside this class. restartPairing and onStop null the field
     * before cancelling, so the same session is never cancelled twice.
     */
    internal var pendingSession: Credentials? = null
    /**
     * The default endpoint. It is replaced only in debuggable builds, and only when the launching
     * intent carries a pairing_test_endpoint extra.
     */
    private var testEndpoint: ApiEndpoint = ApiEndpoint("https://media-app.example", false)
    // The pairing API this screen talks to (ActivityTaskCoroutine label 8 creates its session).
    internal val apiEndpoint: ApiEndpoint
        get() = testEndpoint

    /**
     * Clearing the content description as well keeps screen readers from announcing a code that is
     * no longer shown.
     */
    internal fun clearCode() {
        code.text = ""
        code.contentDescription = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, so the QR image
        // and the code cannot be captured.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // The endpoint override is read only when the app is debuggable. Release builds ignore the
        // extra and always use the default endpoint.
        val isDebugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebugBuild) {
            intent.getStringExtra("pairing_test_endpoint")?.let {
                testEndpoint = ApiEndpoint(it, developmentMode = true)
            }
        }

        val root = DialogViews.createRootLayout(this)
        DialogViews.addBottomSpaced(root, DialogViews.createBodyText(
            this, getString(R.string.pairing_title), 26f
        ).apply { DialogViews.makeHeading(this) })
        DialogViews.addBottomSpaced(root, DialogViews.createTextView(
            this, getString(R.string.pairing_intro), 16f, DialogViews.hintColor
        ))

        // Dividing by fontScale shrinks the effective width when large fonts are used. For
        // example, 960dp at scale 1.0 gives a side-by-side row, while at scale 1.5 it gives 640
        // and the layout stacks vertically.
        val landscape = resources.configuration.screenWidthDp / resources.configuration.fontScale >= 720f
        val contentRow = LinearLayout(this).apply { orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
        val horizontalInset = if (DialogViews.isTelevision(this)) 64 else 32
        // The side of the QR image is min(260, max(1, width − inset)) dp. A 360dp phone gives 328,
        // which is capped to 260. A 200dp screen gives 168. A screen narrower than the inset falls
        // back to 1.
        val qrSize = DialogViews.dpToPx(this, minOf(260, maxOf(1, resources.configuration.screenWidthDp - horizontalInset)))
        qr = ImageView(this).apply {
            tag = "pairing_qr"
            contentDescription = getString(R.string.pairing_qr_description)
            setBackgroundColor(Color.WHITE)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The QR code is not kept in saved view state.
            isSaveEnabled = false
        }
        // The 24dp end margin is applied only in the side-by-side layout, where it separates the
        // QR image from the panel.
        contentRow.addView(qr, LinearLayout.LayoutParams(qrSize, qrSize).apply {
            setMargins(
                0,
                DialogViews.dpToPx(this@PairingActivity, 8),
                if (landscape) DialogViews.dpToPx(this@PairingActivity, 24) else 0,
                DialogViews.dpToPx(this@PairingActivity, 16)
            )
        })

        val panel = DialogViews.createCard(this)
        DialogViews.addBottomSpaced(panel, DialogViews.createBodyText(
            this, getString(R.string.pairing_instructions), 16f
        ))
        panel.addView(DialogViews.createTextView(
            this, getString(R.string.pairing_check_code), 14f, DialogViews.hintColor
        ))
        code = DialogViews.createTextView(this, "", 38f, DialogViews.outlineColor).apply {
            setTypeface(typeface, Typeface.BOLD)
            // The pairing code is not kept in saved view state.
            isSaveEnabled = false
        }
        DialogViews.addBottomSpaced(panel, code)
        DialogViews.addBottomSpaced(panel, DialogViews.createTextView(
            this, getString(R.string.pairing_expiry), 14f, DialogViews.hintColor
        ))
        // A polite live region makes screen readers announce each status change without
        // interrupting speech in progress.
        status = DialogViews.createBodyText(
            this, getString(R.string.connecting), 16f
        ).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        DialogViews.addBottomSpaced(panel, status)
        // The bar starts hidden and uses a range of 0–1000. restartPairing hides it again whenever
        // a new session begins.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            visibility = View.GONE; max = 1000
        }
        panel.addView(progress)
        DialogViews.addBottomSpaced(panel, DialogViews.createButton(this, R.string.pairing_new, {
            restartPairing()
        }))
        panel.addView(DialogViews.createButton(this, R.string.cancel, { finish() }), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // In landscape, a width of 0 with weight 1 lets the panel fill the space left beside the
        // QR image. In portrait, it takes the full width below the image.
        contentRow.addView(panel, LinearLayout.LayoutParams(
            if (landscape) 0 else LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            if (landscape) 1f else 0f
        ))
        root.addView(contentRow)

        // The scroll container itself does not take focus, so key navigation moves straight to the
        // buttons inside it.
        val scrollView = ScrollView(this).apply { isFocusable = false; addView(root) }
        setContentView(scrollView)
    }

    private fun restartPairing() {
        // Cancel the old session before starting a new one.
        val oldSession = pendingSession
        pendingSession = null
        pollJob?.cancel()
        oldSession?.let {
            (application as GrnApplication).appScope.launch {
                PairingCancelLambda(0, this, this@PairingActivity, it).invokeSuspend()
            }
        }

        // The old QR image, code and progress are cleared before the new flow starts, so stale
        // values are never shown with a new session.
        qr.setImageDrawable(null)
        clearCode()
        progress.visibility = View.GONE
        status.setText(R.string.connecting)

        pollJob = lifecycleScope.launch {
            try {
                // Creates the session, shows its code and QR and receives the list (PairingFlow).
                PairingFlow(this@PairingActivity).runPairing()
            } catch (e: CancellationException) {
                // Rethrowing lets a cancelled pollJob end quietly instead of showing the failure
                // message.
                throw e
            } catch (e: Exception) {
                // Any other error clears the code and shows a failure status. The user can then
                // start over with the new-pairing button.
                clearCode()
                status.setText(R.string.pairing_failed)
            }
        }
    }

    override fun onStart() {
        // Every return to the foreground keeps the screen on and starts a fresh session, because
        // onStop has already cancelled the previous one.
        super.onStart(); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); restartPairing()
    }

    override fun onStop() {
        // This reverses onStart: it lets the screen sleep, clears the visible code, stops the flow
        // and cancels any pending session before the activity stops.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        qr.setImageDrawable(null)
        clearCode()
        pollJob?.cancel()
        val session = pendingSession
        pendingSession = null
        session?.let {
            (application as GrnApplication).appScope.launch {
                PairingCancelLambda(0, this, this@PairingActivity, it).invokeSuspend()
            }
        }
        super.onStop()
    }

    /**
     * Saves a list received from the web page (PairingConfirmJob kind 1) like a list added by
     * hand: without channels, to be loaded when the library reloads on RESULT_OK.
     */
    internal fun storeSource(source: SourceConfig) {
        (application as GrnApplication).repository.saveSource(source, null, null, null, source.address.takeIf { source.kind == "local" })
    }
}
