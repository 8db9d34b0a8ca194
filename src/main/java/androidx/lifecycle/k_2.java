package androidx.lifecycle;

import app.extras.CreationExtras;

/**
 * Implementers must supply both methods, since neither has a default body.
 */
public interface k_2 {
    /**
     * Returns the factory used by default to create view models.
     */
    ViewModelProvider.Factory getDefaultViewModelProviderFactory();

    /**
     * Returns the extras used by default when a view model is created.
     */
    CreationExtras getDefaultViewModelCreationExtras();
}
