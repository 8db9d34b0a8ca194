/*
 * Holds the semaphore's shared constants: four distinct marker objects and two tuning integers.
 * Each integer is computed from a default (100 and 16) and a named kotlinx.coroutines.semaphore
 * setting.
 */
package app.sync2;

import app.sync.e_2;

import u7.b_2;

public abstract class SemaphoreConstants {
    public static final int MAX_SPIN_CYCLES = b_2.k(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");
    public static final e_2 PERMIT;
    public static final e_2 TAKEN;
    public static final e_2 BROKEN;
    public static final e_2 CANCELLED;
    public static final int SEGMENT_SIZE;

    static {
        // Each marker is its own instance, so a slot holding one can be told apart by reference
        // from any other value.
        e_2 symbol = new e_2("PERMIT", 3);
        PERMIT = symbol;
        e_2 symbol2 = new e_2("TAKEN", 3);
        TAKEN = symbol2;
        e_2 symbol3 = new e_2("BROKEN", 3);
        BROKEN = symbol3;
        e_2 symbol4 = new e_2("CANCELLED", 3);
        CANCELLED = symbol4;
        SEGMENT_SIZE = b_2.k(16, 12, "kotlinx.coroutines.semaphore.segmentSize");
    }
}
