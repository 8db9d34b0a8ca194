package app.ui

import android.view.View
import com.valvitix.direct.R
import dev.valvitix.prototype.PairingActivity

/**
 * Reports pairing transfer progress on the host's progress bar and status text.
 */
class PairingProgressUpdate(private val `$host`: PairingActivity) : suspend (Long, Long) -> Unit {
    override suspend fun invoke(received: Long, total: Long) {
        `$host`.progress.visibility = View.VISIBLE
        // Progress is scaled to thousandths: 512 received of 1024 gives 500.
        `$host`.progress.progress = (received.toDouble() / total.toDouble() * 1000.0).toInt()
        `$host`.status.text =
            `$host`.getString(R.string.pairing_receiving, received / 1024, total / 1024)
    }
}
