/*
 * Supplier bound to a CloudSyncManager: mode 0 resolves the manager's app through AppContexts,
 * mode 1 builds a PinSyncManager from the device info value and a mode-2 provider, and any other
 * mode returns the manager's lastRequestId.
 */
package app.ui;

import app.context.AppContexts;
import app.coroutine.PinSyncManager;
import app.listpin.PinStore;
import kotlin.jvm.functions.Function0;

public final class RepositoryProvider implements Function0 {
    public final CloudSyncManager manager;
    public final int mode;

    public RepositoryProvider(CloudSyncManager cloudSyncManager, int i) {
        this.mode = i;
        this.manager = cloudSyncManager;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return AppContexts.resolve(this.manager.app);
            case 1:
                CloudSyncManager cloudSyncManager = this.manager;
                // The mode-2 provider reads lastRequestId when it is invoked, not when it is
                // built.
                return new PinSyncManager((PinStore) cloudSyncManager.deviceInfo.getValue(), new RepositoryProvider(cloudSyncManager, 2));
            default:
                return this.manager.lastRequestId;
        }
    }
}
