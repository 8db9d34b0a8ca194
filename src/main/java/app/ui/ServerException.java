/*
 * Checked exception carrying a reason string, read through getReason; the inherited message is
 * never set.
 */
package app.ui;

public final class ServerException extends Exception {
    public final String reason;

    public ServerException(String str) {
        this.reason = str;
    }

    public final String getReason() {
        return this.reason;
    }
}
