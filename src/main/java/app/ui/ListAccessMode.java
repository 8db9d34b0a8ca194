/*
 * Two-valued mode, OPEN or MANAGE, compared by identity.
 */
package app.ui;

public enum ListAccessMode {
    OPEN,
    MANAGE
}
