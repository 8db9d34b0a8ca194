/*
 * Holds one y0_2, built from the StateMap passed in or, with the no-argument constructor, from
 * EmptyState.INSTANCE.
 */
package androidx.lifecycle;

import collections.EmptyState;
import maps.StateMap;

import java.util.LinkedHashMap;

public final class p0_2 {
    public final y0_2 a;

    public p0_2(final StateMap initialState) {
        super();
        new LinkedHashMap<>();
        this.a = new y0_2(initialState);
    }

    public p0_2() {
        super();
        new LinkedHashMap<>();
        this.a = new y0_2(EmptyState.INSTANCE);
    }
}
