/*
 * Builds a static help screen entirely in onCreate, with nothing loaded asynchronously. A title
 * sits above a scrolling column containing a support section, fixed title/body sections, a notices
 * button and a version line. The back button sits outside the scroll area, and the scroll view
 * uses it as its focus fallback.
 */
package dev.valvitix.prototype

import android.os.Bundle
import android.widget.LinearLayout
import app.support.EmailSupportListener
import app.ui.ButtonFocusAction
import app.ui.FocusScrollView
import app.ui.HelpActionFunction
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.ui.DialogViews.addBottomSpaced
import app.ui.DialogViews.createBodyText
import app.ui.DialogViews.createButton
import app.ui.DialogViews.createRootLayout
import app.ui.DialogViews.createTextView
import app.ui.DialogViews.hintColor
import app.ui.DialogViews.makeHeading
import com.valvitix.direct.R

class HelpActivity : ThemedBaseActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = createRootLayout(this)
        root.background = StyleBackgroundDrawable(this, NavTarget.SECTIONS)
        val titleView = createBodyText(this, getString(R.string.help_title), 26.0f, 4)
        makeHeading(titleView)
        addBottomSpaced(root, titleView)
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        // The address is read once and used both in the support body text and by the email
        // listener.
        val supportEmail = getString(R.string.help_support_email)
        val supportTitle = createBodyText(this, getString(R.string.help_support_title), 18.0f, 4)
        makeHeading(supportTitle)
        addBottomSpaced(content, supportTitle)
        addBottomSpaced(content, createTextView(this, getString(R.string.help_support_body, supportEmail), 16.0f, hintColor))
        addBottomSpaced(content, createButton(this, R.string.help_contact_support, EmailSupportListener(supportEmail, this)))
        // Section order on screen follows this array.
        val sections = arrayOf(
            Pair(R.string.help_import_title, R.string.help_import_body),
            Pair(R.string.help_watch_title, R.string.help_watch_body),
            Pair(R.string.help_favourites_title, R.string.help_favourites_body),
            Pair(R.string.help_series_title, R.string.help_series_body),
            Pair(R.string.help_data_title, R.string.help_data_body),
            Pair(R.string.help_parental_title, R.string.help_parental_body),
            Pair(R.string.help_device_title, R.string.help_device_body),
            Pair(R.string.help_free_title, R.string.help_free_body)
        )
        for (section in sections) {
            val titleRes = section.first
            val bodyRes = section.second
            val title = createBodyText(this, getString(titleRes), 18.0f, 4)
            makeHeading(title)
            addBottomSpaced(content, title)
            // Only the import and free bodies take a format argument, the support URL of the
            // remote policy; the others are formatted without arguments.
            val body = if (bodyRes == R.string.help_import_body || bodyRes == R.string.help_free_body) {
                getString(bodyRes, (application as GrnApplication).updater.policyHolder.value.policy.supportUrl)
            } else {
                getString(bodyRes)
            }
            addBottomSpaced(content, createTextView(this, body, 16.0f, hintColor))
        }
        // HelpActionFunction receives a different index from the back button (0 here, 1 for back).
        addBottomSpaced(content, createButton(this, R.string.notices_title, HelpActionFunction(this, 0)))
        addBottomSpaced(content, createTextView(this, getString(R.string.help_version, "1.2.0-web"), 14.0f, hintColor))
        val backButton = createButton(this, R.string.display_settings_back, HelpActionFunction(this, 1))
        val scrollView = FocusScrollView(this)
        // Android saves and restores a view's state only for views with an id, so this scroll view
        // gets a fixed one.
        scrollView.setId(R.id.help_reading_scroll)
        scrollView.addView(content)
        scrollView.setFocusFallback(ButtonFocusAction(backButton, 0))
        // Height 0 with weight 1 makes the scroll area fill the space above the back button, which
        // keeps its own height and stays visible.
        root.addView(scrollView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        root.addView(backButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        setContentView(root)
    }

    companion object {
        const val UNSET_VALUE = 0
    }
}
