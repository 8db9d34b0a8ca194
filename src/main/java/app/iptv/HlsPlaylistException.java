package app.iptv;

import java.io.IOException;

/**
 * Thrown by AppUtils.parsePlaylist when #EXT-X- directives come before any entry, so the input is
 * an HLS playlist rather than a channel list.
 */
public final class HlsPlaylistException extends IOException {
    public HlsPlaylistException() {
    }
}
