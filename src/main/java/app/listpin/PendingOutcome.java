/*
 * Pin outcome with no data; unlike the other outcomes, it has no shared instance.
 */
package app.listpin;

public final class PendingOutcome implements PinOutcome {
}
