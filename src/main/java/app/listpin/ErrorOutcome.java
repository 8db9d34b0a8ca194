/*
 * Pin outcome that carries only an integer code.
 */
package app.listpin;

public final class ErrorOutcome implements PinOutcome {

    public final int code;

    public ErrorOutcome(int i) {
        this.code = i;
    }
}
