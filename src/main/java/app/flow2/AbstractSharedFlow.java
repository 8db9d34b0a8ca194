/*
 * Base state for a shared flow: an array of slots plus two int counters, size and index.
 */
package app.flow2;

import app.flow.u_2;

public abstract class AbstractSharedFlow {
    public u_2[] slots;
    public int size;
    public int index;
}
