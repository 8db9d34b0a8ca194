package app.iptv

import android.app.AlertDialog
import app.ui.Location

/**
 * Told which location was picked on a location button of the given dialog.
 */
internal fun interface SelectionListener {
    fun onLocationChosen(dialog: AlertDialog, location: Location)
}
