package dev.valvitix.prototype

import android.content.Context
import app.importstate.ImportFailures

/** What happens to a recorded import failure once its diagnostic screen has finished. */
object StatusNotifier {
    fun discardImportFailure(context: Context, id: String) {
        ImportFailures(context).clearByKind(id)
    }
}
