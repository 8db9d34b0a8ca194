package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Loads the catalog selection on Dispatchers.Default and applies it only if generation still
 * equals requestCounter. When the account or source config differs from the stored one,
 * per-account playback state is reset and the message is recomputed. It then handles the current
 * session event and reloads. An exception marks the state as errored, but only for a call that is
 * still current, so a stale failure cannot overwrite newer state.
 */
suspend fun LibraryViewModel.refreshSelection(generation: Long) {
    val current = uiState
    try {
        // Load the selection off the main thread
        val selected = withContext(Dispatchers.Default) {
            loadCatalogSelection()
        }

        // Drop the result if a newer request started or the state is busy
        if (generation != requestCounter || current.value.loading) return
        val (pending, config, id) = selected
        // This must be computed before the fields are overwritten below, since it compares against
        // the old values. For example, the same id with a different config still counts as a
        // change.
        val accountChanged = id != accountId || config != sourceConfig

        // Apply the new selection
        if (pending != pendingRequest || config != sourceConfig || id != accountId) {
            pendingRequest = pending
            sourceConfig = config
            accountId = id
            if (accountChanged) {
                lastPlayedId = null
                selectedItemId = 0L
                savedStates.clear()
            }
            current.value = current.value.copy(
                hasSource = sourceConfig != null,
                continueWatchingId = lastPlayedId,
                message = when {
                    !accountChanged -> current.value.message
                    current.value.message in setOf(
                        R.string.import_selection_changed,
                        R.string.clear_failed,
                    ) -> current.value.message

                    pendingRequest != null -> R.string.import_done
                    else -> R.string.ready
                },
                itemTitle = null,
                itemSubtitle = null,
                itemArtwork = null,
            )
        }
        // This runs whether or not the selection changed, so every current refresh re-reads the
        // latest session event and reloads from 0L.
        handleSessionEvent(requestSession.events.value)
        reloadCurrent(0L)
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops, instead of falling into the
        // generic handler and being reported as a load error.
        throw failure
    } catch (error: Exception) {
        if (generation == requestCounter) current.value = current.value.copy(
            sourceReady = false,
            error = true,
        )
    }
}

/**
 * Switches the home screen into a loading state, loads the lists on Dispatchers.Default, and drops
 * the result if requestSeq has moved on. It prunes stored list styles, then rebuilds the
 * other-list cards only when they differ from those on screen. After that it updates the
 * selected-list header, the empty intro and the summary, and finally restores focus. A failure for
 * the current generation shows an unavailable message and the retry control.
 */
