package app.support

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Help's "Contact support" button: opens the user's email app with a new message to [address].
 * Without an email app nothing opens; the address stays readable in the support text above the
 * button.
 */
class EmailSupportListener(
    private val address: String,
    private val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        try {
            activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))
        } catch (_: ActivityNotFoundException) {
        }
    }
}
