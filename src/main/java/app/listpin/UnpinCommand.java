/*
 * Pin record command that wraps a single PinRecord.
 */
package app.listpin;

public final class UnpinCommand implements PinRecordCommand {

    public final PinRecord payload;

    public UnpinCommand(PinRecord record) {
        this.payload = record;
    }
}
