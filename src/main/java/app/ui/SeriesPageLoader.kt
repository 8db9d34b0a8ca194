package app.ui

import android.view.Gravity
import android.view.View
import androidx.lifecycle.Lifecycle
import app.backup.ChannelPage
import app.home.SourceChannel
import com.valvitix.direct.R
import dev.valvitix.prototype.SeriesActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads one page of a series into the activity and re-checks access after every background fetch,
 * because access can change while IO runs.
 */
class SeriesPageLoader(
  private val activity: SeriesActivity,
  private val seriesItem: SourceChannel,
  private val seriesKey: String,
  private val season: Int?,
  private val pageIndex: Long
) {
  suspend fun load() {
    try {
      if (!activity.isAllowed(seriesItem)) {
        activity.showLocked()
        return
      }
      val page = withContext(Dispatchers.IO) {
        EpisodeStagingTask(activity, seriesKey, pageIndex, season).run() as ChannelPage
      }
      // Re-check after the page fetch so rows for now-locked content are never shown.
      if (!activity.isAllowed(seriesItem)) {
        activity.showLocked()
        return
      }
      activity.pageOffset = page.offset
      // Old rows are cleared only after the access check, so a locked result leaves them for
      // showLocked to replace.
      activity.rows.removeAllViews()
      val episodes = page.rows.mapNotNull { row ->
        withContext(Dispatchers.IO) { activity.repository.findChannel(row.id) }?.also { episode ->
          // Protected content is checked while each persisted row is materialized.
          if (!activity.isAllowed(seriesItem)) {
            activity.showLocked()
            // This returns from load itself, not just the lambda, so nothing more is rendered once
            // access is lost.
            return
          }
        }?.let { episode -> row to episode }
      }
      val (resume, seriesFlag, favorite) = withContext(Dispatchers.IO) {
        SeriesLoadJob(activity, seriesItem, seriesKey, null).invokeSuspend(Unit) as Triple<ResumeSelection?, Boolean, Boolean>
      }
      // A stale route or stopped activity exits silently, with no lock or error screen.
      if (activity.series != seriesItem || activity.generation != seriesKey ||
        !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
      ) return
      if (!activity.isAllowed(seriesItem)) {
        activity.showLocked()
        return
      }
      if (!seriesFlag) {
        activity.showSourceChanged()
        return
      }
      activity.seriesTitle.text = seriesItem.name
      // Clears the status only when it still shows an earlier page failure, so other status text
      // stays.
      if (activity.status.text.toString() == activity.getString(R.string.series_page_failed)) activity.clearStatus()
      activity.favorite.setText(if (favorite) R.string.remove_favorite else R.string.add_favorite)
      activity.favorite.isEnabled = true
      activity.seasonsButton.isEnabled = true
      // List only allowed episodes whose scope and parent identity belong to this series.
      val renderedEpisodes = episodes
        .filter { (_, episode) ->
          activity.isAllowed(episode) && episode.scope.isNotEmpty() &&
            episode.kind == "episode" && episode.scope == seriesItem.scope &&
            episode.parent == seriesItem.parent.ifEmpty { seriesItem.uniqueKey() }
        }
      var rendered = 0
      renderedEpisodes.forEach { (row, episode) ->
        rendered++
        DialogViews.addBottomSpaced(activity.rows, DialogViews.createButton(activity, R.string.play, {
          activity.queueEpisode(row, episode)
        }).apply {
          // Tag the row so focus can be restored to this episode.
          tag = "series-episode:" + episode.uniqueKey()
          onFocusChangeListener = View.OnFocusChangeListener { _, focused -> if (focused) activity.lastFocusTag = "series-episode:" + episode.uniqueKey() }
          // Start-aligned label: episode title, then watch state.
          gravity = Gravity.START or Gravity.CENTER_VERTICAL
          var label = activity.formatEpisodeLabel(episode.season, episode.episode, episode.name)
          label += if (row.watched) " · " + activity.getString(R.string.watched) else if (row.resumePosition > 0) " · " + DialogViews.formatResumeTime(activity, row.resumePosition) else ""
          text = label
        })
      }
      if (rendered == 0) {
        // Use season-specific text when a season is selected.
        val message = season?.let { activity.getString(R.string.series_no_season_episodes, activity.seasonLabel(it)) } ?: activity.getString(R.string.series_no_episodes)
        DialogViews.addBottomSpaced(activity.rows, DialogViews.createTextView(activity, message, 16f, DialogViews.hintColor))
      }
      // Only expose paging for pages whose complete visible rows were loaded.
      val completePage = rendered == page.rows.size
      if (completePage && page.total > 0 && rendered > 0) {
        // For example, offset 20, 10 rendered and total 45 show rows 21 to 30 of 45.
        val range = activity.getString(R.string.page_count, page.offset + 1, page.offset + rendered, page.total)
        activity.pageSummary.text = activity.getString(R.string.series_episode_range, range)
        activity.pageSummary.visibility = View.VISIBLE
      }
      activity.previous.isEnabled = completePage && page.offset > 0
      // Total-aware paging disables next at the end.
      activity.next.isEnabled = completePage && page.offset + page.rows.size < page.total
      // Move focus off the pager when both buttons are disabled, then hide the
      // empty navigation row so it cannot receive ambiguous initial focus.
      if (!activity.previous.isEnabled && !activity.next.isEnabled && activity.episodePager.hasFocus()) activity.back.requestFocus()
      // Focus was moved first, because hiding a focused view would leave focus undefined.
      activity.episodePager.visibility =
        if (!activity.previous.isEnabled && !activity.next.isEnabled) View.GONE else View.VISIBLE
      // Drop the resume target when the route changed or any of its parts is no longer allowed.
      val allowedResume = resume?.takeIf { target ->
        activity.series == seriesItem && activity.generation == seriesKey &&
          activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
          activity.isAllowed(seriesItem) && activity.isAllowed(target.parent) &&
          activity.isAllowed(target.child)
      }
      // Set to null when no resume target survives, so no earlier selection carries over.
      activity.selectedEpisodeId = allowedResume?.row?.playbackId
      activity.resumeEpisode.visibility = if (allowedResume == null) View.GONE else View.VISIBLE
      if (allowedResume != null) {
        val resumeEpisode = allowedResume.child
        val episodeLabel = activity.formatEpisodeLabel(
          resumeEpisode.season, resumeEpisode.episode, resumeEpisode.name
        )
        activity.resumeEpisode.text = activity.getString(
          R.string.series_continue_episode, episodeLabel,
          DialogViews.formatResumeTime(activity, allowedResume.row.resumePosition)
        )
      }
      // Restore focus after page replacement, preferring the user's current state.
      if (activity.hasEpisodeIdentity) {
        // Restore focus to the remembered episode row.
        activity.hasEpisodeIdentity = false
        val restored = (0 until activity.rows.childCount)
          .map(activity.rows::getChildAt)
          .firstOrNull { it.tag == "series-episode:${activity.currentEpisodeIdentity}" }
        // The remembered identity is used once, whether or not a row matched.
        activity.currentEpisodeIdentity = null
        if (restored?.requestFocus() == true) return
      }
      if (activity.currentFocus == null) when {
        // Prefer continuity when available, then enter the first row.
        activity.resumeEpisode.visibility == View.VISIBLE -> activity.resumeEpisode.requestFocus()
        // A page without playable episodes offers Back as its least ambiguous action.
        rendered == 0 -> activity.back.requestFocus()
        else -> activity.rows.getChildAt(0)?.requestFocus()
      }
    } catch (exception: Exception) {
      // Rethrow cancellation so the coroutine stops instead of showing a page error.
      if (exception is CancellationException) throw exception
      // Ignore failures from obsolete routes.
      if (activity.series == seriesItem && activity.generation == seriesKey) activity.showPageError()
    }
  }

}
