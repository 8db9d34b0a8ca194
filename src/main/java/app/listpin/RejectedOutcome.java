/*
 * Pin outcome with no state, shared through a single instance.
 */
package app.listpin;

public final class RejectedOutcome implements PinOutcome {
    public static final RejectedOutcome instance = new RejectedOutcome();
}
