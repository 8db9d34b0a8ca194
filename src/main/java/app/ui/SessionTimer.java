/*
 * Tracks activity in a session against the shared elapsed-realtime clock supplier and latches a
 * timeout once the gap since the last timestamp reaches the limit. All three methods are
 * synchronized on the instance, and both tryUpdate and remainingMillis go through isTimedOut, so
 * either one can trip the latch.
 */
package app.ui;

// A session times out 2,700,000 ms (45 minutes) after the last recorded timestamp.
public final class SessionTimer {

    /**
     * Starts at 0, so until the first update the gap is measured from the clock's zero.
     */
    public long lastTimestamp;
    public boolean timedOut;

    /**
     * Returns true whenever the session is still live, even if the timestamp is older than the
     * stored one. Only a later timestamp moves lastTimestamp forward, never back.
     */
    public final synchronized boolean tryUpdate(long timestamp) {
        if (!isTimedOut()) {
            long last = this.lastTimestamp;
            if (timestamp > last) {
                this.lastTimestamp = timestamp;
            }
            return true;
        }
        return false;
    }

    public final synchronized boolean isTimedOut() {
        if (!this.timedOut && ((Number) ElapsedRealtimeSupplier.elapsedRealtimeClock.invoke()).longValue() - this.lastTimestamp >= 2700000) {
            // Once set, timedOut is never cleared, and later updates return false.
            this.timedOut = true;
        }
        return this.timedOut;
    }

    public final synchronized long remainingMillis() {
        long remaining;
        boolean expired = isTimedOut();
        remaining = 0;
        if (!expired) {
            // Example: last 1,000,000, now 2,000,000 gives 2,700,000 - 1,000,000 = 1,700,000 ms
            // left.
            long left = 2700000 - (((Number) ElapsedRealtimeSupplier.elapsedRealtimeClock.invoke()).longValue() - this.lastTimestamp);
            if (left >= 0) {
                remaining = left;
            }
        }
        return remaining;
    }
}
