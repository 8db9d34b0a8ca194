/*
 * Fills a picker with one button per location when invoked as a plain function, handing each to
 * VpnManager.addLocationButton along with the shared dialog, listener, button map and layout.
 */
package app.ui

import android.app.AlertDialog
import android.widget.LinearLayout
import app.iptv.ScreenActions
import dev.valvitix.prototype.HomeActivity
import java.text.Collator
import android.widget.Button
import app.iptv.SelectionListener

class ChannelListPresenter internal constructor(
    private val channels: List<Location>,
    private val collator: Collator,
    private val dialog: AlertDialog,
    private val listener: SelectionListener,
    private val activity: HomeActivity,
    private val channelMap: LinkedHashMap<String, Button>,
    private val layout: LinearLayout
) : () -> Unit {
    override fun invoke() {
        // Collator comparison orders names by the locale's rules rather than raw character codes,
        // so buttons are added in alphabetical order.
        val sorted = channels.sortedWith(Comparator { a, b -> collator.compare(a.name, b.name) })
        for (location in sorted) {
            val key = location.key
            val name = location.name
            VpnManager.addLocationButton(dialog, listener, activity, channelMap, layout, key, name, location)
        }
    }
}
