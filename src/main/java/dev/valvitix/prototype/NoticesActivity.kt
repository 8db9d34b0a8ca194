/*
 * Builds a notices screen from headed text sections, a link button and a loading area, then hands
 * the spinner and loading text to TaskRunner.loadNotices in a coroutine. The root column holds the
 * page heading, a scroll area with the body column, and a back button below it. The spinner and
 * text are created before the coroutine starts, so the loader receives the same view instances
 * that are already attached to the screen.
 */
package dev.valvitix.prototype

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import kotlinx.coroutines.launch
import app.ui.DialogViews
import app.ui.FocusScrollView
import app.ui.LoadingSpinnerView
import app.ui.NoticesAction
import app.ui.ThemedBaseActivity
import app.flow2.TaskRunner

class NoticesActivity : ThemedBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = DialogViews.createRootLayout(this)
        DialogViews.addBottomSpaced(content, DialogViews.createBodyText(
            this, getString(R.string.notices_title), 26f
        ).apply { DialogViews.makeHeading(this) })

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        DialogViews.addBottomSpaced(body, DialogViews.createBodyText(
            this, getString(R.string.notices_service_title), 18f
        ).apply { DialogViews.makeHeading(this) })
        DialogViews.addBottomSpaced(body, DialogViews.createTextView(
            this, getString(R.string.notices_service_body), 16f, DialogViews.hintColor
        ))
        DialogViews.addBottomSpaced(body, DialogViews.createBodyText(
            this, getString(R.string.notices_data_title), 18f
        ).apply { DialogViews.makeHeading(this) })
        DialogViews.addBottomSpaced(body, DialogViews.createTextView(
            this, getString(R.string.notices_data_body), 16f, DialogViews.hintColor
        ))
        DialogViews.addBottomSpaced(body, DialogViews.createButton(this, R.string.notices_service_link, NoticesAction(this, 0)))
        DialogViews.addBottomSpaced(body, DialogViews.createBodyText(
            this, getString(R.string.notices_components_title), 18f
        ).apply { DialogViews.makeHeading(this) })

        // These views are kept as locals rather than added inline, because the same references are
        // passed to loadNotices once the layout is set.
        val loadingText = DialogViews.createTextView(
            this, getString(R.string.notices_loading), 16f, DialogViews.hintColor
        )
        val loadingSpinner = LoadingSpinnerView(this, 40, false)
        DialogViews.addBottomSpaced(body, loadingSpinner)
        DialogViews.addBottomSpaced(body, loadingText)

        val backButton = DialogViews.createButton(this, R.string.display_settings_back, { finish() })
        // The focus fallback sends focus to the back button, which lies outside this scroll view,
        // whenever the scroll view has no focus target of its own.
        val readingScroll = FocusScrollView(this).apply {
            id = R.id.notices_reading_scroll
            addView(body)
            setFocusFallback { backButton.requestFocus() }
        }
        // A height of 0 with weight 1 gives the scroll area whatever height the column has left,
        // so the back button added next always stays on screen below it.
        content.addView(readingScroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        content.addView(
            backButton,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        setContentView(content)
        // Launched in lifecycleScope, so the loading work is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            TaskRunner().loadNotices(this@NoticesActivity, loadingSpinner, loadingText)
        }
    }

    companion object {
        /** Read by ButtonFocusAction; unused otherwise. */
        const val DEFAULT_CODE = 0
        /** Read by NoticesAction; unused otherwise. */
        const val DEFAULT_VALUE = 0
    }
}
