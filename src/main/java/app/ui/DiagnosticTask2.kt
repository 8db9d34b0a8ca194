/*
 * Runs one of three diagnostic actions picked by kind. Kind 0 clears stored failures for the
 * current failure id, kind 1 removes the "alternatives" preference, and any other kind loads a
 * result together with the failure entry.
 */
package app.ui

import android.content.SharedPreferences
import app.importstate.SourceHelper
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.GrnApplication

class DiagnosticTask2(private val activity: DiagnosticActivity, private val kind: Int) {
    suspend fun run(): Any? {
        return when (kind) {
            0 -> {
                // Yields Unit when a failure id exists, and null when it does not.
                activity.failureId?.let { activity.failures.clearByKind(it); Unit }
            }

            1 -> {
                val preferences = activity.settings.primary as SharedPreferences
                // The class-object lock serialises this with other code synchronising on
                // SourceHelper. commit() writes synchronously, and check throws
                // IllegalStateException if it reports failure.
                synchronized(SourceHelper::class.java) {
                    check(preferences.edit().remove("alternatives").commit()) {
                        "Diagnostic alternatives could not be removed"
                    }
                }
                Unit
            }

            else -> {
                val app = activity.application as GrnApplication
                // The second element is null when there is no failure id.
                Pair(
                    app.repository.loadResult(),
                    activity.failureId?.let { activity.failures.loadEntry(it) }
                )
            }
        }
    }
}
