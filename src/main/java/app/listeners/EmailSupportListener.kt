package app.listeners

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import app.base.LifecycleHost
import app.util.CommonUtils
import com.valvitix.direct.R

/**
 * Kind 3: the list PIN was entered (ListMenuAction's PIN prompt), so the PIN can be managed. Kind
 * 23: ads privacy's "contact the advertising partner" opens a message to support; without an
 * email app, [target]'s status line says where to write.
 */
class EmailSupportListener(
    private val kind: Int,
    private val activity: LifecycleHost,
    private val target: Any?,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            3 -> CommonUtils.showPinManageDialog(activity, target as String)
            else -> {
                val address = activity.getString(R.string.help_support_email)
                try {
                    activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))
                } catch (_: ActivityNotFoundException) {
                    (target as TextView).text = activity.getString(R.string.help_support_body, address)
                }
            }
        }
    }
}
