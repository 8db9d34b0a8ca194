/*
 * Immutable value pairing a busy flag with an int message, where equality and hashing use both
 * fields.
 */
package app.ui;

public final class BusyState {
    public final boolean busy;
    public final int message;

    public BusyState(int message, boolean busy) {
        this.busy = busy;
        this.message = message;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof BusyState) {
                BusyState busyState = (BusyState) obj;
                // Two states are equal only when both busy and message match.
                if (this.busy == busyState.busy && this.message == busyState.message) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Computes 31 * hash(busy) + hash(message); for example, busy=true (1231) and message 5
        // give 38161 + 5 = 38166.
        int busyHash = Boolean.hashCode(this.busy) * 31;
        int messageHash = Integer.hashCode(this.message);
        return busyHash + messageHash;
    }

    public final String toString() {
        return "State(busy=" + this.busy + ", message=" + this.message + ")";
    }
}
