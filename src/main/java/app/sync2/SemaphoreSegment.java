/*
 * One segment of the semaphore's waiter queue: a fixed array of SEGMENT_SIZE atomic slots, linked
 * through the superclass to a previous segment.
 */
package app.sync2;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

import u7.s_2;

public final class SemaphoreSegment extends s_2 {
    public final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreConstants.SEGMENT_SIZE);

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public final int g() {
        // Capacity equals the slot array's length, since both come from SEGMENT_SIZE.
        return SemaphoreConstants.SEGMENT_SIZE;
    }

    @Override
    public final void h(int index, CoroutineContext context) {
        // A cancelled waiter's slot is overwritten with the CANCELLED marker before the inherited
        // i() runs.
        this.slots.set(index, SemaphoreConstants.CANCELLED);
        i();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SemaphoreSegment[id=");
        sb.append(this.c);
        sb.append(", hashCode=");
        sb.append(hashCode());
        sb.append(']');
        return sb.toString();
    }
}
