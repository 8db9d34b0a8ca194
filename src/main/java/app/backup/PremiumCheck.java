/*
 * Callback that tells whether premium is available. invoke returns Boolean.TRUE when the
 * container's premiumUnlocked flag is set or the repository's current() result reports premium,
 * and Boolean.FALSE otherwise.
 */
package app.backup;

import app.function.Callback;

import app.license.MediaRepository;

public final class PremiumCheck implements Callback {
    /**
     * Chooses the switch branch in invoke: 0 has its own case and any other value takes the
     * default.
     */
    public final int mode;
    public final AppContainer container;
    public final MediaRepository repository;

    public PremiumCheck(AppContainer appContainer, MediaRepository mediaRepository, int mode) {
        this.mode = mode;
        this.container = appContainer;
        this.repository = mediaRepository;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // current() is only called when premiumUnlocked is false.
                if (!this.container.premiumUnlocked && !this.repository.current().isPremium()) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            default:
                if (!this.container.premiumUnlocked && !this.repository.current().isPremium()) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
        }
    }
}
