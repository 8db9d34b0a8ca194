package app.ui;

// Stops the preview on either callback; the second one also unregisters this observer.
public final class LifecycleObserverImpl implements androidx.lifecycle.f_2 {
    public final PreviewController presenter;

    public LifecycleObserverImpl(PreviewController presenter) {
        this.presenter = presenter;
    }

    /**
     * May run several times; the presenter is stopped each time.
     */
    @Override
    public final void d(androidx.lifecycle.LifecycleOwner owner) {
        presenter.stop();
    }

    @Override
    public final void e(androidx.lifecycle.LifecycleOwner owner) {
        // After this call the observer removes itself, so no later callback reaches the presenter.
        presenter.stop();
        owner.getLifecycle().removeObserver(this);
    }
}
