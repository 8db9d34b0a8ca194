package app.ui;

import android.app.AlertDialog;

import androidx.lifecycle.f_2;
import androidx.lifecycle.LifecycleOwner;

/**
 * Keeps only the dialog. Every call to d dismisses it, whatever the owner.
 */
public final class LifecycleObserverCallback implements f_2 {

    public final AlertDialog dialog;

    public LifecycleObserverCallback(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    // Dismisses the dialog when the observed lifecycle event arrives.
    @Override
    public final void d(LifecycleOwner owner) {
        dialog.dismiss();
    }
}
