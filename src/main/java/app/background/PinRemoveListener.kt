/*
 * Serves the list PIN menu and its removal confirmation; the mode is chosen by argument order,
 * with listName before store for the menu and store before listName for the confirmed removal.
 */
package app.background

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.util.CommonUtils.Companion.showSetPinDialog
import app.base.LifecycleHost
import app.listpin.PinStore
import app.ui.DialogViews
import com.valvitix.direct.R
import kotlinx.coroutines.launch

class PinRemoveListener : DialogInterface.OnClickListener {
    private enum class Mode { Confirm, Execute }

    private val mode: Mode
    private val activity: LifecycleHost
    private val listName: String
    private val store: PinStore

    constructor(activity: LifecycleHost, listName: String, store: PinStore) {
        mode = Mode.Confirm
        this.activity = activity
        this.listName = listName
        this.store = store
    }

    constructor(activity: LifecycleHost, store: PinStore, listName: String) {
        mode = Mode.Execute
        this.activity = activity
        this.store = store
        this.listName = listName
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            Mode.Confirm -> {
                val act = activity
                val token = listName
                val guard = store
                when (which) {
                    // Item 0 opens the set-PIN dialog and item 1 launches PinSaveTask's
                    // flag-toggle mode; any other index asks for confirmation first.
                    0 -> showSetPinDialog(act, token, guard)
                    1 -> act.lifecycleScope.launch(block = PinSaveTask(act, token, guard))
                    else -> {
                        // The positive button's listener is built with store before listName, so
                        // tapping it runs the removal branch below.
                        val build = DialogViews.createDialogBuilder(act)
                            .setTitle(R.string.list_pin_remove)
                            .setMessage(R.string.list_pin_remove_confirm)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.list_pin_remove, PinRemoveListener(act, guard, token))
                            .create()
                        DialogViews.styleDialog(build, true)
                        // Focus starts on Cancel rather than on the removal button.
                        build.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
                    }
                }
            }
            // The store-first constructor selects PinSaveTask's removal mode.
            Mode.Execute -> activity.lifecycleScope.launch(block = PinSaveTask(activity, store, listName))
        }
    }
}
