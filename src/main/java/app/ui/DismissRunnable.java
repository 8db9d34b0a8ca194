/*
 * Runnable that dismisses the given dialog when run. Every branch value performs the same dismiss,
 * so the branch passed to the constructor does not change the outcome.
 */
package app.ui;

import android.app.AlertDialog;

public final class DismissRunnable implements Runnable {
    public final int branch;
    public final AlertDialog dialog;

    public DismissRunnable(AlertDialog alertDialog, int i) {
        this.branch = i;
        this.dialog = alertDialog;
    }

    @Override
    public final void run() {
        switch (this.branch) {
            case 0:
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
