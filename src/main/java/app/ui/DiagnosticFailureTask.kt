/*
 * These extensions pass loading and clearing by kind straight to the activity's failures store.
 */
package app.ui

import dev.valvitix.prototype.DiagnosticActivity

fun DiagnosticActivity.loadDiagnosticFailure(kind: String) = failures.loadEntry(kind)

fun DiagnosticActivity.clearDiagnosticFailure(kind: String) {
    failures.clearByKind(kind)
}
