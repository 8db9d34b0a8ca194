/*
 * Immutable buffer settings in milliseconds plus a byte target, checked on construction. The start
 * and resume thresholds are fixed at 1500 and 3000 ms rather than stored. They still appear in
 * toString and are mixed into the hash, while equality rests on the three stored fields only.
 */
package app.iptv;

public final class PlaybackBufferProfile {
    public final int minMs;
    public final int maxMs;
    public final int targetBytes;

    public PlaybackBufferProfile(int minMs, int maxMs, int targetBytes) {
        this.minMs = minMs;
        this.maxMs = maxMs;
        this.targetBytes = targetBytes;
        // minMs must cover both the fixed start (1500) and resume (3000) thresholds
        if (minMs < 1500) throw new IllegalArgumentException("Failed requirement.");
        // This is the stricter check: any minMs of at least 3000 passes both, while e.g. 2000
        // passes the first and fails here.
        if (minMs < 3000) throw new IllegalArgumentException("Failed requirement.");
        // Equal min and max are allowed.
        if (maxMs < minMs) throw new IllegalArgumentException("Failed requirement.");
        // A zero or negative byte target is refused.
        if (targetBytes <= 0) throw new IllegalArgumentException("Failed requirement.");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PlaybackBufferProfile)) return false;
        PlaybackBufferProfile that = (PlaybackBufferProfile) other;
        if (this.minMs != that.minMs) return false;
        if (this.maxMs != that.maxMs) return false;
        return this.targetBytes == that.targetBytes;
    }

    @Override
    public int hashCode() {
        int h = Integer.hashCode(this.minMs);
        h = h * 31 + Integer.hashCode(this.maxMs);
        // The fixed thresholds add the same amount to every hash, so equal profiles still hash
        // alike.
        h = h * 31 + Integer.hashCode(1500);
        h = h * 31 + Integer.hashCode(3000);
        h = h * 31 + Integer.hashCode(this.targetBytes);
        return h;
    }

    @Override
    public String toString() {
        return "PlaybackBufferProfile(minMs=" + minMs + ", maxMs=" + maxMs + ", startMs=1500, resumeMs=3000, targetBytes=" + targetBytes + ")";
    }
}
