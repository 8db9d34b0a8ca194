/*
 * Lists the five states a player can be in: stopped, preparing, playing, failed and ended.
 */
package app.ui;

public enum PlaybackState {
    STOPPED,
    PREPARING,
    PLAYING,
    FAILED,
    ENDED
}
