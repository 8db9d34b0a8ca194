/*
 * Holds two AppServiceFactory instances next to a clock, a 10000 ms timeout, a mutex and a
 * last-update time, with no behaviour of its own.
 */
package app.ui;

// Two service factories together with a clock, a 10 s timeout and a lock.
public final class SessionHolder {
    /**
     * Not set by the constructor, so it starts at 0.
     */
    public long lastUpdate;
    public final AppServiceFactory primary;
    public final AppServiceFactory secondary;
    public final kotlin.jvm.functions.Function0 clock;
    public final long timeoutMs;
    public final kotlinx.coroutines.sync.Mutex lock;

    public SessionHolder(AppServiceFactory primary, AppServiceFactory secondary) {
        ElapsedRealtimeRef defaultClock = ElapsedRealtimeRef.INSTANCE;
        this.primary = primary;
        this.secondary = secondary;
        clock = defaultClock;
        this.timeoutMs = 10000L;
        // Mutex(false) creates the lock unlocked.
        lock = kotlinx.coroutines.sync.MutexKt.Mutex(false);
    }
}
