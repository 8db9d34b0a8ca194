/*
 * An immutable record of one traffic reading, holding a time in milliseconds and downloaded and
 * uploaded counts, compared by value.
 */
package app.ui;

public final class TrafficSample {
    public final long downloaded;
    public final long timeMs;
    public final long uploaded;

    public TrafficSample(long timeMs, long downloaded, long uploaded) {
        this.timeMs = timeMs;
        this.downloaded = downloaded;
        this.uploaded = uploaded;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrafficSample)) {
            return false;
        }
        TrafficSample trafficSample = (TrafficSample) obj;
        if (this.timeMs != trafficSample.timeMs) {
            return false;
        }
        if (this.downloaded != trafficSample.downloaded) {
            return false;
        }
        return this.uploaded == trafficSample.uploaded;
    }

    @Override
    public final int hashCode() {
        // Combines the three hashes as (timeMs * 31 + downloaded) * 31 + uploaded. For 1, 2 and 3
        // that gives (31 + 2) * 31 + 3 = 1026, since Long.hashCode of a small non-negative long is
        // the value itself.
        return Long.hashCode(this.uploaded)
                + (Long.hashCode(this.timeMs) * 31 + Long.hashCode(this.downloaded)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder r = new StringBuilder("TrafficSample(timeMs=").append(this.timeMs).append(", downloaded=");
        r.append(this.downloaded);
        r.append(", uploaded=");
        r.append(this.uploaded);
        r.append(")");
        return r.toString();
    }
}
