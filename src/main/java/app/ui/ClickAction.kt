/*
 * Runs one of two click behaviours chosen by mode. Mode 0 always syncs the input button, then
 * refreshes the catalog if the UI state reports it initialized, or loads the library otherwise.
 * Any other mode syncs the button only while the activity's input is not locked.
 */
package app.ui

import android.widget.EditText
import android.widget.ImageButton
import dev.valvitix.prototype.MainActivity
import kotlin.jvm.internal.Ref

class ClickAction(
    val activity: MainActivity,
    val button: ImageButton,
    val holder: Ref.BooleanRef,
    val input: EditText,
    val mode: Int,
) : () -> Unit {
    override fun invoke() {
      when (mode) {
      0 -> {
        val actv = activity
        val btn = button
        val fl = holder
        val dialogPassInput = input
      MainActivity.syncInputButton(actv, btn, fl, dialogPassInput)
                    val viewModel = actv.viewModel
                    // The cast assumes uiState holds a CatalogUiState; any other value throws
                    // ClassCastException.
                    if ((viewModel.uiState.value as CatalogUiState).initialized) {
                        viewModel.refresh(false)
                    } else {
                        viewModel.loadLibrary()
                    }
      }
      else -> {
        val s = activity
        val img = button
        val bft = holder
        if (!s.inputLocked){
                    MainActivity.syncInputButton(s, img, bft, input)
                }
      }
      }
    }
}
