/*
 * Bundles ParentalActivity callbacks into one no-argument function selected by mode. The modes
 * close the PIN dialog, create a ParentalLock, open a set-PIN dialog, launch a coroutine that
 * refreshes the gate, remove the PIN, or lock and leave. Modes 3 to 6 act only when tryDeferPrompt
 * returns true, and modes 3 to 5 raise sessionGeneration first. Mode 1 and any unknown value break
 * out to the shared finish at the end instead of returning inside the switch.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwnerKt;

import com.valvitix.direct.R;

import app.background.ParentalLock;
import dev.valvitix.prototype.ParentalActivity;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ParentalAction implements Function0 {
    public final int mode;
    public final ParentalActivity activity;

    public ParentalAction(ParentalActivity parentalActivity, int i) {
        this.mode = i;
        this.activity = parentalActivity;
    }

    @Override
    public final Object invoke() {
        ParentalActivity parentalActivity;
        switch (this.mode) {
            case 0: {
                ParentalActivity current = this.activity;
                // The dialog reference is dropped first. The prompt is queued and the menu rebuilt
                // only while the activity is at least STARTED and neither finishing nor destroyed,
                // so a late callback leaves a closing screen alone.
                current.pinDialog = null;
                if (current.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !current.isFinishing()
                        && !current.isDestroyed()) {
                    current.pendingPinPrompt = true;
                    current.buildMenu();
                }
                return Unit.INSTANCE;
            }
            case 1:
                // Also drops the PIN dialog reference, then breaks to the shared finish below.
                this.activity.pinDialog = null;
                parentalActivity = this.activity;
                break;
            case 2: {
                ParentalActivity current = this.activity;
                return new ParentalLock(current);
            }
            case 3: {
                ParentalActivity current = this.activity;
                if (current.tryDeferPrompt()) {
                    current.sessionGeneration++;
                    LinearLayout layout = DialogViews.createContentLayout(current);
                    EditText pinField = DialogViews.addEditText(layout, R.string.set_pin, "", 18);
                    // The confirm field copies whatever input type the PIN field ended up with, so
                    // both fields always match.
                    EditText confirmField = DialogViews.addEditText(layout, R.string.confirm_pin, "", pinField.getInputType());
                    // The positive button gets a null listener here; PinDialogShowListener
                    // replaces its click handling once the dialog is shown.
                    AlertDialog newDialog = DialogViews.createDialogBuilder(current).setTitle(R.string.set_pin).setView(DialogViews.wrapInScrollView(current, layout)).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.continue_action, null).create();
                    // Any previous confirm dialog is dismissed before it is replaced, so only one
                    // is open at a time.
                    Dialog dialog = current.confirmDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    current.confirmDialog = newDialog;
                    // A fresh flag for each dialog is shared by both listeners and stored on the
                    // activity. The dismiss listener clears the activity field only if it still
                    // holds this same flag, so a newer dialog's flag survives.
                    AtomicBoolean atomicBoolean = new AtomicBoolean(true);
                    current.sessionActive = atomicBoolean;
                    newDialog.setOnDismissListener(new PinDialogDismissListener(newDialog, pinField, confirmField, current, atomicBoolean));
                    newDialog.setOnShowListener(new PinDialogShowListener(newDialog, pinField, confirmField, current, atomicBoolean));
                    DialogViews.styleDialog(newDialog, true);
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            case 4: {
                ParentalActivity current = this.activity;
                if (current.tryDeferPrompt()) {
                    current.sessionGeneration++;
                    // The raised value is copied into a local, so the coroutine gets the
                    // generation that was current at launch even if later actions raise it again.
                    long requested = current.sessionGeneration;
                    kotlinx.coroutines.BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(current), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (scope, continuation) -> ActivityCoroutine.INSTANCE.refreshParentalGate(current, requested, continuation));
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            case 5: {
                ParentalActivity current = this.activity;
                Unit unit = Unit.INSTANCE;
                if (current.tryDeferPrompt()) {
                    current.sessionGeneration++;
                    // The open confirm dialog is closed before the PIN is removed.
                    Dialog dialog = current.confirmDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    current.confirmDialog = null;
                    Object outcome;
                    // Any Throwable from clearPin is caught and turned into a Result failure, so
                    // the branch below picks the outcome and the exception does not escape invoke.
                    try {
                        current.getParentalSettings().clearPin();
                        outcome = unit;
                    } catch (Throwable th) {
                        outcome = ResultKt.createFailure(th);
                    }
                    if (!(outcome instanceof Result.Failure)) {
                        current.buildMenu();
                    } else {
                        // Removing the PIN failed: lock again and show the PIN gate.
                        current.getParentalSettings().getClass();
                        // The unlocked flag is written while holding ParentalLock.LOCK, the same
                        // monitor used in mode 6.
                        synchronized (ParentalLock.LOCK) {
                            ParentalLock.unlocked = false;
                        }
                        current.pendingPinPrompt = false;
                        current.showPinGate();
                        Toast.makeText(current, R.string.pin_remove_failed, 1).show();
                    }
                    return unit;
                }
                return unit;
            }
            case 6: {
                ParentalActivity current = this.activity;
                // Locks again before finishing, so leaving this screen does not leave the parental
                // lock open.
                if (current.tryDeferPrompt()) {
                    current.getParentalSettings().getClass();
                    synchronized (ParentalLock.LOCK) {
                        ParentalLock.unlocked = false;
                    }
                    current.finish();
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            default: {
                ParentalActivity current = this.activity;
                parentalActivity = current;
                break;
            }
        }
        // Reached only from mode 1 and from unknown modes.
        parentalActivity.finish();
        return Unit.INSTANCE;
    }
}
