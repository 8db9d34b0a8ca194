package app.listpin;

/**
 * Result of a list PIN check: AcceptedOutcome, ErrorOutcome (wrong PIN, with the attempts left),
 * PendingOutcome (locked for now) or RejectedOutcome (the record cannot be read or written).
 */
public interface PinOutcome {
}
