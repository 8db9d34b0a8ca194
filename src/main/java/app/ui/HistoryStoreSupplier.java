/*
 * Supplies one of the activity's view model parts by kind: 0 gives the default factory, 1 the
 * ViewModelStore, and anything else the default creation extras.
 */
package app.ui;

import dev.valvitix.prototype.HistorySettingsActivity;

import kotlin.jvm.functions.Function0;

public final class HistoryStoreSupplier implements Function0 {
    public final int kind;
    public final HistorySettingsActivity activity;

    public HistoryStoreSupplier(HistorySettingsActivity historySettingsActivity, int kind) {
        this.kind = kind;
        this.activity = historySettingsActivity;
    }

    @Override
    public final Object invoke() {
        // Each invoke reads from the activity again, so nothing is cached here.
        switch (this.kind) {
            case 0:
                return activity.getDefaultViewModelProviderFactory();
            case 1:
                return activity.getViewModelStore();
            default:
                return activity.getDefaultViewModelCreationExtras();
        }
    }
}
