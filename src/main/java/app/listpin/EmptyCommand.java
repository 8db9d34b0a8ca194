/*
 * Pin operation with no payload, shared through a single instance.
 */
package app.listpin;

public final class EmptyCommand implements PinOperation {
    public static final EmptyCommand instance = new EmptyCommand();
}
