/*
 * Builds one of twenty-one application services or values on demand, chosen by the integer kind
 * fixed at construction, and returns it from invoke as a plain Object that the caller must cast.
 * Most kinds come in pairs that differ only in their source: one passes the application or its
 * primary repository, the other passes application.getClient() or the demo repository. Kinds 7 and
 * the default return composite objects built from further instances of this same class, so one
 * factory can hand out others. Each invoke call on a constructing kind creates a new object.
 */
package app.ui;

import dev.valvitix.prototype.GrnApplication;

import ads.AdsPrivacyStore;
import app.backup.AppContainer;
import app.background.DeviceStore;
import app.config.RemoteConfigFetcher;
import app.coroutine.ManagementClient;
import app.guide.GuideDatabase;
import app.guide.GuideSync;
import app.importstate.ImportStateHolder;
import app.license.LicenseRepository;
import app.license.MediaRepository;
import app.storage.PrefixedContext;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AppServiceFactory implements Function0 {
    /**
     * Selects the branch of invoke; 0 through 19 have their own cases, and every other value,
     * negative or above 19, takes the default branch.
     */
    public final int kind;
    public final GrnApplication application;

    public AppServiceFactory(GrnApplication application, int kind) {
        this.kind = kind;
        this.application = application;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        // Only kind 8 uses this flag; it stays false unless every condition in that branch holds.
        boolean enabled = false;
        GrnApplication application = this.application;
        switch (kind) {
            case 0: {
                return new RemoteConfigFetcher(application);
            }
            case 1: {
                return new PrefixedContext(application);
            }
            case 2: {
                return new AppContainer(application);
            }
            case 3: {
                return new AppContainer(application.getClient());
            }
            case 4: {
                return new AppViewModel(application, application.getPrimaryRepository(), new ImportStateHolder(application));
            }
            case 5: {
                return new AppViewModel(application, application.getDemoRepository(), new ImportStateHolder(application.getClient()));
            }
            case 6: {
                return new CloudSyncManager(application);
            }
            case 7: {
                // SessionHolder receives two factories rather than their results, so the kind 8
                // check and the kind 9 heartbeat run only when the holder invokes them, and again
                // on each invocation.
                return new SessionHolder(new AppServiceFactory(application, 8), new AppServiceFactory(application, 9));
            }
            case 8:
                // Example: demonstration mode off, sync enabled, state connected and management
                // not blocked gives TRUE; demonstration mode on, or any one of the other three
                // failing, gives FALSE.
                if (!application.getDemonstrationMode() && application.getStateHolder().getSyncEnabled()) {
                    LibraryState state = application.getStateHolder().getStateStore().getValue();
                    if (state.getConnected() && !state.getManagementBlocked()) {
                        enabled = true;
                    }
                }
                return Boolean.valueOf(enabled);
            case 9: {
                DeviceStore deviceStore = new DeviceStore(application, 0);
                // Kind 9 is called for its side effect: it posts a "heartbeat" operation with the
                // device MAC address and portal owner, then returns Unit.
                new ManagementClient(deviceStore.deviceIdentity().getMac(), deviceStore.portalOwner()).postManagementOp("heartbeat");
                return Unit.INSTANCE;
            }
            case 10: {
                // Reads the policy from whatever value the updater's policy holder has when invoke
                // runs, not a copy taken at construction.
                return application.getUpdater().getPolicyHolder().getValue().getPolicy();
            }
            case 11: {
                return new ArtworkCache(application);
            }
            case 12: {
                return application.getLicenseRepository().getEntitlement();
            }
            case 13: {
                return new ArtworkCache(application.getClient());
            }
            case 14: {
                return new GuideDatabase(application);
            }
            case 15: {
                return new GuideDatabase(application.getClient());
            }
            case 16: {
                return new GuideSync(application.getPrimaryRepository(), application.getSessionCache());
            }
            case 17: {
                return new GuideSync(application.getDemoRepository(), application.getAuxProvider());
            }
            case 18: {
                return new AdsPrivacyStore(application);
            }
            case 19: {
                return new LicenseRepository(application);
            }
            // Any kind outside 0–19, for example 20 or -1, lands here and pairs a policy factory
            // (kind 10) with an entitlement factory (kind 12) inside a MediaRepository.
            default: {
                AppServiceFactory factoryA = new AppServiceFactory(application, 10);
                AppServiceFactory factoryB = new AppServiceFactory(application, 12);
                return new MediaRepository(factoryA, factoryB);
            }
        }
    }
}
