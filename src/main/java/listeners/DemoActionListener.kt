package listeners

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.valvitix.direct.R
import dev.valvitix.prototype.HomeActivity

/**
 * Copies the MAC address shown on the home screen to the clipboard. The label is enabled only
 * while it shows an address, live or cached.
 */
class DemoActionListener(val activity: HomeActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val mac = activity.macLabel.text.toString()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.home_mac), mac))
    }
}
