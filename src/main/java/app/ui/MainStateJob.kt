/*
 * Binds the main screen's UI state flow to its views through two nested jobs. A job with a
 * non-zero mode calls repeatOnLifecycle(STARTED), which runs its block each time the activity
 * reaches STARTED and cancels it when the activity drops below. Each run builds a fresh mode-0 job
 * with the same views and Ref holders. That job hands them to a MainStateCollector and collects
 * viewModel.uiStateFlow. The Ref holders are passed by reference, so values the collector writes
 * into them are visible to whoever created them.
 */
package app.ui

import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import dev.valvitix.prototype.MainActivity
import java.util.LinkedHashMap

class MainStateJob(
    private val activity: MainActivity,
    private val topMediaBar: HorizontalScrollView,
    private val rootContainer: Button,
    private val contentContainer: LinkedHashMap<*, *>,
    private val actionContainer: ImageButton,
    private val searchEditor: EditText,
    private val searchText: kotlin.jvm.internal.Ref.BooleanRef,
    private val searchInput: TextView,
    private val searchCategory: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val playbackStatus: kotlin.jvm.internal.Ref.BooleanRef,
    private val playerMenuState: kotlin.jvm.internal.Ref.BooleanRef,
    private val mediaTabRow: LinearLayout,
    private val categoryContainer: kotlin.jvm.internal.Ref.BooleanRef,
    private val searchRow: SelectorRow,
    private val filterDropdown: TextView,
    private val searchStatus: Button,
    private val filterScroller: HorizontalScrollView,
    private val filterRow: FilterRow,
    private val filterStrip: FilterStrip,
    private val librarySectionHost: LinearLayout,
    private val librarySectionSelectorRow: SelectorRow,
    private val libraryContentContainer: LinearLayout,
    private val libraryPlayerContainer: LinearLayout,
    private val selectedBottomPanel: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val bottomPanelTabs: HorizontalScrollView,
    private val miniPlayerContainer: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val bottomPanelContainer: LinearLayout,
    private val mode: Int
) {
    suspend fun run(): Any? {
        return when (mode) {
            0 -> {
                // Arguments go in the constructor's order, with the activity included and the mode
                // left out.
                val collector = MainStateCollector(activity, topMediaBar, rootContainer, contentContainer, actionContainer, searchEditor, searchText, searchInput, searchCategory, playbackStatus, playerMenuState, mediaTabRow, categoryContainer, searchRow, filterDropdown, searchStatus, filterScroller, filterRow, filterStrip, librarySectionHost, librarySectionSelectorRow, libraryContentContainer, libraryPlayerContainer, selectedBottomPanel, bottomPanelTabs, miniPlayerContainer, bottomPanelContainer)
                // collect suspends until the flow completes or this coroutine is cancelled.
                // Cancellation by repeatOnLifecycle ends collection until the next STARTED.
                activity.viewModel.uiStateFlow.collect(collector)
            }

            else -> {
                // repeatOnLifecycle itself suspends until the lifecycle is destroyed, so the Unit
                // below is reached only then.
                activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    MainStateJob(activity, topMediaBar, rootContainer, contentContainer, actionContainer, searchEditor, searchText, searchInput, searchCategory, playbackStatus, playerMenuState, mediaTabRow, categoryContainer, searchRow, filterDropdown, searchStatus, filterScroller, filterRow, filterStrip, librarySectionHost, librarySectionSelectorRow, libraryContentContainer, libraryPlayerContainer, selectedBottomPanel, bottomPanelTabs, miniPlayerContainer, bottomPanelContainer, 0).run()
                }
                Unit
            }
        }
    }
}
