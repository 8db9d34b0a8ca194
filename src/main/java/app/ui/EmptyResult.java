/*
 * Stateless EmptyMarker with one shared INSTANCE and no fields.
 */
package app.ui;

public final class EmptyResult implements EmptyMarker {
    public static final EmptyResult INSTANCE = new EmptyResult();
}
