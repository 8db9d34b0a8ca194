/*
 * IOException that records whether the failed response may be retried.
 */
package app.iptv;

import java.io.IOException;

public final class ResponseException extends IOException {
    public final boolean retryable;

    public ResponseException(boolean retryable) {
        this.retryable = retryable;
    }
}
