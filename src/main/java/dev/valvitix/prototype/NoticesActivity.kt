package dev.valvitix.prototype

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import kotlinx.coroutines.launch
import ui.DialogHelper
import app.ui.FocusScrollView
import app.ui.LoadingSpinnerView
import app.ui.ThemedBaseActivity
import ui.addBottomSpaced

class NoticesActivity : ThemedBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = DialogHelper.createRootLayout(this)
        content.addBottomSpaced(DialogHelper.createBodyText(
            this, getString(R.string.notices_title), 26f
        ).apply { DialogHelper.makeHeading(this) })

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addBottomSpaced(DialogHelper.createBodyText(
            this, getString(R.string.notices_service_title), 18f
        ).apply { DialogHelper.makeHeading(this) })
        body.addBottomSpaced(DialogHelper.createTextView(
            this, getString(R.string.notices_service_body), 16f, DialogHelper.getHintColor()
        ))
        body.addBottomSpaced(DialogHelper.createBodyText(
            this, getString(R.string.notices_data_title), 18f
        ).apply { DialogHelper.makeHeading(this) })
        body.addBottomSpaced(DialogHelper.createTextView(
            this, getString(R.string.notices_data_body), 16f, DialogHelper.getHintColor()
        ))
        body.addBottomSpaced(DialogHelper.createButton(this, R.string.notices_service_link, {
            openExternalUrl(
                this, R.string.xtream_service_website_url,
                R.string.xtream_service_browser_failed
            )
        }))
        body.addBottomSpaced(DialogHelper.createBodyText(
            this, getString(R.string.notices_components_title), 18f
        ).apply { DialogHelper.makeHeading(this) })

        val loadingText = DialogHelper.createTextView(
            this, getString(R.string.notices_loading), 16f, DialogHelper.getHintColor()
        )
        val loadingSpinner = LoadingSpinnerView(this, 40, showError = false)
        body.addBottomSpaced(loadingSpinner)
        body.addBottomSpaced(loadingText)

        val backButton = DialogHelper.createButton(this, R.string.display_settings_back, { finish() })
        val readingScroll = FocusScrollView(this).apply {
            id = R.id.notices_reading_scroll
            addView(body)
            setFocusFallback { backButton.requestFocus() }
        }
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
        lifecycleScope.launch {
            loadNotices(loadingSpinner, loadingText)
        }
    }
}
