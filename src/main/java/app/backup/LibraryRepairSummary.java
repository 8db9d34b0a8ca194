/*
 * Immutable value holding three long counters: transferred, pendingEpisodes and unmatched. equals,
 * hashCode and toString all read the same three fields, so two summaries with equal counts act the
 * same in comparisons and as map keys.
 */
package app.backup;

import androidx.recyclerview.widget.k_2;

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
        // Equal only to another LibraryRepairSummary whose three counters all match; since the
        // class is final, no subclass can make this check lopsided.
        if (!(obj instanceof LibraryRepairSummary)) {
            return false;
        }
        LibraryRepairSummary libraryRepairSummary = (LibraryRepairSummary) obj;
        return this.transferred == libraryRepairSummary.transferred && this.pendingEpisodes == libraryRepairSummary.pendingEpisodes && this.unmatched == libraryRepairSummary.unmatched;
    }

    /**
     * Built only from the three counters that equals compares, so equal summaries always hash
     * alike.
     */
    @Override
    public final int hashCode() {
        return Long.hashCode(this.unmatched) + k_2.c(Long.hashCode(this.transferred) * 31, 31, this.pendingEpisodes);
    }

    @Override
    public final String toString() {
        return k_2.r("LibraryRepairSummary(transferred=", ", pendingEpisodes=", this.transferred)
                .append(this.pendingEpisodes).append(", unmatched=").append(this.unmatched).append(")").toString();
    }
}
