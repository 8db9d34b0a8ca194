/*
 * Pin record command that carries a PinRecord as its payload.
 */
package app.listpin;

public final class TimedCommand implements PinRecordCommand {

    public final PinRecord payload;

    public TimedCommand(long id, PinRecord record) {
        this.payload = record;
    }
}
