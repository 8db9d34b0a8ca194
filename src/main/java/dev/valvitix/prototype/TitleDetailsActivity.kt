/*
 * Shows a details screen for one catalog title and enables its open button only after the
 * selection passed in the intent is still valid. Each onStart calls startLoading, which checks the
 * selection on an IO thread through resolveSelection and then either shows an unavailable message
 * with a retry button or hands off to TaskRunner.loadTitleDetails. onStop cancels the running load
 * and resets the heading, details card and open button, so every time the screen is shown again it
 * validates from scratch. The three buttons pass their clicks to TitleDetailsCallbacks with
 * indices 0 (open), 1 (retry) and 2 (cancel).
 */
package dev.valvitix.prototype

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.background.ParentalLock
import app.flow2.TaskRunner
import app.home.SourceConfig
import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.Selection
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.ui.TitleDetailsCallbacks
import com.valvitix.direct.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TitleDetailsActivity : ThemedBaseActivity() {

  var loading = false

  // Kept private: a public property would clash with Activity.getTitle().
  private lateinit var title: TextView
  lateinit var status: TextView
  lateinit var information: LinearLayout
  lateinit var open: Button
  lateinit var retry: Button
  /**
   * Only one load runs at a time: startLoading and onStop both cancel the previous job.
   */
  var loadJob: Job? = null
  // The names ScreenCoroutine.openTitle uses for the status line and the open button.
  val statusView: TextView get() = status
  val openButton: Button get() = open
  // The name TaskRunner.loadTitleDetails uses for the heading.
  val titleView: TextView get() = title

  companion object {
    /** The title to open (TitleDetailsLoader, run by ScreenCoroutine kind 7), or null when it changed. */
    @JvmStatic
    fun resolveTitleDetails(activity: TitleDetailsActivity): Selection? = activity.resolveSelection()
  }

  /**
   * Returns the selected title only while the catalog generation, source,
   * channel, title identity and parental check still match the intent.
   */
  fun resolveSelection(): Selection? {
    val repository = (application as GrnApplication).repository
    val snapshot = repository.currentSnapshot()
    val generation = intent.getStringExtra("catalog_generation")
    // The intent's catalog generation must be present and must equal both the current snapshot's
    // generation and its source id; otherwise the result is null without looking up the channel.
    if (generation != null && snapshot.generation == generation
      && snapshot.sourceId == intent.getStringExtra("catalog_source_id")) {
      val channel = repository.findChannel(intent.getLongExtra("channel_id", -1L))
      // The channel must still exist and belong to the same generation, must be a movie or series,
      // must have the same unique key as the intent's title_identity, and must pass the parental
      // check. A channel of any other kind yields null.
      if (channel != null && repository.generationOf(intent.getLongExtra("channel_id", -1L)) == generation
        && setOf("movie", "series").contains(channel.kind)
        && channel.uniqueKey() == intent.getStringExtra("title_identity")
        && ParentalLock(this).isAllowed(channel.group, channel.adult)
        && repository.currentSnapshot() == snapshot) {
        return Selection(snapshot.source as SourceConfig, channel)
      }
    }
    return null
  }

  fun startLoading() {
    // The old job is cancelled and the views are reset before launching, so a stale load cannot
    // enable the open button or fill in the card after a retry.
    loadJob?.cancel()
    information.removeAllViews()
    open.isEnabled = false
    retry.visibility = View.GONE
    status.setText(R.string.title_details_loading)
    loadJob = lifecycleScope.launch {
      // The repository checks run off the main thread. The coroutine comes back to
      // lifecycleScope's main dispatcher before touching any views.
      val selection = withContext(Dispatchers.IO) { resolveSelection() }
      if (selection == null) {
        status.setText(R.string.title_details_unavailable)
        retry.visibility = View.VISIBLE
        return@launch
      }
      // The resolved selection is not kept; success clears the status, enables the open button
      // and loads the details (TaskRunner.loadTitleDetails resolves the title again).
      status.text = ""
      open.isEnabled = true
      TaskRunner().loadTitleDetails(this, this@TitleDetailsActivity)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val layout = DialogViews.createRootLayout(this)
    layout.background = StyleBackgroundDrawable(this, NavTarget.CATALOG)
    title = DialogViews.createBodyText(
      this, 
      getString(R.string.title_details_heading),
      26f)
    DialogViews.makeHeading(title)
    DialogViews.addBottomSpaced(layout, title)
    status = DialogViews.createTextView(
      this, 
      getString(R.string.title_details_loading),
      14f,
      DialogViews.hintColor)
    status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    DialogViews.addBottomSpaced(layout, status)
    information = DialogViews.createCard(this)
    DialogViews.addBottomSpaced(layout, information)
    open = DialogViews.createButton(this, 
      R.string.title_details_play,
      TitleDetailsCallbacks(this, 0)
      ).apply {
        isEnabled = false
        tag = "title_details_open"
      }
    DialogViews.addBottomSpaced(layout, open)
    retry = DialogViews.createButton(this, 
      R.string.retry,
      TitleDetailsCallbacks(this, 1)
      ).apply {
        visibility = View.GONE
        DialogViews.styleButton(this, true)
      }
    DialogViews.addBottomSpaced(layout, retry)
    DialogViews.addBottomSpaced(layout, DialogViews.createButton(this, 
      R.string.cancel,
      TitleDetailsCallbacks(this, 2)
      ).apply {
        DialogViews.styleButton(this, true)
      })
    setContentView(DialogViews.wrapInScrollView(this, layout))
  }

  override fun onStart() {
    super.onStart()
    // Starting the load here rather than in onCreate means every return to the foreground
    // validates the selection again.
    startLoading()
  }

  override fun onStop() {
    loadJob?.cancel()
    title.setText(R.string.title_details_heading)
    information.removeAllViews()
    open.isEnabled = false
    super.onStop()
  }
}
