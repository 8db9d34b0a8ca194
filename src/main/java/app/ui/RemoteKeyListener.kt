/*
 * Routes remote keys for a catalog row. The menu key acts as a long press when it is released, and
 * left/right presses go to the adapter's artworkPool.
 */
package app.ui

import android.view.KeyEvent
import android.view.View
import app.backup.ChannelRow

/** Handles the remote's menu key and left/right navigation for a catalog row. */
class RemoteKeyListener(val host: CatalogAdapter, val action: ChannelRow) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Both press and release of menu are consumed, but only a release that was not
            // canceled triggers the long press.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) host.onItemLongPress(action)
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && keyCode in intArrayOf(
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
            )
        ) return host.artworkPool(keyCode, v!!)
        return false
    }
}