suspend fun HomeActivity.loadLists(generation: Long) {
    // These loading updates happen before the first suspension, so the buttons are disabled and
    // the spinner is visible while the load runs.
    listsLoaded = false
    updateButtonStates()
    listSummary.setText(R.string.home_loading)
    listSummary.visibility = View.VISIBLE
    emptyListIntro.visibility = View.GONE
    emptyListDemo.visibility = View.GONE
    listLoadingLogo.visibility = View.VISIBLE
    try {
        val (selected, others, listNames) = withContext(Dispatchers.Default) {
            loadLibraryLists()
        }
        // A stale call returns with the loading UI still shown, leaving the newer call to replace
        // it.
        if (generation != requestSeq) return

        listLoadingLogo.visibility = View.GONE
        selectedList = selected
        hasSelectedList = selected != null
        listsLoaded = true
        val app = application as GrnApplication
        // Style keys whose list id is absent from others are removed. commit() writes
        // synchronously on the calling thread. Pruning is skipped in demonstration mode.
        if (!app.demonstrationMode) {
            // Forget the styles of lists that no longer exist
            val activeNames = others.map { it.first }.toSet()
            val listStyles = applicationContext.getSharedPreferences("list_styles", Context.MODE_PRIVATE)
            val stored = listStyles.all.keys
            val orphaned = stored - activeNames
            if (orphaned.isNotEmpty()) {
                val editor = listStyles.edit()
                orphaned.forEach { editor.remove(it) }
                editor.commit()
            }
        }
        val displayLimit = (application as GrnApplication).settings.limit.get()
        // For example, with a limit of 3 and three entries in others, the add-another button is
        // hidden. A null limit means there is no cap.
        addAnotherList.visibility =
            if (hasSelectedList && (displayLimit == null || others.size < displayLimit)) View.VISIBLE else View.GONE
        // Every list except the selected one gets its own card
        val cards = others.mapIndexedNotNull { index, (id, count) ->
            if (id == selected?.sourceId) {
                null
            } else {
                OtherListCard(
                    id = id,
                    name = listNames[id] ?: this@loadLists.getString(R.string.home_saved_list_number, index + 1),
                    count = count,
                    style = getListStyle(id)?.let(::serializeListStyle).orEmpty(),
                )
            }
        }
        // Equal card data keeps the existing views and button maps. Otherwise the maps are cleared
        // with the views, so they only ever hold buttons for cards currently shown.
        if (cards != displayedListCards()) {
            openButtonsByKey.clear()
            manageButtonsByKey.clear()
            otherListCards.removeAllViews()
            for (card in cards) {
                val cardView = cardLayout(this)
                cardView.setPadding(dp(this, 12), dp(this, 12), dp(this, 12), dp(this, 12))
                val title = titleLabel(this, card.name, 22f, 4)
                setTitleStyle(title)
                applyListStyle(title, card.id)
                addChild(cardView, title)
                val summary = getString(listSummaryRes(card.count))
                addChild(cardView, textLabel(this, summary, 15f, secondaryTextColor()))
                val openButton = actionButton(this, R.string.home_my_list) { openSavedList(card) }
                stylePrimaryButton(openButton)
                openButton.contentDescription = getString(R.string.home_open_list_accessibility, card.name)
                openButtonsByKey[card.id] = openButton
                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                // The weights 1.3 and 1 give the open button about 57% of the row width left after
                // the 8dp margin.
                val openParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f)
                openParams.marginEnd = dp(this, 8)
                row.addView(openButton, openParams)
                val manageButton = actionButton(this, R.string.home_manage_current_list) { manageSavedList(card) }
                setSecondaryStyle(manageButton, true)
                manageButton.contentDescription = getString(R.string.home_manage_list_accessibility, card.name)
                manageButtonsByKey[card.id] = manageButton
                row.addView(manageButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                var lastWidth = 0
                // lastWidth is captured per row, so labels are refitted only when that row's width
                // actually changes, not on every layout pass.
                row.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                    val width = right - left
                    if (width != lastWidth) {
                        lastWidth = width
                        fitButtonLabels(row)
                    }
                }
                cardView.addView(
                    row,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
                addChild(otherListCards, cardView)
            }
            // This records what was built so the comparison above can skip the next unchanged
            // load.
            cachedLists = cards
        }
        if (selected != null) {
            val id = selected.sourceId
            listName.text = listNames[id] ?: run {
                // If the selected id is not in others, index becomes 0 and the fallback name is
                // number 1.
                var index = others.indexOfFirst { it.first == id }
                if (index < 0) index = 0
                getString(R.string.home_saved_list_number, index + 1)
            }
        }
        if (selected != null) {
            applyListStyle(listName, selected.sourceId)
        }
        // Restyle the add button only when its role changes
        if (addListShowsManage != hasSelectedList) {
            addList.setText(if (hasSelectedList) R.string.home_manage_current_list else R.string.home_add_list)
            if (hasSelectedList) {
                setSecondaryStyle(addList, true)
            } else {
                stylePrimaryButton(addList)
            }
            addListShowsManage = hasSelectedList
        }
        addList.contentDescription =
            if (hasSelectedList) getString(R.string.home_manage_list_accessibility, listName.text) else null
        listName.visibility = if (hasSelectedList) View.VISIBLE else View.GONE
        openList.visibility = if (hasSelectedList) View.VISIBLE else View.GONE
        openList.contentDescription = getString(R.string.home_open_list_accessibility, listName.text)
        // The intro appears only when there is neither a selection nor any card. The demo prompt
        // additionally requires that demonstration mode is off.
        val showIntro = selected == null && cards.isEmpty()
        val showDemo = showIntro && !(application as GrnApplication).demonstrationMode
        emptyListIntro.visibility = if (showIntro) View.VISIBLE else View.GONE
        emptyListDemo.visibility = if (showDemo) View.VISIBLE else View.GONE
        // No summary is shown with the intro. The other cases report, in order, that no list is
        // selected, that the selected list is unavailable, or the selected list's count.
        val summary = when {
            showIntro -> null
            selected == null -> getString(R.string.home_no_list)
            !selected.available -> getString(R.string.home_selected_list_unavailable)
            else -> getString(listSummaryRes(selected.count))
        }
        listSummary.visibility = if (summary == null) View.GONE else View.VISIBLE
        // Text is assigned only when it differs, so an identical summary is not reset.
        if (summary != null && listSummary.text.toString() != summary) {
            listSummary.text = summary
        }
        // Status and button states are refreshed before focus is restored, so focus lands on
        // controls that are already in their final enabled state.
        updateRefreshStatus((application as GrnApplication).requestSession.events.value)
        updateButtonStates()
        restoreFocus()
        focusOrShowQuickStart()
    } catch (failure: CancellationException) {
        throw failure
    } catch (error: Exception) {
        // Only the current generation reports failure. It hides the spinner, marks the lists as
        // not loaded and exposes an enabled retry control.
        if (generation == requestSeq) {
            listLoadingLogo.visibility = View.GONE
            val text = getString(R.string.home_library_unavailable)
            if (listSummary.text.toString() != text) {
                listSummary.setText(text)
            }
            listsLoaded = false
            updateButtonStates()
            retrySource.isEnabled = true
            retrySource.visibility = View.VISIBLE
        }
    }
}
