/*
 * PendingGuide subtype that only carries one immutable success flag.
 */
package app.backup;

public final class SuccessOutcome extends PendingGuide {
    public final boolean success;

    public SuccessOutcome(boolean success) {
        this.success = success;
    }
}
