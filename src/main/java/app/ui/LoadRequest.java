package app.ui;

/**
 * Immutable bundle of a launcher, channel data and the message for an empty result.
 */
public final class LoadRequest {
    public final kotlin.Triple first;
    public final kotlin.Pair channels;
    public final String emptyMessage;

    public LoadRequest(kotlin.Triple launcher, kotlin.Pair channels, String emptyMessage) {
        this.first = launcher;
        this.channels = channels;
        this.emptyMessage = emptyMessage;
    }

    /** The channel's (generation, channel) pair that the request was made for. */
    @SuppressWarnings("unchecked")
    public kotlin.Pair<String, app.home.SourceChannel> getEntry() {
        return (kotlin.Pair<String, app.home.SourceChannel>) channels;
    }

    /** The list config of the selection the request was made on. */
    public app.home.SourceConfig getSource() {
        return (app.home.SourceConfig) first.getSecond();
    }

    /** The channel's key (scope, kind, external id and address), which a changed channel no longer matches. */
    public String getFingerprint() {
        return getEntry().getSecond().uniqueKey();
    }
}
