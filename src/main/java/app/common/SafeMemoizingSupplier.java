/*
 * Memoizes a supplier with a double-checked lock, but marks completion by swapping the volatile
 * delegate for the shared UNINITIALIZED sentinel. The swap also drops the reference to the
 * original supplier after its one call. Reading the volatile delegate first publishes the value
 * written before it.
 */
package app.common;

import app.lambda.IndexedSupplier;

public final class SafeMemoizingSupplier implements Supplier {
    // Put in place of the delegate once its value has been computed
    public static final IndexedSupplier UNINITIALIZED = new IndexedSupplier(3);
    public final Object lock = new Object();
    public volatile Supplier delegate;
    public Object value;

    public SafeMemoizingSupplier(Supplier supplier) {
        this.delegate = supplier;
    }

    @Override
    public final Object get() {
        Supplier supplier = this.delegate;
        IndexedSupplier sentinel = UNINITIALIZED;
        if (supplier != sentinel) {
            synchronized (this.lock) {
                if (this.delegate != sentinel) {
                    Object obj = this.delegate.get();
                    this.value = obj;
                    // Written after value, so a thread that sees the sentinel without taking the
                    // lock also sees the stored value.
                    this.delegate = sentinel;
                    return obj;
                }
            }
        }
        return this.value;
    }

    @Override
    public final String toString() {
        Supplier supplier = this.delegate;
        StringBuilder sb = new StringBuilder("Suppliers.memoize(");
        Object obj = supplier;
        // Once the sentinel is in place, the string shows the cached value instead of the sentinel
        // object.
        if (supplier == UNINITIALIZED) {
            obj = "<supplier that returned " + this.value + ">";
        }
        sb.append(obj);
        sb.append(")");
        return sb.toString();
    }
}
