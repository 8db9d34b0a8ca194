/*
 * Four plain constants, ordinals 0 to 3, with no fields or methods.
 */
package app.backup;

public enum SourceType {
    M3U,
    XTREAM,
    FILE,
    OTHER
}
