/*
 * Supplies one of the activity's view-model pieces on demand: branch 0 gives the default factory,
 * 1 gives the ViewModelStore and any other value gives the default creation extras. The activity
 * is read on each call, not when the supplier is built.
 */
package app.ui;

import dev.valvitix.prototype.ChannelOrderActivity;

public final class ChannelOrderViewModelSource implements kotlin.jvm.functions.Function0 {
    public final int branch;
    public final ChannelOrderActivity activity;

    public ChannelOrderViewModelSource(ChannelOrderActivity channelOrderActivity, int i) {
        this.branch = i;
        this.activity = channelOrderActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.branch) {
            case 0:
                return this.activity.getDefaultViewModelProviderFactory();
            case 1:
                return this.activity.getViewModelStore();
            default:
                return this.activity.getDefaultViewModelCreationExtras();
        }
    }
}
