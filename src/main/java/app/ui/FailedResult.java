/*
 * EmptyMarker that carries the exception behind a failed result.
 */
package app.ui;

public final class FailedResult implements EmptyMarker {
    public final Exception error;

    public FailedResult(Exception error) {
        this.error = error;
    }
}
