/*
 * Watchdog thread that loops forever: while holding AsyncTimeout.lock it gets an entry from
 * a.a_2.d, then acts on it after releasing the lock. The head sentinel ends the thread and clears
 * AsyncTimeout.head, null is ignored, and any other entry has its timedOut callback run.
 */
package app.io;

import java.util.concurrent.locks.ReentrantLock;

public final class TimeoutWatchdog extends Thread {
    @Override public final void run() {
        while (true) {
            // An InterruptedException is swallowed and the outer loop starts over; interrupting
            // the thread does not stop it.
            try {
                while (true) {
                    ReentrantLock lock = AsyncTimeout.lock;
                    lock.lock();
                    AsyncTimeout timedOut;
                    try {
                        timedOut = a.a_2.d();

                        // Getting the head node back means this watchdog should stop.
                        if (timedOut == AsyncTimeout.head) {
                            AsyncTimeout.head = null;
                            return;
                        }
                    } finally {
                        lock.unlock();
                    }

                    // The callback runs after unlock, so timedOut never runs while this thread
                    // holds the shared lock.
                    if (timedOut != null) {
                        timedOut.timedOut();
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    public TimeoutWatchdog(String name) {
        super(name);
    }
}
