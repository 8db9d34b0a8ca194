/*
 * Runs one of two actions for a HomeActivity and its AlertDialog, chosen by which constructor
 * built the object. Kind 0 dismisses the dialog, then opens AddListActivity. Kind 1 launches a
 * coroutine in the activity's lifecycle scope that receives both the activity and the dialog. Both
 * paths return Unit.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import androidx.lifecycle.LifecycleOwnerKt;

import dev.valvitix.prototype.AddListActivity;
import dev.valvitix.prototype.HomeActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DialogAction implements Function0 {
    public final int kind;
    public final AlertDialog dialog;
    public final HomeActivity activity;

    /**
     * Dialog-first argument order selects kind 0, the dismiss-and-open path.
     */
    public DialogAction(AlertDialog alertDialog, HomeActivity homeActivity) {
        this.kind = 0;
        this.dialog = alertDialog;
        this.activity = homeActivity;
    }

    /**
     * Activity-first argument order selects kind 1, the coroutine path.
     */
    public DialogAction(HomeActivity homeActivity, AlertDialog alertDialog) {
        this.kind = 1;
        this.activity = homeActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        Dialog dialog = this.dialog;
        ThemedBaseActivity activity = this.activity;
        switch (i) {
            case 0:
                dialog.dismiss();
                activity.startActivity(new Intent(activity, (Class<?>) AddListActivity.class));
                return unit;
            default:
                // Running in the lifecycle scope ties the coroutine to the activity, so it is
                // cancelled when that lifecycle is destroyed. The dialog is handed to the
                // coroutine here instead of being dismissed.
                kotlinx.coroutines.BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                        new androidx.lifecycle.i0_2(activity, dialog, null, 23));
                return unit;
        }
    }
}
