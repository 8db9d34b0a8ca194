/*
 * Pin record command that pairs a PinRecord with an integer index.
 */
package app.listpin;

public final class IndexedCommand implements PinRecordCommand {

    public final PinRecord payload;
    public final int index;

    public IndexedCommand(int i, PinRecord pin) {
        this.index = i;
        this.payload = pin;
    }
}
