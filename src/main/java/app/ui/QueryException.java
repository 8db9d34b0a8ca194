package app.ui;

/**
 * Checked exception carrying a ControlCommand as its error. It sets no message or cause.
 */
public final class QueryException extends Exception {
    public final ControlCommand error;

    public QueryException(ControlCommand controlCommand) {
        this.error = controlCommand;
    }
}
