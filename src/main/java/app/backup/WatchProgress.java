/*
 * Immutable playback state holding a position, a duration and a completed flag, compared field by
 * field and hashed from all three.
 */
package app.backup;


public final class WatchProgress {
    public final long position;
    public final long duration;
    public final boolean completed;

    /**
     * Values are stored as given; the constructor does not relate position, duration and completed
     * to each other.
     */
    public WatchProgress(long position, long duration, boolean completed) {
        this.position = position;
        this.duration = duration;
        this.completed = completed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WatchProgress)) {
            return false;
        }
        WatchProgress watchProgress = (WatchProgress) obj;
        return this.position == watchProgress.position && this.duration == watchProgress.duration && this.completed == watchProgress.completed;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true, so (10, 20, true) hashes to (10*31+20)*31 + 1231 =
        // 11461.
        return Boolean.hashCode(this.completed) + (Long.hashCode(this.position) * 31 + Long.hashCode(this.duration)) * 31;
    }

    @Override
    public String toString() {
        return new StringBuilder("WatchProgress(position=").append(this.position).append(", duration=").append(this.duration)
                .append(", completed=").append(this.completed).append(")").toString();
    }
}
