/*
 * Holds the single NO_OWNER marker, one shared instance compared by reference.
 */
package app.sync2;

import app.sync.e_2;

public abstract class SemaphoreSymbols {
    public static final e_2 NO_OWNER;

    static {
        e_2 symbol = new e_2("NO_OWNER", 3);
        NO_OWNER = symbol;
    }
}
