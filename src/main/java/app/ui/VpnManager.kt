/*
 * Holds process-wide VPN trial state and the helpers that the Home screen's VPN dialogs and status
 * line use. startVpn records the chosen location and a retry callback. It then raises the
 * ReconnectController generation under that controller's lock, launches its run loop on the shared
 * IO scope and starts GrnOpenVpnService in the foreground; retryVpnStart re-enters it with the
 * attempt count kept. trialState is the shared status flow: connectWithRetry writes a waiting
 * status into it, status views collect it, and rewriteUrl and resumeIfNeeded read its location to
 * tell whether a trial is running. disconnect releases the session stored under the client's
 * device key in the vpn_release preferences, and resumeIfNeeded starts a release loop while
 * entries remain and nothing holds the VPN.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnOpenVpnService
import dev.valvitix.prototype.HomeActivity
import app.background.DeviceStore
import app.flow.StateCollector
import java.io.File
import java.lang.ref.WeakReference
import java.net.URI
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import app.iptv.SelectionListener
import app.coroutine.ManagementClient
import app.coroutine.ManagementException

internal object VpnManager {
    /**
     * Preferences file with sessions keyed by device; resumeIfNeeded treats any entry in it as
     * something still to release.
     */
    private const val PREFS = "vpn_release"
    private const val BACKEND_FILE = "grn-vpn-qa/shared-backend.json"
    /**
     * Measured on elapsedRealtime, so changing the wall clock neither shortens nor stretches the
     * takeover wait.
     */
    private const val CONNECTING_TIMEOUT_MS = 90_000L
    /**
     * With the 90 s timeout this allows at most about 90 retries, and fewer when requests are
     * slow.
     */
    private const val SHARED_RETRY_INTERVAL_MS = 1_000L

    /**
     * matches() needs the whole string to match, so this accepts exactly 64 lowercase hex
     * characters; accessKeys.restore accepts only this form.
     */
    val sha256 = Regex("[a-f0-9]{64}")
    /**
     * disconnect only sends a stored session that fits this form: exactly 32 lowercase hex
     * characters.
     */
    val md5 = Regex("[a-f0-9]{32}")
    /**
     * Splits each group's space-separated country codes into a set; regionFor searches these sets
     * in entry order, so a code listed under two groups resolves to the first.
     */
    val countryServers = ConnectionEvent.entries.associateWith { group ->
        group.countryCodes.split(' ').toSet()
    }
    val trialLocations = listOf("es-barcelona", "pt-lisbon", "fr-paris", "de-frankfurt")
    val trialState = MutableStateFlow(Status2(R.string.vpn_trial_off))
    /**
     * SupervisorJob keeps one failing job from cancelling the others launched here; the IO
     * dispatcher suits their network and preference work.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val initialized = AtomicBoolean()
    /** Set while the trial offer flow loads its locations; one flow at a time. */
    val loading = AtomicBoolean()
    val contexts = WeakHashMap<Context, Boolean>()
    /**
     * Keeps insertion order; as with any Collections.synchronizedSet, iteration must be done
     * inside synchronized(activeSessions).
     */
    val activeSessions: MutableSet<Context> = Collections.synchronizedSet(LinkedHashSet<Context>())
    /**
     * startVpn cancels this controller's previous job and raises its generation under its monitor
     * before it launches a run loop for the new generation.
     */
    val sessionManager = ReconnectController(scope, VpnController())

    var backend: ManagementClient? = null
    var appContext: Context? = null
    var connectJob: Job? = null
    var autoConnectJob: Job? = null
    var reconnectJob: Job? = null
    var pendingLocation: Location? = null
    var context: Context? = null
    var pendingAutoStart = false
    /**
     * Reset to 0 by every startVpn; retryVpnStart saves it first and writes it back after its
     * nested startVpn.
     */
    var startAttempt = 0
    /**
     * Set by startVpn to a closure that calls retryVpnStart with the same location and a weak
     * reference to the activity.
     */
    var startCallback: (() -> Unit)? = null
    // Set by the first HomeActivity that registers the ActivityTracker; it stays set.
    var callbacksRegistered = false

    /**
     * Volatile so that a write from an IO thread is seen by readers on other threads.
     */
    @Volatile
    var lastUpdate = 0L

    /**
     * Requests a VPN profile and retries only a pending takeover when forceReplace is set.
     * Example: at 30 s the error is vpn_takeover_pending, so the status turns to waiting, the loop
     * sleeps 1 s and tries again; the same error after 90 s is rethrown. isActive is checked
     * before each request and after each failure, so an outdated attempt ends with
     * CancellationException instead of retrying or writing status.
     */
    @Throws(JSONException::class, ManagementException::class)
    suspend fun connectWithRetry(
        client: ManagementClient,
        session: String,
        credential: Int,
        certificate: String?,
        forceReplace: Boolean,
        isActive: () -> Boolean,
    ): JSONObject {
        // Fixed once before the loop, so the 90 s count from the first request and not from each
        // retry.
        val deadline = SystemClock.elapsedRealtime() + CONNECTING_TIMEOUT_MS

        while (true) {
            ensureActive(isActive)
            try {
                return client.requestProfile(session, credential, certificate, forceReplace)
            } catch (error: ManagementException) {
                ensureActive(isActive)
                // A pending takeover is retried until the deadline; anything else is rethrown.
                if (
                    !forceReplace ||
                    error.errorCode != "vpn_takeover_pending" ||
                    SystemClock.elapsedRealtime() >= deadline
                ) {
                    throw error
                }
                trialState.value = Status2(R.string.vpn_share_waiting)
                delay(SHARED_RETRY_INTERVAL_MS)
            }
        }
    }

    /**
     * The icon is the country's flag, or empty for an invalid code, which leaves the plain label;
     * a click passes the dialog and location to the listener.
     */
    fun addLocationButton(
        dialog: AlertDialog,
        selection: SelectionListener,
        activity: HomeActivity,
        buttons: LinkedHashMap<String, Button>,
        layout: LinearLayout,
        key: String,
        label: String,
        location: Location,
    ) {
        addButton(activity, buttons, layout, key, label, flagEmoji(location.country)) {
            selection.onLocationChosen(dialog, location)
        }
    }

    /**
     * Turns the dialog into a new page. It sets the back handler, the title and the negative
     * button label (Back when a back action exists). It clears the old views and the button map,
     * then adds a back button, an optional share notice and the caller's content. Clearing the map
     * first means the focus lookup sees only this page's buttons.
     */
    fun showPage(
        backAction: Ref.ObjectRef<(() -> Unit)?>,
        dialog: AlertDialog,
        layout: LinearLayout,
        buttons: LinkedHashMap<String, Button>,
        scrollView: ScrollView,
        activity: HomeActivity,
        share: VpnShareInfo?,
        title: String,
        back: (() -> Unit)?,
        focusKey: String,
        populate: () -> Unit,
    ) {
        // Stored in the shared ref, so whoever holds the ref runs the current page's back action.
        backAction.element = back
        dialog.setTitle(title)
        // getButton can return null, and the label is then left unchanged.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            ?.setText(if (back == null) android.R.string.cancel else R.string.vpn_trial_back)
        layout.removeAllViews()
        buttons.clear()
        scrollView.scrollTo(0, 0)
        if (back != null) {
            addButton(activity, buttons, layout, "back", activity.getString(R.string.vpn_trial_back), "\u2190", back)
        }
        if (share != null) {
            val deviceName = share.deviceName
            // Priority: another device using the share while it is active, then another device
            // while inactive, then a count when the share spans more than one device. Example: own
            // device, shared, deviceCount 2 gives the count notice with the limit; own device with
            // count 1 gives no notice.
            val notice = if (deviceName != null && !share.ownDevice && share.active) {
                activity.getString(R.string.vpn_share_using, deviceName)
            } else if (deviceName != null && !share.ownDevice) {
                activity.getString(R.string.vpn_share_inactive, deviceName)
            } else if (share.shared && share.deviceCount > 1) {
                activity.getString(R.string.vpn_share_count, share.deviceCount, share.deviceLimit)
            } else {
                null
            }
            if (notice != null) {
                DialogViews.addBottomSpaced(layout, DialogViews.createTextView(activity, notice, 13f, DialogViews.hintColor))
            }
        }
        populate()
        // Focus the requested button, else the first real choice, else whatever is there.
        val firstChoice = buttons.entries.firstOrNull { it.key != "back" }?.value
        // Example: updateDialog passes "" for a null focus key, which matches no button, so the
        // first non-back button gets focus; a page with only Back focuses Back.
        val focus = buttons[focusKey] ?: firstChoice ?: buttons.values.firstOrNull()
        focus?.requestFocus()
    }

    /**
     * showPage as the trial picker (TrialPlanDialogs) calls it: the back action comes before the
     * focus key, and no focus key means the first choice.
     */
    fun updateDialog(
        dialog: Ref.ObjectRef<(() -> Unit)?>,
        currentDialog: AlertDialog,
        contentRoot: LinearLayout,
        connectionIconViews: LinkedHashMap<String, Button>,
        vpnScroll: ScrollView,
        activity: HomeActivity,
        showLoadingDialog: VpnShareInfo?,
        title: String,
        configure: () -> Unit,
        onBack: (() -> Unit)?,
        onRefresh: String?,
    ) = showPage(dialog, currentDialog, contentRoot, connectionIconViews, vpnScroll, activity, showLoadingDialog, title, onBack, onRefresh.orEmpty(), configure)

    /**
     * Returns an empty hint unless vpnControlVersion is exactly 1; a missing field reads as 0. A
     * reconnect action passes only when the response names a generation that differs from
     * currentGeneration. Other actions pass as sent.
     */
    fun parseRecovery(currentGeneration: String?, json: JSONObject): VpnRecoveryHint {
        // optString yields "" for a missing field and "null" for a JSON null, so both count as no
        // generation.
        val generation = json.optString("credentialGeneration").takeIf { it.isNotEmpty() && it != "null" }
        val controlVersion = json.optInt("vpnControlVersion")
        val action = json.optString("recoveryAction")
        val reason = json.optString("recoveryReason")
        // optInt falls back to 0 when retryAfterSeconds is missing or not a number.
        val hint = VpnRecoveryHint(action, reason, json.optInt("retryAfterSeconds", 0))
        if (controlVersion != 1) {
            return VpnRecoveryHint()
        }
        if (action == "reconnect" && (generation == null || generation == currentGeneration)) {
            return VpnRecoveryHint()
        }
        return hint
    }

    /**
     * Returns without a request when no session is stored for the device or the stored value is
     * not 32 hex characters.
     */
    fun disconnect(context: Context, client: ManagementClient) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = client.device
        val stored = prefs.getString(key, null) ?: return
        val session = stored.takeIf { md5.matches(it) } ?: return
        val body = JSONObject().put("session", session)
        body.put("protocol", "openvpn")
        client.postJson("vpn-device.php?op=disconnect", body, 30_000)
        // Runs only after postJson returns, so a throwing request leaves the entry for a later
        // release; check throws IllegalStateException if the commit fails.
        check(prefs.edit().remove(key).commit())
    }

    /**
     * Cancels the previous connect and reconnect jobs, then launches two jobs that share one
     * SessionTimer and one VpnStateCheck.
     */
    fun startSession(
        client: ManagementClient,
        session: String,
        sessionEndMs: Long,
        minimumIntervalMs: Long,
        certificate: String?,
    ) {
        connectJob?.cancel()
        reconnectJob?.cancel()
        val attempt = SessionTimer()
        // The timer starts from the current elapsed time.
        attempt.lastTimestamp = ElapsedRealtimeFunction.elapsedRealtime()
        // The probe gets both the original end time and this mutable box that holds it.
        val endMs = Ref.LongRef().apply { element = sessionEndMs }
        val gate = VpnStateCheck(minimumIntervalMs)

        reconnectJob = scope.launch {
            ActivityCoroutine.waitSilence(attempt, gate, minimumIntervalMs)
        }
        connectJob = scope.launch {
            ProbeCoroutine(attempt, sessionEndMs, gate, minimumIntervalMs, client, session, certificate, endMs)(this)
        }
    }

    /**
     * A CancellationException ends a coroutine as cancelled rather than failed, so an outdated
     * operation stops quietly.
     */
    fun ensureActive(isActive: () -> Boolean) {
        if (!isActive()) {
            throw CancellationException("Obsolete VPN operation")
        }
    }

    /**
     * Stores the button under key, replacing any earlier map entry with that key, and appends it
     * to the layout with a 6 dp bottom gap.
     */
    fun addButton(
        activity: HomeActivity,
        buttons: LinkedHashMap<String, Button>,
        layout: LinearLayout,
        key: String,
        label: String,
        icon: String = "",
        onClick: () -> Unit,
    ) {
        val button = DialogViews.createButton(activity, R.string.vpn_trial_choose, onClick)
        button.text = if (icon.isEmpty()) label else "$icon  $label"
        // The description is the bare label, so a screen reader does not read the emoji icon.
        button.contentDescription = label
        button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        buttons[key] = button
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        params.bottomMargin = DialogViews.dpToPx(activity, 6)
        layout.addView(button, params)
    }

    fun startVpn(activity: ThemedBaseActivity, context: Context, location: Location, autoStart: Boolean) {
        // Weakly held, so the stored retry callback does not keep a finished activity in memory.
        val activityRef = WeakReference(activity)
        val callback: () -> Unit = { retryVpnStart(activityRef, context, location) }
        appContext = context.applicationContext
        pendingLocation = location
        pendingAutoStart = autoStart
        startAttempt = 0
        startCallback = callback
        val controller = sessionManager
        // Cancel, activation, generation bump and launch happen as one step for any other code
        // that locks the same controller.
        synchronized(controller) {
            controller.activeJob?.cancel()
            controller.active = true
            controller.generation += 1
            val generation = controller.generation
            controller.tokenCounter.incrementAndGet()
            controller.activeJob = scope.launch { controller.runLoop(generation) }
        }
        try {
            ContextCompat.startForegroundService(context, Intent(context, GrnOpenVpnService::class.java))
        } catch (e: RuntimeException) {
            sessionManager.stop("permission")
        }
    }

    /**
     * The start callback: starts the VPN again for the same location while the activity that chose
     * it is still there. The attempt count is kept, so the next try moves on to the location's next
     * server (VpnController.startVpn rotates by it).
     */
    fun retryVpnStart(activityRef: WeakReference<ThemedBaseActivity>, context: Context, location: Location) {
        val activity = activityRef.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        // startVpn resets startAttempt to 0, so the count is saved here and restored below.
        val attempt = startAttempt
        startVpn(activity, context, location, false)
        startAttempt = attempt
    }

    /**
     * Home's refresh of the VPN state (on creation, and on resume at most once a minute until a
     * VPN start has initialized it): sessions left from an earlier run are released again while
     * nothing holds the VPN.
     */
    fun refresh(context: Context) = resumeIfNeeded(context.applicationContext)

    /** The shield button on Home takes the same tinted shield icon as the status line. */
    fun bindTrialButton(activity: HomeActivity, button: Button) = applyShieldIcon(activity, button)

    /**
     * The QA access key that Home restores from noBackup/grn-vpn-qa/access. Only a key of 64
     * lowercase hex characters is taken; anything else leaves the held key as it was.
     */
    object accessKeys {
        // Volatile so a key restored on one thread is visible to readers on others.
        @Volatile
        var key: String? = null

        fun restore(token: String) {
            if (sha256.matches(token)) key = token
        }
    }

    /**
     * Matching is case-sensitive; a code found in no set maps to OTHER.
     */
    fun regionFor(countryCode: String): ConnectionEvent =
        countryServers.entries.firstOrNull { it.value.contains(countryCode) }?.key ?: ConnectionEvent.OTHER

    /**
     * Only two uppercase letters A-Z give a flag; "de" or "DEU" return "". Example: 'D' (68) +
     * 127397 = 127465, which is U+1F1E9.
     */
    fun flagEmoji(countryCode: String): String {
        if (countryCode.length != 2) {
            return ""
        }
        if (countryCode.any { it < 'A' || it > 'Z' }) {
            return ""
        }
        // Shift each letter A-Z to its regional indicator symbol.
        val codePoints = countryCode.map { it.code + 127397 }.toIntArray()
        // Each code point above U+FFFF becomes a surrogate pair, so "DE" gives a four-char string.
        return String(codePoints, 0, codePoints.size)
    }

    fun countryName(countryCode: String, locale: Locale): String {
        if (countryCode.isEmpty()) {
            return ""
        }
        // Locale.Builder.setRegion throws IllformedLocaleException for a region that is neither
        // two letters nor three digits; the empty code is handled above.
        return Locale.Builder().setRegion(countryCode).build().getDisplayCountry(locale)
    }

    fun toRecovery(
        recovery: ManagementException,
        initialConnection: Boolean,
    ): VpnRecoveryHint {
        // A server-sent action takes priority. Otherwise 401 and 409 always stop, while 403 stops
        // only when this is not the initial connection, because && binds before ||. Example:
        // initial connection with 403 gives "none".
        val action = recovery.recoveryAction.ifEmpty {
            if (recovery.statusCode == 401 || recovery.statusCode == 409 ||
                !initialConnection && recovery.statusCode == 403
            ) {
                "stop"
            } else {
                "none"
            }
        }
        // With no server reason, the error code is used.
        val reason = recovery.recoveryReason.ifEmpty { recovery.errorCode }
        return VpnRecoveryHint(action, reason, recovery.retryAfterSeconds)
    }

    fun createStatusView(activity: ThemedBaseActivity): TextView {
        val view = DialogViews.createTextView(activity, "", 12f, DialogViews.hintColor)
        // The tag lets other code find this view in the hierarchy.
        view.tag = "vpn_connection_status"
        view.isFocusable = false
        // Applied after createTextView sets the colour, because the icon tint copies the text
        // colours.
        applyShieldIcon(activity, view)
        view.setPadding(
            DialogViews.dpToPx(activity, 8),
            DialogViews.dpToPx(activity, 4),
            DialogViews.dpToPx(activity, 8),
            DialogViews.dpToPx(activity, 4),
        )
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // Launched in the activity's lifecycleScope, so collection ends when the activity is
        // destroyed.
        activity.lifecycleScope.launch { trialState.collect(StateCollector(view, activity, 8)) }
        return view
    }

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Example: "Paris" with "FR" in an English locale gives "Paris · France"; an empty or blank
     * country name leaves the title alone.
     */
    fun withCountry(title: String, code: String): String {
        val countryName = countryName(code, Locale.getDefault()).takeUnless { it.isBlank() }
        return if (countryName != null) "$title \u00b7 $countryName" else title
    }

    fun createBackend(context: Context): ManagementClient {
        File(context.noBackupFilesDir, BACKEND_FILE)
        val store = DeviceStore(context, 0)
        // The client is built from the device MAC and the portal owner read from DeviceStore.
        return ManagementClient(store.deviceIdentity().mac, store.portalOwner())
    }

    /**
     * Synchronized so two refreshes cannot both see no running job and launch two release loops. A
     * loop starts only when the controller is inactive, stored sessions remain, the service is not
     * running, no trial location is set, and no earlier loop is still active.
     */
    @Synchronized
    fun resumeIfNeeded(context: Context) {
        if (!sessionManager.active && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.isNotEmpty()) {
            if (!GrnOpenVpnService.isRunning() && trialState.value.location == null) {
                val job = autoConnectJob
                if (job == null || !job.isActive) {
                    autoConnectJob = scope.launch { ActivityCoroutine.vpnReleaseLoop(this, context) }
                }
            }
        }
    }

    fun rewriteUrl(address: String): String {
        var result = address
        if (trialState.value.location != null) {
            // During a trial the fixed es endpoint is served through the line host.
            val uri = runCatching { URI(address) }.getOrNull()
            if (uri != null) {
                val scheme = uri.scheme
                if (scheme != null &&
                    (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) &&
                    uri.rawUserInfo == null &&
                    uri.host.equals("es.relay1.example", ignoreCase = true)
                ) {
                    val length = scheme.length
                    // Host follows "://" and is 17 characters long.
                    result = address.replaceRange(length + 3, length + 20, "line.relay1.example").toString()
                }
            }
        }
        return result
    }

    fun applyShieldIcon(activity: ThemedBaseActivity, view: TextView) {
        // mutate() gives this view its own drawable state, so setting bounds and tint does not
        // change other users of the shared icon.
        val icon = activity.getDrawable(R.drawable.ic_vpn_shield)?.mutate()
        icon?.setBounds(0, 0, DialogViews.dpToPx(activity, 16), DialogViews.dpToPx(activity, 16))
        view.setCompoundDrawablesRelative(icon, null, null, null)
        view.compoundDrawablePadding = DialogViews.dpToPx(activity, 5)
        // The tint follows the view's text colour list, including its state colours.
        view.compoundDrawableTintList = view.textColors
    }

    /**
     * Adds a hint-coloured title and a bold 20 sp value showing the pending text, and returns the
     * value view so the caller can fill it in later.
     */
    fun addMetric(activity: HomeActivity, layout: LinearLayout, titleRes: Int): TextView {
        val title = activity.getString(titleRes)
        layout.addView(DialogViews.createTextView(activity, title, 14f, DialogViews.hintColor))
        val pending = activity.getString(R.string.vpn_trial_metric_pending)
        val value = DialogViews.createBodyText(activity, pending, 20f, 4)
        value.setTypeface(value.typeface, Typeface.BOLD)
        layout.addView(value)
        return value
    }

    fun addColumn(activity: HomeActivity, parent: LinearLayout, horizontal: Boolean): LinearLayout {
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        // In a horizontal parent, zero width with weight 1 makes columns share the width equally;
        // in a vertical one each column takes the full width.
        val params = LinearLayout.LayoutParams(
            if (horizontal) 0 else LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            if (horizontal) 1f else 0f,
        )
        // The 8 dp gap goes after each column: at the end edge in a row, below it in a stack.
        val spacing = DialogViews.dpToPx(activity, 8)
        if (horizontal) {
            params.marginEnd = spacing
        } else {
            params.bottomMargin = spacing
        }
        parent.addView(column, params)
        return column
    }
}
