/*
 * Builds the edition screen entirely in code and keeps it in step with the license view model's
 * state flow. onCreate creates every view and hides or disables the paid-plan panel, restore and
 * retry. It then collects viewModelState while the activity is at least STARTED, and each emitted
 * state sets those views' visibility, enabled flags, texts and message. A license refresh is
 * launched once on creation, and onResume polls again each time the screen returns. The restore
 * and retry buttons act only through the presenter, so their results reach the views through the
 * same flow.
 */
package dev.valvitix.prototype

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import com.valvitix.direct.R

import kotlinx.coroutines.launch

import app.license.LicenseViewModel

import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity

/**
 * Edition choice screen: the free entry and the paid plans.
 */
class EditionActivity : ThemedBaseActivity() {

    /**
     * Assigned first thing in onCreate; onResume uses it too, which is safe only because onCreate
     * always runs before onResume.
     */
    private lateinit var presenter: LicenseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A provider keyed on this activity returns the same view model after a configuration
        // change, so its state and poller outlive a rotation.
        presenter = ViewModelProvider(this)[LicenseViewModel::class.java]

        val root = DialogViews.createRootLayout(this)

        val title = DialogViews.createBodyText(this, getString(R.string.edition_title), 26f)
        DialogViews.makeHeading(title)
        DialogViews.addBottomSpaced(root, title)

        val free = DialogViews.createBodyText(this, getString(R.string.edition_free), 18f)
        DialogViews.makeHeading(free)
        DialogViews.addBottomSpaced(root, free)

        // The free list limit is read once, at creation, from the current data store decision; a
        // later change is not shown until the screen is recreated.
        val freeDetail = DialogViews.createTextView(
            this, getString(R.string.edition_free_detail, (application as GrnApplication).dataStore.current().freeListLimit),
            16f, DialogViews.hintColor
        )
        DialogViews.addBottomSpaced(root, freeDetail)

        val notConfigured = DialogViews.createTextView(
            this, getString(R.string.edition_not_configured), 16f, DialogViews.hintColor
        )
        // A polite live region makes screen readers announce each new message without interrupting
        // what they are reading.
        notConfigured.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        DialogViews.addBottomSpaced(root, notConfigured)
        notConfigured.visibility = View.GONE

        DialogViews.addBottomSpaced(root, DialogViews.createTextView(
            this, getString(R.string.direct_license_help), 16f, DialogViews.hintColor
        ))

        DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.direct_web_manage) {
            DirectEditionLinks.openManage(this@EditionActivity)
        })

        // The paid plans stay hidden until the license state shows them.
        val checkoutPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The empty click handler is a placeholder; the state collector installs the real checkout
        // listener and enables the button only when paidCheckout is true.
        val buySubscription = DialogViews.createButton(this, R.string.edition_annual) { }
        buySubscription.isEnabled = false
        val buyLifetime = DialogViews.createButton(this, R.string.edition_permanent) { }
        buyLifetime.isEnabled = false
        val ratePlan = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor)
        val restoreInfo = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor)
        DialogViews.addBottomSpaced(checkoutPanel, buySubscription)
        DialogViews.addBottomSpaced(checkoutPanel, ratePlan)
        DialogViews.addBottomSpaced(checkoutPanel, buyLifetime)
        DialogViews.addBottomSpaced(checkoutPanel, restoreInfo)
        checkoutPanel.visibility = View.GONE
        DialogViews.addBottomSpaced(root, checkoutPanel)

        // The collector enables restore only while the device is linked and no poll is running, so
        // a tap during a poll does nothing.
        val restore = DialogViews.createButton(this, R.string.edition_restore) { presenter.poller.poll() }
        restore.isEnabled = false
        val retry = DialogViews.createButton(this, R.string.retry) {
            // Launched in the view model's scope rather than the activity's, so a refresh already
            // started still finishes if the activity is destroyed.
            presenter.viewModelScope.launch { presenter.refreshIfNeeded() }
        }
        retry.isEnabled = false
        restore.visibility = View.GONE
        retry.visibility = View.GONE
        DialogViews.addBottomSpaced(root, restore)
        DialogViews.addBottomSpaced(root, retry)

        val back = DialogViews.createButton(this, R.string.display_settings_back) { finish() }
        root.addView(
            back,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        setContentView(ScrollView(this).apply {
            // The scroll view itself takes no focus, so key navigation lands on the buttons inside
            // it.
            isFocusable = false
            background = StyleBackgroundDrawable(this@EditionActivity, NavTarget.SECTIONS)
            addView(root)
        })

        lifecycleScope.launch {
            // Collection stops when the activity stops and resumes on start, so the views are not
            // touched while the screen is hidden.
            presenter.viewModelState.flowWithLifecycle(
                lifecycle, Lifecycle.State.STARTED
            ).collect { state ->
                // Retry exists only when the check has failed.
                retry.isEnabled = state.checkError != null
                // Visibility comes from EditionActionState.showRetry, while the enabled flag above
                // depends only on a non-null checkError.
                retry.visibility =
                    if (EditionActionState.showRetry(checkError = state.checkError)) View.VISIBLE
                    else View.GONE
                freeDetail.visibility = if (state.checkError == null) View.VISIBLE else View.GONE
                checkoutPanel.visibility = if (state.paidCheckout) View.VISIBLE else View.GONE
                ratePlan.visibility = if (state.paidCheckout) View.VISIBLE else View.GONE
                // The detail text follows edition: LIFETIME and SUBSCRIPTION get their own plan
                // text, and any other value, null included, gets the general plans text.
                ratePlan.setText(when (state.edition) {
                    BillingState.LIFETIME -> R.string.edition_permanent_detail
                    BillingState.SUBSCRIPTION -> R.string.edition_annual_detail
                    else -> R.string.edition_plans_detail
                })
                restoreInfo.visibility = if (state.paidCheckout) View.VISIBLE else View.GONE
                restore.visibility = if (state.deviceLinked) View.VISIBLE else View.GONE
                restore.isEnabled = state.deviceLinked && !state.polling
                buySubscription.isEnabled = state.paidCheckout
                // The listeners are replaced on every emission; each one always opens checkout for
                // its fixed plan.
                buySubscription.setOnClickListener {
                    DirectEditionLinks.openCheckout(this@EditionActivity, BillingState.SUBSCRIPTION)
                }
                buyLifetime.isEnabled = state.paidCheckout
                buyLifetime.setOnClickListener {
                    DirectEditionLinks.openCheckout(this@EditionActivity, BillingState.LIFETIME)
                }
                restoreInfo.text = getString(R.string.edition_restore_detail, LicenseEndpoints.BASE_URL)

                // The first true branch wins: blocked, then holding, then a check error, then an
                // active plan. A state with checkError SERVER and state LIFETIME therefore shows
                // the server error, not the active text. This uses state.state, while the detail
                // text above uses state.edition.
                val message = when {
                    state.blocked -> getString(R.string.multi_license_blocked)
                    state.holding -> getString(R.string.edition_holding)
                    // Only SERVER gets the server message; every other non-null error shows the
                    // network message.
                    state.checkError != null -> when (state.checkError) {
                        LicenseCheckError.SERVER -> getString(R.string.license_check_error_server)
                        else -> getString(R.string.license_check_error_network)
                    }
                    state.state == BillingState.LIFETIME -> getString(R.string.edition_active)
                    // A subscription shows the active text and the annual plan detail on a second
                    // line.
                    state.state == BillingState.SUBSCRIPTION ->
                        getString(R.string.edition_active) + "\n" + getString(R.string.edition_annual_detail)
                    else -> null
                }
                // A null message empties the text and hides the view.
                notConfigured.text = message ?: ""
                notConfigured.visibility = if (message != null) View.VISIBLE else View.GONE
            }
        }

        // One license check on entry.
        presenter.viewModelScope.launch { presenter.refreshIfNeeded() }
    }

    override fun onResume() {
        super.onResume()
        // Poll the license state whenever the screen comes back to the foreground.
        presenter.poller.poll()
    }

}
