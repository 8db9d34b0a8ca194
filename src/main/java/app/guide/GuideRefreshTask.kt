package app.guide

import android.view.View
import app.home.SourceChannel
import app.ui.DialogViews
import com.valvitix.direct.R
import dev.valvitix.prototype.GuideActivity
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The guide's page refresh (GuideActivity.refreshGuide): one page of PAGE_SIZE programmes from
 * [offset] on, either from the programmes the source gave (existingProgrammes, Xtream) or from the
 * stored guide in GuideDatabase, matched to the channel by GuideSync. With hideEnded only
 * programmes still running at currentTime are listed. Each row opens GuideTask 4 (play, catch-up
 * or info). timeTravel is passed by refreshGuide's callers, all with false, and selects nothing
 * here.
 */
class GuideRefreshTask(
    private val activity: GuideActivity,
    private val request: SourceChannel,
    private val offset: Long,
    private val timeTravel: Boolean,
    private val currentTime: Long,
    private val existingProgrammes: List<Programme>?,
    private val hideEnded: Boolean
) {
    suspend fun run() {
        try {
            // As in GuideDatabase.getChannelProgrammes, a programme counts while its end is after
            // `after`; showing history starts from the beginning.
            val after = if (hideEnded) currentTime else 0L
            val page = withContext(Dispatchers.IO) {
                existingProgrammes?.filter { it.end > after }?.sortedBy { it.start }?.drop(offset.toInt())?.take(PAGE_SIZE)
                    ?: activity.getGrnApplication().guideSync.fetchProgrammes(GuideChannel(request.epgId, request.name), after, request.scope, offset)
            }
            if (!activity.checkSelectionState() || activity.selectedRequest != request) {
                return
            }
            if (page.isEmpty()) {
                // While the guide is still being imported an empty page only means "not yet".
                if (activity.refreshing) activity.showLoading() else activity.showError(R.string.guide_no_programmes, null)
                return
            }
            render(page)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            activity.handleLoadError(exception)
        }
    }

    private fun render(page: List<Programme>) {
        val hadFocus = activity.rows.hasFocus()
        // Content is on screen from here, so later loading and error text only changes the status line.
        activity.contentShown = true
        activity.channelTitle.text = request.name
        activity.status.text = ""
        activity.status.visibility = View.GONE
        activity.rows.removeAllViews()
        val dayTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        val time = DateFormat.getTimeInstance(DateFormat.SHORT)
        for (programme in page) {
            val row = DialogViews.createButton(activity, R.string.epg_grid_untitled, GuideTask(activity, request, programme, page, 4))
            row.text = activity.getString(
                R.string.epg_grid_programme_time,
                dayTime.format(Date(programme.start)),
                time.format(Date(programme.end)),
                programme.title.takeUnless { it.isBlank() } ?: activity.getString(R.string.epg_grid_untitled)
            )
            DialogViews.addBottomSpaced(activity.rows, row)
        }
        activity.previous.isEnabled = offset > 0
        // A full page may have more after it.
        activity.next.isEnabled = page.size >= PAGE_SIZE
        if (hadFocus && activity.rows.hasWindowFocus()) {
            activity.rows.getChildAt(0)?.requestFocus()
        }
    }

    companion object {
        // GuideUpdateAction pages by 200, the LIMIT of GuideDatabase.getChannelProgrammes.
        const val PAGE_SIZE = 200
    }
}
