/*
 * Three distinct causes for a connection ending, compared by identity.
 */
package app.ui;

public enum DisconnectReason {
    Dropped,
    AuthRejected,
    Voluntary
}
