/*
 * Combines a list of predicates into one that holds only when every predicate in the list holds.
 * It checks them in list order and stops at the first failure. Equality and hash code come from
 * the list, and the string form lists each member inside Predicates.and(...).
 */
package app.common;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public final class AndPredicate implements Predicate, Serializable {
    public final List predicates;

    public AndPredicate(List list) {
        this.predicates = list;
    }

    @Override
    public final boolean apply(Object obj) {
        // An empty list makes apply return true. Each element must be a Predicate or the cast
        // fails.
        for (int i = 0; i < this.predicates.size(); i++) {
            if (!((Predicate) this.predicates.get(i)).apply(obj)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof AndPredicate) {
            return this.predicates.equals(((AndPredicate) obj).predicates);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Offsets the list's hash by a fixed constant, so equal lists still give equal hashes, as
        // equals requires.
        return this.predicates.hashCode() + 306654252;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Predicates.and(");
        List list = this.predicates;
        Iterator it = list.iterator();
        boolean first = true;
        while (it.hasNext()) {
            Object next = it.next();
            // A comma goes before every member except the first, with no spaces.
            if (!first) {
                sb.append(',');
            }
            sb.append(next);
            first = false;
        }
        sb.append(')');
        return sb.toString();
    }
}
