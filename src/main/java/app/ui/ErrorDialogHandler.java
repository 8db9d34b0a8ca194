/*
 * Dismisses a dialog on the UI thread when invoked, whatever argument it gets. Kind 0 posts the
 * DismissRunnable through a PairingActivity host, kind 1 through a PortalActivity, and any other
 * kind through a HostActivity held as the primary of a SourceHelper. The kind is also passed to
 * the DismissRunnable, and Unit is returned.
 */
package app.ui;

import android.app.AlertDialog;

import dev.valvitix.prototype.PairingActivity;
import dev.valvitix.prototype.PortalActivity;
import app.importstate.SourceHelper;

public final class ErrorDialogHandler implements kotlin.jvm.functions.Function1 {
    public final AlertDialog dialog;
    public final Object host;
    public final int kind;

    public ErrorDialogHandler(Object host, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ((PairingActivity) this.host).runOnUiThread(new DismissRunnable(this.dialog, 0));
                return kotlin.Unit.INSTANCE;
            case 1:
                ((PortalActivity) this.host).runOnUiThread(new DismissRunnable(this.dialog, 1));
                return kotlin.Unit.INSTANCE;
            default:
                ((HostActivity) ((SourceHelper) this.host).primary).runOnUiThread(new DismissRunnable(this.dialog, 2));
                return kotlin.Unit.INSTANCE;
        }
    }
}
