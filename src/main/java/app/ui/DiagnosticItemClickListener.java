/*
 * Starts a diagnostic run, with true, for the list entry at the index fixed when the listener was
 * made.
 */
package app.ui;

import android.content.DialogInterface;

import dev.valvitix.prototype.DiagnosticActivity;

import app.home.SourceConfig;

import java.util.List;

public final class DiagnosticItemClickListener implements DialogInterface.OnClickListener {
    public final DiagnosticActivity activity;
    public final List items;
    public final int index;

    public DiagnosticItemClickListener(DiagnosticActivity diagnosticActivity, List list, int index) {
        this.activity = diagnosticActivity;
        this.items = list;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        DiagnosticActivity diagnosticActivity = this.activity;
        // The clicked position passed to onClick is ignored; an index outside the list throws
        // IndexOutOfBoundsException.
        SourceConfig entry = (SourceConfig) this.items.get(this.index);
        diagnosticActivity.startDiagnostic(entry, true);
    }
}
