/*
 * Pin outcome with no state, shared through a single instance.
 */
package app.listpin;

public final class AcceptedOutcome implements PinOutcome {
    public static final AcceptedOutcome instance = new AcceptedOutcome();
}
