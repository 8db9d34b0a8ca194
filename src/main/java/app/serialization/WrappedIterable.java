/*
 * Builds a new iterator on each iterator() call by casting payload according to kind, so one
 * instance can be iterated more than once if its source allows it.
 */
package app.serialization;

import functions.Callback;
import internal.GeneratedDescriptor;
import iteration.IteratorAdapter;
import markers.ReadOnlyMarker;
import sequences.SourceSequence;
import sequences.SourceSequenceIterator;

import java.util.Iterator;

/**
 * Iterable over one of three sources, selected by {@code kind}.
 */
public final class WrappedIterable implements Iterable, ReadOnlyMarker {
    public final int kind;
    public final Object payload;

    public WrappedIterable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Iterator iterator() {
        // A payload that does not match its kind is only caught here, as a ClassCastException.
        switch (this.kind) {
            case 0:
                return new CountingOutput((GeneratedDescriptor) this.payload);
            case 1:
                return new SourceSequenceIterator((SourceSequence) this.payload);
            // Any kind other than 0 or 1, negatives included, invokes the Callback again on each
            // call and adapts the Iterator it returns.
            default:
                return new IteratorAdapter((Iterator) ((Callback) this.payload).invoke());
        }
    }
}
