/*
 * Supplier bound to MainActivity that returns one of its view model parts by mode: 0 gives the
 * default factory, 1 the ViewModelStore, and any other mode the default creation extras, so one
 * class can serve as three separate suppliers.
 */
package app.ui;

import dev.valvitix.prototype.MainActivity;
import kotlin.jvm.functions.Function0;

public final class ViewModelAccessor implements Function0 {
    public final MainActivity activity;
    public final int mode;

    public ViewModelAccessor(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return this.activity.getDefaultViewModelProviderFactory();
            case 1:
                return this.activity.getViewModelStore();
            default:
                return this.activity.getDefaultViewModelCreationExtras();
        }
    }
}
