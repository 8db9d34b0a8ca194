/*
 * Wraps two unrelated actions in one function object; the constructor used fixes the kind and how
 * the three stored objects are cast in invoke.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import app.backup.ChannelRow
import dev.valvitix.prototype.DemonstrationTransitionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity

// Kind 0 opens the demo sample from the quick-start dialog; kind 1 checks a catalog row.
class SampleActionFunction private constructor(private val kind: Int, private val `$guide`: Any, private val `$setting`: Any, private val `$state`: Any) : () -> Any {

    /**
     * Kind 0 stores the dialog, the application and the home screen.
     */
    constructor(`$dialog`: AlertDialog, `$setting`: GrnApplication, `$state`: HomeActivity) : this(0, `$dialog`, `$setting`, `$state`)

    /**
     * Kind 1 stores the main screen, the catalog state and the row, and passes them to
     * isCatalogActionValid.
     */
    constructor(`$host`: MainActivity, `$code`: CatalogUiState, `$adapter`: ChannelRow) : this(1, `$host`, `$code`, `$adapter`)

    override fun invoke(): Any {

        when (kind) {
            0 -> {
                val `$dialog` = `$guide` as AlertDialog
                val `$setting` = `$setting` as GrnApplication
                val `$state` = `$state` as HomeActivity
                // The dialog is dismissed before either branch runs.
                `$dialog`.dismiss()
                // In demonstration mode the saved list opens directly; otherwise the transition
                // activity starts with demo_enter and open_demo_list set to true.
                if (`$setting`.demonstrationMode) `$state`.openSavedList()
                else `$state`.startActivity(Intent(`$state`, DemonstrationTransitionActivity::class.java).putExtra("demo_enter", true).putExtra("open_demo_list", true))
                return Unit
            }
            else -> return MainActivity.isCatalogActionValid(`$guide` as MainActivity, `$setting` as CatalogUiState, `$state` as ChannelRow)
        }
    }
}
