/*
 * Holds a lock object and two volatile fields that both start out as the shared sentinel d.
 */
package androidx.lifecycle;

import arch.LinkedMap;

public class b0_2 {
    public final Object a = new Object();
    public static final Object d = new Object();
    public volatile Object c;
    public volatile Object b;

    public b0_2() {
        new LinkedMap();
        b = c = d;
    }
}
