/*
 * Supplies one of a CategoryVisibilityActivity's view-model inputs on demand as a Function0. Kind
 * 0 gives the default provider factory, kind 1 the ViewModelStore, and any other kind the default
 * creation extras.
 */
package app.ui;

import dev.valvitix.prototype.CategoryVisibilityActivity;
import kotlin.jvm.functions.Function0;

public final class ActivityViewModelGetter implements Function0 {
    /**
     * Fixed at construction; every value other than 0 and 1 falls to the creation-extras branch.
     */
    public final int kind;
    public final CategoryVisibilityActivity activity;

    public ActivityViewModelGetter(CategoryVisibilityActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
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
