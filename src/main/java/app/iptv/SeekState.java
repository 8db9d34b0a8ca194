/*
 * Classifies a playback wait: none yet, an ordinary wait, or a seek.
 */
package app.iptv;

public enum SeekState {
    NONE,
    WAIT,
    SEEK
}
