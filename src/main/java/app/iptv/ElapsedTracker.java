/*
 * Tracks when a period started and how many errors it has seen. tick never lets the clock run
 * backward, keeping the larger of the last reading and the current elapsed-realtime value.
 */
package app.iptv;

import app.ui.ElapsedRealtimeSource;

public final class ElapsedTracker {
    public int errorCount;
    public Long startTime;
    public long lastClock;

    public ElapsedTracker() {
    }

    public long tick() {
        long now = Math.max(this.lastClock, ((Number) ElapsedRealtimeSource.ELAPSED_REALTIME.invoke()).longValue());
        this.lastClock = now;
        return now;
    }

    /**
     * Returns retry minus the stored start only when clock and errorCount match the last call;
     * otherwise it re-bases on these arguments and returns 0. E.g. start 1000 and retry 4000 give
     * 3000, and a retry before start gives 0.
     */
    public long elapsedSince(int errorCount, long retry, long clock) {
        Long l2 = this.startTime;
        if (l2 != null && clock == this.lastClock && errorCount == this.errorCount) {
            long d = retry - l2.longValue();
            if (d < 0) {
                return 0;
            }
            return d;
        }
        this.lastClock = clock;
        this.errorCount = errorCount;
        this.startTime = Long.valueOf(retry);
        return 0;
    }

    public void setActive(boolean active) {
        long now = tick();
        Long started = this.startTime;
        // Once 30 s or more have passed since the start, the error count resets to 0.
        if (started != null && now - started.longValue() >= 30_000L) {
            this.errorCount = 0;
        }
        // Becoming active keeps an existing start time and sets one only when there is none; going
        // inactive clears it.
        this.startTime = active ? (this.startTime == null ? Long.valueOf(now) : this.startTime) : null;
    }
}
