package app.ui

// The live part of HomeLoader.kt: Home's loadLists (H1). HomeLoader.kt stays as it came, out of the
// build; its other function, LibraryViewModel.refreshSelection, has no caller and names members
// of another version's LibraryViewModel.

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
 * Shows the loading state first, then fills the home lists unless `requestSeq` has moved past
 * `generation`.
 */
suspend fun HomeActivity.loadLists(generation: Long) {
    isActive = false
    updateButtonStates()
    listSummary.setText(R.string.home_loading)
    listSummary.visibility = View.VISIBLE
    emptyListPanel.visibility = View.GONE
    emptyListDemo.visibility = View.GONE
    listLoadingLogo.visibility = View.VISIBLE
    try {
        val (selected, others, listNames) = withContext(Dispatchers.Default) {
            loadLibraryLists()
        }
        if (generation != requestSeq) return

        listLoadingLogo.visibility = View.GONE
        selectedList = selected
        hasSelectedList = selected != null
        isActive = true
        val app = application as GrnApplication
        // Styles are not pruned in demonstration mode.
        if (!app.demonstrationMode) {
            // Forget the styles of lists that no longer exist
            val activeNames = others.map { it.first }.toSet()
            val listStyles = applicationContext.getSharedPreferences("list_styles", Context.MODE_PRIVATE)
            val stored = listStyles.all.keys
            // For example, stored {a, b, c} minus active {a, c} leaves {b} to remove.
            val orphaned = stored - activeNames
            if (orphaned.isNotEmpty()) {
                val editor = listStyles.edit()
                orphaned.forEach { editor.remove(it) }
                editor.commit()
            }
        }
        val displayLimit = (application as GrnApplication).dataStore.current().freeListLimit
        // A null limit means no cap; with a limit of 3 and 2 lists the add button stays visible.
        addAnotherList.visibility =
            if (hasSelectedList && (displayLimit == null || others.size < displayLimit)) View.VISIBLE else View.GONE
        // Every list except the selected one gets its own card
        val cards = others.mapIndexedNotNull { index, (id, format) ->
            if (id == selected?.sourceId) {
                null
            } else {
                OtherListCard(
                    id = id,
                    name = listNames[id] ?: this@loadLists.getString(R.string.home_saved_list_number, index + 1),
                    format = format,
                    style = AppHelpers.getListStyle(this, id)?.let(AppHelpers::serializeListStyle).orEmpty(),
                )
            }
        }
        // Views are rebuilt only when the cards differ from those displayed, keeping existing
        // views and focus otherwise.
        if (cards != displayedListCards()) {
            // Cleared together with the views so the maps hold only buttons that are on screen.
            openButtonsByKey.clear()
            manageButtonsByKey.clear()
            addAnotherListContainer.removeAllViews()
            for (card in cards) {
                val cardView = DialogViews.createCard(this)
                cardView.setPadding(DialogViews.dpToPx(this, 12), DialogViews.dpToPx(this, 12), DialogViews.dpToPx(this, 12), DialogViews.dpToPx(this, 12))
                val title = DialogViews.createBodyText(this, card.name, 22f, 4)
                DialogViews.makeHeading(title)
                AppHelpers.setStyleIcon(title, card.id)
                DialogViews.addBottomSpaced(cardView, title)
                val summary = getString(protocolLabel(card.format))
                DialogViews.addBottomSpaced(cardView, DialogViews.createTextView(this, summary, 15f, DialogViews.hintColor))
                val openButton = DialogViews.createButton(this, R.string.home_my_list, HomeActionLambda(this, card, 0))
                styleListButton(openButton)
                openButton.contentDescription = getString(R.string.home_open_list_accessibility, card.name)
                openButtonsByKey[card.id] = openButton
                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                // Weights 1.3 to 1 give the open button about 57% of the row, before the 8 dp
                // margin.
                val openParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f)
                openParams.marginEnd = DialogViews.dpToPx(this, 8)
                row.addView(openButton, openParams)
                val manageButton = DialogViews.createButton(this, R.string.home_manage_current_list, HomeActionLambda(this, card, 1))
                DialogViews.styleButton(manageButton, true)
                manageButton.contentDescription = getString(R.string.home_manage_list_accessibility, card.name)
                manageButtonsByKey[card.id] = manageButton
                row.addView(manageButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                var lastWidth = 0
                // Labels are refitted only when the row width actually changes, not on every
                // layout pass.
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
                DialogViews.addBottomSpaced(addAnotherListContainer, cardView)
            }
            cachedLists = cards
        }
        if (selected != null) {
            val id = selected.sourceId
            listTitle.text = listNames[id] ?: run {
                var index = others.indexOfFirst { it.first == id }
                // A selected list missing from `others` is named as list number 1.
                if (index < 0) index = 0
                getString(R.string.home_saved_list_number, index + 1)
            }
        }
        if (selected != null) {
            AppHelpers.setStyleIcon(listTitle, selected.sourceId)
        }
        // Restyle the add button only when its role changes
        if (addListShowsManage != hasSelectedList) {
            addList.setText(if (hasSelectedList) R.string.home_manage_current_list else R.string.home_add_list)
            if (hasSelectedList) {
                DialogViews.styleButton(addList, true)
            } else {
                styleListButton(addList)
            }
            addListShowsManage = hasSelectedList
        }
        // Relies on `listTitle.text` having been set above.
        addList.contentDescription =
            if (hasSelectedList) getString(R.string.home_manage_list_accessibility, listTitle.text) else null
        listTitle.visibility = if (hasSelectedList) View.VISIBLE else View.GONE
        openList.visibility = if (hasSelectedList) View.VISIBLE else View.GONE
        openList.contentDescription = getString(R.string.home_open_list_accessibility, listTitle.text)
        // The intro appears only when there is no selected list and no other lists.
        val showIntro = selected == null && cards.isEmpty()
        val showDemo = showIntro && !(application as GrnApplication).demonstrationMode
        emptyListPanel.visibility = if (showIntro) View.VISIBLE else View.GONE
        emptyListDemo.visibility = if (showDemo) View.VISIBLE else View.GONE
        val summary = when {
            showIntro -> null
            selected == null -> getString(R.string.home_no_list)
            !selected.canOpen -> getString(R.string.home_selected_list_unavailable)
            else -> getString(protocolLabel(selected.format))
        }
        listSummary.visibility = if (summary == null) View.GONE else View.VISIBLE
        // Text is reassigned only when it differs.
        if (summary != null && listSummary.text.toString() != summary) {
            listSummary.text = summary
        }
        showRefreshStatus((application as GrnApplication).settings.importStateFlow.value)
        updateButtonStates()
        restoreFocus()
        openOrConfigureOnFocus()
    } catch (failure: CancellationException) {
        throw failure
    } catch (error: Exception) {
        // Errors from a superseded load do not touch the screen.
        if (generation == requestSeq) {
            listLoadingLogo.visibility = View.GONE
            val text = getString(R.string.home_library_unavailable)
            if (listSummary.text.toString() != text) {
                listSummary.setText(text)
            }
            isActive = false
            updateButtonStates()
            retrySource.isEnabled = true
            retrySource.visibility = View.VISIBLE
        }
    }
}
