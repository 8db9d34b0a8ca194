/*
 * Keeps closeables in a CloseableStore whose keyed map and unkeyed list are touched under
 * store.lock. Method a registers or replaces a keyed closeable, c looks one up by key, and b flips
 * the closed flag and closes everything once. After that, b calls the d hook, which subclasses may
 * override.
 */
package androidx.lifecycle;

import closeables.CloseableStore;

import java.util.Collection;
import java.util.Iterator;

/**
 * Holds {@link AutoCloseable} objects, by key or not, and closes them all when {@link #b()} is called.
 * A closeable added after that is closed at once.
 */
public abstract class x0_2 {
    public final CloseableStore a = new CloseableStore();

    /**
     * When a key is already in use, put returns the previous closeable, and it is closed after the
     * lock is released so one key never keeps two live values.
     */
    public final void a(final String key, final AutoCloseable closeable) {
        final CloseableStore store = this.a;
        if (store != null) {
            if (store.closed) {
                CloseableStore.closeQuietly(closeable);
            } else {
                AutoCloseable autoCloseable;
                synchronized (store.lock) {
                    autoCloseable = (AutoCloseable) store.keyedCloseables.put(key, closeable);
                }
                // the closeable that was replaced under this key
                CloseableStore.closeQuietly(autoCloseable);
            }
        }
    }

    /**
     * The closed flag is set before the lock is taken, so a second call skips the closing work; d
     * still runs on every call.
     */
    public final void b() {
        final CloseableStore store = this.a;
        if (store != null && !store.closed) {
            store.closed = true;
            synchronized (store.lock) {
                final Iterator<AutoCloseable> iterator = ((Collection<AutoCloseable>) store.keyedCloseables.values()).iterator();
                while (iterator.hasNext()) {
                    CloseableStore.closeQuietly(iterator.next());
                }
                // Unkeyed closeables are closed and then cleared, while keyed entries stay in the
                // map after being closed, so c can still return them.
                final Iterator iterator2 = store.closeables.iterator();
                while (iterator2.hasNext()) {
                    CloseableStore.closeQuietly((AutoCloseable) iterator2.next());
                }
                store.closeables.clear();
            }
        }
        this.d();
    }

    public final AutoCloseable c(final String key) {
        final CloseableStore store = this.a;
        if (store != null) {
            synchronized (store.lock) {
                return (AutoCloseable) store.keyedCloseables.get(key);
            }
        }
        return null;
    }

    /**
     * Empty hook that b calls last, after any closing.
     */
    public void d() {
    }
}
