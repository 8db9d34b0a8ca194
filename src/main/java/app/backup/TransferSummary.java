/*
 * Immutable pair of long counts, total and episodes, with equality and hashing over both.
 */
package app.backup;


public final class TransferSummary {
    public final long total;
    public final long episodes;

    public TransferSummary(long total, long episodes) {
        this.total = total;
        this.episodes = episodes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransferSummary)) {
            return false;
        }
        TransferSummary transferSummary = (TransferSummary) obj;
        return this.total == transferSummary.total && this.episodes == transferSummary.episodes;
    }

    @Override
    public int hashCode() {
        // The hash is total*31 + episodes; for total 2 and episodes 5 it is 67.
        return Long.hashCode(this.episodes) + (Long.hashCode(this.total) * 31);
    }

    @Override
    public String toString() {
        // The printed label is "Transfer(", not the class name.
        return new StringBuilder("Transfer(total=").append(this.total).append(", episodes=").append(this.episodes).append(")").toString();
    }
}
