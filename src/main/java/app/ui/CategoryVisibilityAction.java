/*
 * Runs one of three actions on the category visibility screen, chosen by kind: reapplying the
 * pending category snapshot through the view model, reloading the categories, or closing the
 * activity. Each returns Unit, so the object can be passed wherever a no-argument callback is
 * expected.
 */
package app.ui;

import app.backup.CategoryVisibilitySnapshot;
import dev.valvitix.prototype.CategoryVisibilityActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CategoryVisibilityAction implements Function0 {
    public final int kind;
    public final CategoryVisibilityActivity activity;

    public CategoryVisibilityAction(CategoryVisibilityActivity categoryVisibilityActivity, int kind) {
        this.kind = kind;
        this.activity = categoryVisibilityActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // With no pending snapshot, kind 0 does nothing; otherwise the snapshot is passed
                // to setCategoryHidden with a null second argument and false.
                CategoryVisibilitySnapshot categoryVisibilitySnapshot = this.activity.pendingState;
                if (categoryVisibilitySnapshot != null) {
                    ((CategoryVisibilityViewModel) this.activity.viewModel.getValue()).setCategoryHidden(categoryVisibilitySnapshot, null, false);
                }
                break;
            }
            case 1: {
                this.activity.loadCategories();
                break;
            }
            // Every kind other than 0 and 1 finishes the activity.
            default: {
                this.activity.finish();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
