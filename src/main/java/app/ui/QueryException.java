package app.ui;

/**
 * Checked exception carrying a VpnRecoveryHint as its error. It sets no message or cause.
 */
public final class QueryException extends Exception {
    public final VpnRecoveryHint error;

    public QueryException(VpnRecoveryHint controlCommand) {
        this.error = controlCommand;
    }
}
