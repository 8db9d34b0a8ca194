package app.ui

import android.content.DialogInterface
import android.widget.CheckBox
import app.home.SourceConfig
import dev.valvitix.prototype.DiagnosticActivity

/**
 * Continue of DiagnosticCheck's "connect to check the list?" dialog (kind 1): checks [source] as
 * the dialog asks, and passes the repair consent on as startDiagnostic's remember flag. [retry]
 * (the stored password and source) is what the repair consent was enabled from.
 */
class DiagnosticClickListener(
    private val activity: DiagnosticActivity,
    private val source: SourceConfig,
    private val retry: Triple<*, *, *>,
    private val repair: CheckBox,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.startDiagnostic(source, repair.isEnabled && repair.isChecked)
    }
}
