package app.listpin;

/**
 * What PinVerifier.checkAttempt decides: UnpinCommand (match), IndexedCommand (miss, with the
 * attempts left) or TimedCommand (locked). Each carries the record to store.
 */
public interface PinRecordCommand {
}
