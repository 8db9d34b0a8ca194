/*
 * Pin operation that carries a full ListPinCommand.
 */
package app.listpin;

public final class PinCommandWrapper implements PinOperation {
    public final ListPinCommand command;

    public PinCommandWrapper( ListPinCommand command) {
        this.command = command;
    }
}
