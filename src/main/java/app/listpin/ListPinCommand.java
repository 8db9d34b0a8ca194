package app.listpin;

import kotlin.text.Regex;

public final class ListPinCommand {

    /** Pattern for valid list names. */
    public static final Regex namePattern = new Regex("[A-Za-z0-9._:-]{1,128}");

    /** List name. */
    public final String name;

    /** Revision number. */
    public final long revision;

    /** Command kind. */
    public final CommandKind kind;

    /** Salt for PIN hashing. */
    public final byte[] salt;

    /** PIN hash. */
    public final byte[] pinHash;

    /** Nullable flag. */
    public final Boolean enabled;

    /**
     * Fields are stored without copying, so salt and pinHash stay shared with the caller's arrays.
     * enabled may be null.
     */
    public ListPinCommand(String name, long revision, CommandKind kind, byte[] salt, byte[] pinHash, Boolean isEnabled) {
        this.name = name;
        this.revision = revision;
        this.kind = kind;
        this.salt = salt;
        this.pinHash = pinHash;
        this.enabled = isEnabled;
    }

    /** Safe toString (does not display raw PIN/hashes). */
    @Override public final String toString() {
        // Only kind and revision appear, so name, salt and hash stay out of logs.
        return "ListPinCommand(" + kind + ", revision=" + revision + ", redacted)";
    }
}
