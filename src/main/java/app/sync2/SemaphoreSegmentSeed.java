/*
 * Passes its count straight to the superclass constructor and adds no behaviour of its own.
 */
package app.sync2;

import app.sync2.e_2;
import app.sync2.h;

public final class SemaphoreSegmentSeed extends h implements e_2 {
    public SemaphoreSegmentSeed(int count) {
        super(count);
    }
}
