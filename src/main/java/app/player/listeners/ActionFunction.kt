/*
 * Packs two unrelated zero-argument callbacks into one Function0 class. Each secondary constructor
 * fixes kind and stores its arguments in untyped fields, which invoke casts back according to
 * kind.
 */
package app.player.listeners

import android.app.AlertDialog
import android.content.Intent
import dev.valvitix.prototype.catalog.ChannelRow

class ActionFunction private constructor(val kind: Int, val receiver: Any?, val state: Any?, val item: Any?) : Function0<Any?> {
    constructor(dialog: AlertDialog, application: GrnApplication, activity: HomeActivity) : this(0, dialog, application, activity)
    constructor(activity: MainActivity, uiState: CatalogUiState, row: ChannelRow) : this(1, activity, uiState, row)
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val dialog = receiver as AlertDialog
                val application = state as GrnApplication
                val activity = item as HomeActivity
                dialog.dismiss()
                // In demo mode the list opens in place; otherwise a transition activity starts
                // with the extras demo_enter and open_demo_list set to true.
                if (application.demonstrationMode) activity.openDemoList()
                else activity.startActivity(
                    Intent(activity, DemonstrationTransitionActivity::class.java)
                        .putExtra("demo_enter", true)
                        .putExtra("open_demo_list", true)
                )
                return Unit
            }
            else -> return MainActivity.valid(receiver as MainActivity, state as CatalogUiState, item as ChannelRow)
        }
    }
}
