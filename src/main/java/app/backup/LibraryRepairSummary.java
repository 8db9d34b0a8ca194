/*
 * Immutable holder of three long counts (transferred, pendingEpisodes, unmatched), compared field
 * by field, hashed from all three and printed in a readable form.
 */
package app.backup;


public final class LibraryRepairSummary {
    public final long transferred;
    public final long pendingEpisodes;
    public final long unmatched;

    public LibraryRepairSummary(long transferred, long pendingEpisodes, long unmatched) {
        this.transferred = transferred;
        this.pendingEpisodes = pendingEpisodes;
        this.unmatched = unmatched;
    }

    public final long getPendingEpisodes() {
        return this.pendingEpisodes;
    }

    public final long getTransferred() {
        return this.transferred;
    }

    public final long getUnmatched() {
        return this.unmatched;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also turns away null, so equals(null) returns false without a
        // separate check.
        if (!(obj instanceof LibraryRepairSummary)) {
            return false;
        }
        LibraryRepairSummary libraryRepairSummary = (LibraryRepairSummary) obj;
        return this.transferred == libraryRepairSummary.transferred && this.pendingEpisodes == libraryRepairSummary.pendingEpisodes && this.unmatched == libraryRepairSummary.unmatched;
    }

    @Override
    public final int hashCode() {
        // The result is (transferred*31 + pendingEpisodes)*31 + unmatched; for (1, 2, 3) that
        // gives (31+2)*31+3 = 1026.
        return Long.hashCode(this.unmatched) + (Long.hashCode(this.transferred) * 31 + Long.hashCode(this.pendingEpisodes)) * 31;
    }

    @Override
    public final String toString() {
        return new StringBuilder("LibraryRepairSummary(transferred=").append(this.transferred).append(", pendingEpisodes=")
                .append(this.pendingEpisodes).append(", unmatched=").append(this.unmatched).append(")").toString();
    }
}
