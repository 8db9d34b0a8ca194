package app.ui;

/**
 * Immutable bundle of a launcher, channel data and the message for an empty result.
 */
public final class LoadRequest {
    public final q6.m_2 first;
    public final q6.h channels;
    public final String emptyMessage;

    public LoadRequest(q6.m_2 launcher, q6.h channels, String emptyMessage) {
        this.first = launcher;
        this.channels = channels;
        this.emptyMessage = emptyMessage;
    }
}
