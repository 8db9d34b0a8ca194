/*
 * Routes a dialog's item click to one of two behaviours, picked by a kind tag that the secondary
 * constructors fix: 0 for a MainActivity prompt, 1 for a SeriesActivity season list. The token
 * captured at construction lets each branch reject clicks that belong to an older request.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import androidx.lifecycle.Lifecycle
import app.home.SourceChannel
import dev.valvitix.prototype.MainActivity
import dev.valvitix.prototype.ParentalActivity
import dev.valvitix.prototype.SeriesActivity

class DialogClickHandler(
    private val kind: Int,
    private val token: Long,
    private val host: Any,
    private val subject: Any,
    private val extra: Any,
) : DialogInterface.OnClickListener {

    /**
     * Note the swap: state is stored as subject and name as extra, and onClick casts them back the
     * same way.
     */
    constructor(token: Long, activity: MainActivity, name: String, state: CatalogUiState) : this(0, token, activity, state, name)
    constructor(token: Long, activity: SeriesActivity, group: SourceChannel, list: List<*>) : this(1, token, activity, group, list)

    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                val activity = host as MainActivity
                val name = extra as String
                val state = subject as CatalogUiState
                // MainActivity.shouldOpenParental decides, using the token, whether the click
                // still applies; ParentalActivity opens only when it returns true.
                if (MainActivity.shouldOpenParental(token, activity, name, state)) activity.startActivity(Intent(activity, ParentalActivity::class.java))
            }
            else -> {
                val activity = host as SeriesActivity
                val series = subject as SourceChannel
                val seasons = extra as List<Int?>
                // All four checks must pass: the token matches the current requestCounter, the
                // same series is shown and allowed, and the activity is at least STARTED.
                // Otherwise the click changes nothing.
                if (token == activity.requestCounter && activity.series == series && activity.isAllowed(series) && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // Item 0 sets selectedSeason to null, and later items are shifted by one, so i
                    // = 2 selects seasons[1].
                    activity.selectedSeason = if (i == 0) null else seasons[i - 1]
                    activity.pageOffset = 0L
                    activity.updateSeasonsLabel()
                    activity.restoreOrLoadPage()
                }
                // The dialog is dismissed even when the guard rejected the click.
                di.dismiss()
            }
        }
    }
}
