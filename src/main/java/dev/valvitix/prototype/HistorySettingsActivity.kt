/*
 * Builds a scrollable settings screen with one card per history category (TV, movies, series, and
 * a section with a null type tagged history_all), each holding a clear button over a hint,
 * followed by notices, a hidden status line and a back button. Each section button is tagged,
 * collected in sectionButtons and given a HistoryClearClickListener that receives this activity,
 * the content type, the label and confirmation strings and the button itself. Once the layout is
 * set, a coroutine collects the view model's state into a HistoryStatusCollector bound to this
 * activity. onStop dismisses whatever dialog is held in the dialog field.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import kotlinx.coroutines.launch
import app.backup.ContentType
import app.ui.AppStateViewModel
import app.ui.HistoryClearClickListener
import app.ui.HistoryStatusCollector
import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity

class HistorySettingsActivity : ThemedBaseActivity() {
    /**
     * Held as the Lazy itself rather than delegated with by, so callers go through .value to reach
     * the AppStateViewModel.
     */
    @JvmField val viewModel = viewModels<AppStateViewModel>()
    /**
     * Public slot for the currently shown dialog; onStop dismisses it and sets it to null, so no
     * dialog outlives the visible screen.
     */
    @JvmField var dialog: AlertDialog? = null
    /**
     * Assigned in onCreate before the state collector is launched; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var historyStatus: TextView
    /**
     * Filled by addSection in call order: TV, movies, series, then the all-history button.
     */
    val sectionButtons = mutableListOf<Button>()

    /**
     * True only while the activity is neither finishing nor destroyed and its lifecycle is at
     * least RESUMED; after onPause the state is STARTED, so this returns false.
     */
    fun isActiveAndResumed(): Boolean =
        !isFinishing && !isDestroyed &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The background is set to null so the ScrollView's StyleBackgroundDrawable shows through
        // behind the content.
        val content = DialogViews.createRootLayout(this).apply { background = null }
        DialogViews.addBottomSpaced(content, DialogViews.createBodyText(
            this, getString(R.string.history_settings_title), 26f
        ).apply { DialogViews.makeHeading(this) })
        DialogViews.addBottomSpaced(content, DialogViews.createTextView(
            this, getString(R.string.history_settings_intro), 14f, DialogViews.hintColor
        ))
        addSection(content, ContentType.TV, R.string.history_settings_tv,
            R.string.history_settings_tv_hint, R.string.history_settings_tv_confirm, "history_tv")
        addSection(content, ContentType.MOVIES, R.string.history_settings_movies,
            R.string.history_settings_movies_hint, R.string.history_settings_movies_confirm, "history_movies")
        addSection(content, ContentType.SERIES, R.string.history_settings_series,
            R.string.history_settings_series_hint, R.string.history_settings_series_confirm, "history_series")
        // A null ContentType is passed for the section that covers all history, and its label
        // reuses history_clear_title.
        addSection(content, null, R.string.history_clear_title,
            R.string.history_settings_all_hint, R.string.history_clear_confirm, "history_all")
        DialogViews.addBottomSpaced(content, DialogViews.createTextView(
            this, getString(R.string.history_settings_unclassified), 14f, DialogViews.hintColor
        ))
        DialogViews.addBottomSpaced(content, DialogViews.createTextView(
            this, getString(R.string.history_clear_resume_notice), 14f, DialogViews.hintColor
        ))
        // Starts empty and GONE; the polite live region makes accessibility services announce
        // later text changes without interrupting current speech.
        historyStatus = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        DialogViews.addBottomSpaced(content, historyStatus)
        DialogViews.addBottomSpaced(content, DialogViews.createButton(
            this, R.string.display_settings_back, { finish() }
        ).apply { DialogViews.styleButton(this, true) })

        val scrollView = ScrollView(this).apply {
            // The ScrollView itself takes no focus, leaving D-pad focus to the buttons inside
            // content.
            isFocusable = false
            background = StyleBackgroundDrawable(this@HistorySettingsActivity, NavTarget.SECTIONS)
            addView(content)
        }
        setContentView(scrollView)
        // The collector runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            // The section buttons are disabled and the status line shows while a clear runs.
            viewModel.value.state.collect(HistoryStatusCollector(1, this@HistorySettingsActivity))
        }
    }

    override fun onStop() {
        // Dismissed before super.onStop and then set to null, so the stale reference is dropped
        // along with the dialog.
        dialog?.dismiss()
        dialog = null
        super.onStop()
    }

    private fun addSection(
        parent: LinearLayout, type: ContentType?, labelRes: Int, hintRes: Int, confirmRes: Int, tag: String
    ) {
        // Created with an empty click action; the setOnClickListener call below replaces whatever
        // listener the button holds.
        val button = DialogViews.createButton(this, labelRes, {})
        // The tag, for example history_movies, identifies each section button independently of its
        // label text.
        button.tag = tag
        button.setOnClickListener(HistoryClearClickListener(this, type, labelRes, confirmRes, button))
        sectionButtons.add(button)
        // The card stacks the button over its hint and is itself bottom-spaced in parent, so
        // sections appear in the order addSection is called.
        DialogViews.addBottomSpaced(parent, DialogViews.createCard(this).apply {
            DialogViews.addBottomSpaced(this, button)
            DialogViews.addBottomSpaced(this, DialogViews.createTextView(
                this@HistorySettingsActivity, getString(hintRes), 14f, DialogViews.hintColor
            ))
        })
    }

    companion object {
        /** Read by HistoryClearClickListener; unused otherwise. */
        const val DEFAULT_CODE = 0
    }
}
