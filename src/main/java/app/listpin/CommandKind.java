/*
 * The three kinds a list-pin command can have: set, remove, option.
 */
package app.listpin;

public enum CommandKind {
    SET,
    REMOVE,
    OPTION
}
