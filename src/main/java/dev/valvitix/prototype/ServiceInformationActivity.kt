package dev.valvitix.prototype

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.lifecycleScope
import app.guide.GuideTask
import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.ServiceInfoAction
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.ui.UiActionThunk
import com.valvitix.direct.BuildConfig
import com.valvitix.direct.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Service information: the welcome message, announcements, installed
 * version, update status and support details.
 * Every control is built with the shared app/ui primitives ([DialogViews]).
 */
class ServiceInformationActivity : ThemedBaseActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the application object is not a GrnApplication.
        val application = this.application as GrnApplication
        val root = DialogViews.createRootLayout(this)
        // Screen heading + intro status text.
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createBodyText(this, getString(R.string.service_title), 26f)
                .also { DialogViews.makeHeading(it) }
        )
        val statusView = DialogViews.createTextView(
            this, "", 14f, DialogViews.getHintColor()
        ).also { DialogViews.addBottomSpaced(root, it) }
        val messageView = DialogViews.createBodyText(this, "", 16f)
            .also { DialogViews.addBottomSpaced(root, it) }
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createBodyText(this, getString(R.string.service_announcements), 18f)
                .also { DialogViews.makeHeading(it) }
        )
        val announcementsView = DialogViews.createTextView(
            this, "", 16f, DialogViews.getHintColor()
        ).also { DialogViews.addBottomSpaced(root, it) }
        // Version section: installed version, update status and the update,
        // support and refresh actions.
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createBodyText(this, getString(R.string.service_versions), 18f)
                .also { DialogViews.makeHeading(it) }
        )
        // The installed version shown is the fixed text passed here. The update check below
        // compares BuildConfig.VERSION_CODE instead.
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createBodyText(
                this,
                getString(R.string.service_installed_version, "1.2.0-web"),
                16f
            )
        )
        val updateStatusView = DialogViews.createTextView(
            this, "", 16f, DialogViews.getHintColor()
        ).also { DialogViews.addBottomSpaced(root, it) }
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createButton(
                this,
                R.string.direct_update_title,
                ServiceInfoAction(this, 0)
            )
        )
        val supportButton = DialogViews.createButton(
            this,
            R.string.service_support,
            UiActionThunk(application, this, 2)
        ).also { DialogViews.addBottomSpaced(root, it) }
        // The refresh result is announced via a live region.
        val refreshStatusView = DialogViews.createTextView(
            this, "", 15f, DialogViews.getHintColor()
        ).apply {
            // A polite live region lets screen readers announce refresh results without
            // interrupting speech in progress.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            // Starts hidden and takes no layout space.
            visibility = View.GONE
        }
        // The listener reads the button from this holder, which is filled
        // right after the button is created.
        val buttonHolder = Ref.ObjectRef<Button>()
        val refreshButton = DialogViews.createButton(
            this, R.string.service_refresh, GuideTask(
                buttonHolder, this, refreshStatusView, application, 5
            )
        ).also { buttonHolder.element = it }
        DialogViews.addBottomSpaced(root, refreshButton)
        DialogViews.addBottomSpaced(root, refreshStatusView)
        root.addView(
            DialogViews.createButton(
                this, R.string.display_settings_back,
                ServiceInfoAction(this, 1)
            ),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        val scrollView = ScrollView(this).apply {
            isFocusable = false
            background = StyleBackgroundDrawable(this@ServiceInformationActivity, NavTarget.SECTIONS)
            addView(root)
        }
        setContentView(scrollView)
        // The load is tied to the activity lifecycle, so these view writes are cancelled once the
        // activity is destroyed.
        lifecycleScope.launch {
            val envelope = application.loadCentralizedProfile()
            // A null envelope and an envelope without serviceInfo both take the unavailable
            // branch.
            val info = envelope?.serviceInfo
            if (info != null) {
                // A blank welcome message falls back to the centralized-mode text.
                messageView.text = info.welcomeMessage.takeIf { it.isNotBlank() }
                    ?: getString(R.string.centralized_mode_active)
                messageView.visibility = View.VISIBLE
                val announcements = info.announcements.joinToString("\n")
                // Announcements are shown one per line. An empty or all-blank list hides the view.
                if (announcements.isNotBlank()) announcementsView.text = announcements
                else announcementsView.visibility = View.GONE
                val minBuild = info.minSupportedAppVersion
                // Example: with minBuild 40 and VERSION_CODE 42, the status is current. With
                // VERSION_CODE 38, a non-blank updateMessage is shown; otherwise the
                // required-update text is formatted with 40 and 38.
                updateStatusView.text = when {
                    minBuild == null || BuildConfig.VERSION_CODE >= minBuild ->
                        getString(R.string.update_current)
                    info.updateMessage.isNotBlank() -> info.updateMessage
                    else -> getString(
                        R.string.service_update_required,
                        minBuild,
                        BuildConfig.VERSION_CODE
                    )
                }
                // The support label is overridden only when one is supplied.
                if (info.supportAction?.label?.isNotBlank() == true) {
                    supportButton.text = info.supportAction.label
                }
                // On success the intro status line is hidden. On failure it shows the unavailable
                // text instead.
                statusView.visibility = View.GONE
            } else {
                statusView.text = getString(R.string.service_unavailable)
                // Without a profile there is no minimum build to compare against, so the status
                // reads as current.
                updateStatusView.text = getString(R.string.update_current)
            }
        }
    }
}
