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
import app.ui.ServiceInfoUpdater
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.ui.UiActionThunk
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
            this, "", 14f, DialogViews.hintColor
        ).also { DialogViews.addBottomSpaced(root, it) }
        val messageView = DialogViews.createBodyText(this, "", 16f)
            .also { DialogViews.addBottomSpaced(root, it) }
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createBodyText(this, getString(R.string.service_announcements), 18f)
                .also { DialogViews.makeHeading(it) }
        )
        val announcementsView = DialogViews.createTextView(
            this, "", 16f, DialogViews.hintColor
        ).also { DialogViews.addBottomSpaced(root, it) }
        // Version section: installed version, update status and the update,
        // support and refresh actions.
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createBodyText(this, getString(R.string.service_versions), 18f)
                .also { DialogViews.makeHeading(it) }
        )
        // The installed version shown is the fixed text passed here. The update check below
        // compares the recommended version instead.
        DialogViews.addBottomSpaced(
            root,
            DialogViews.createBodyText(
                this,
                getString(R.string.service_installed_version, "1.2.0-web"),
                16f
            )
        )
        val updateStatusView = DialogViews.createTextView(
            this, "", 16f, DialogViews.hintColor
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
            this, "", 15f, DialogViews.hintColor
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
        // The collection is tied to the activity lifecycle, so these view writes are cancelled once
        // the activity is destroyed. Every remote configuration state redraws the service texts.
        lifecycleScope.launch {
            application.updater.policyHolder.collect(
                ServiceInfoUpdater(messageView, statusView, this@ServiceInformationActivity, announcementsView, updateStatusView, supportButton)
            )
        }
    }
}
