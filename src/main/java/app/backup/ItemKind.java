/*
 * Two constants, MOVIES and SERIES, with no fields or methods.
 */
package app.backup;

public enum ItemKind {
    MOVIES,
    SERIES
}
