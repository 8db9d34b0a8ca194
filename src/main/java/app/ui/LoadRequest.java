/*
 * Immutable holder for a Triple, a Pair and a message string; the constructor's launcher argument
 * is stored in the field named first.
 */
package app.ui;

public final class LoadRequest {
    public final kotlin.Triple first;
    public final kotlin.Pair channels;
    public final String emptyMessage;

    public LoadRequest(kotlin.Triple launcher, kotlin.Pair channels, String emptyMessage) {
        this.first = launcher;
        this.channels = channels;
        this.emptyMessage = emptyMessage;
    }
}
