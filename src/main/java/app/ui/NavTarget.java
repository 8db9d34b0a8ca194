/*
 * Lists three navigation targets in declaration order: HOME, SECTIONS, CATALOG.
 */
package app.ui;

public enum NavTarget {
    HOME,
    SECTIONS,
    CATALOG
}
