/*
 * Cleans up when the search dialog closes: clears the query, restores the saved soft input mode,
 * re-requests insets and layout on the anchor, clears the live browser's overlay flag for live
 * sources, hides the keyboard and posts SearchFocusTask to move focus afterwards.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

internal class SearchDismissListener(
    private val searchInput: EditText,
    private val activity: MainActivity,
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val softInputMode: Int,
    private val anchorView: ResponsiveControlsLayout,
    private val sourceItem: CatalogUiState,
    private val focusInput: EditText,
    private val clearButton: ImageButton,
    private val overlayFlag: Ref.BooleanRef,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        searchInput.text.clear()
        // The activity's references are dropped only while they still point at this dialog, so a
        // dialog opened since keeps its own.
        if (activity.searchDialog === dialogRef.element) {
            activity.searchDialog = null
            activity.searchDialogInput = null
            activity.searchDialogSource = null
        }
        activity.window.setSoftInputMode(softInputMode)
        ViewCompat.requestApplyInsets(anchorView)
        anchorView.requestLayout()
        if (sourceItem.kind == "live") activity.liveBrowser?.searchOverlayShowing = false
        WindowInsetsControllerCompat(activity.window, focusInput).hide(WindowInsetsCompat.Type.ime())
        focusInput.post(SearchFocusTask(activity, activity.currentFocus ?: anchorView, clearButton, overlayFlag, focusInput))
    }
}
