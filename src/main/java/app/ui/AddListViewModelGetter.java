/*
 * Returns one of an AddListActivity's view-model inputs through Function0: kind 0 yields the
 * default provider factory, 1 the ViewModelStore, anything else the default creation extras.
 */
package app.ui;

import dev.valvitix.prototype.AddListActivity;
import kotlin.jvm.functions.Function0;

public final class AddListViewModelGetter implements Function0 {
    public final int kind;
    public final AddListActivity activity;

    public AddListViewModelGetter(AddListActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // The activity is queried at each invoke, not at construction, so every call reads its
        // current values.
        switch (this.kind) {
            case 0:
                return this.activity.getDefaultViewModelProviderFactory();
            case 1:
                return this.activity.getViewModelStore();
            default:
                return this.activity.getDefaultViewModelCreationExtras();
        }
    }
}
