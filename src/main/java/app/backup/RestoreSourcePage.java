/*
 * One page of RestoreChoice rows paired with a long offset and a hasNext flag, with equality,
 * hashing and a string form over all three fields.
 */
package app.backup;

import java.util.ArrayList;


public final class RestoreSourcePage {
    public final ArrayList<RestoreChoice> rows;
    public final long offset;
    public final boolean hasNext;

    public RestoreSourcePage(boolean hasNext, long offset, ArrayList<RestoreChoice> rows) {
        // The list is kept as passed, not copied, so later edits to the caller's list change this
        // page's equals and hashCode results.
        this.rows = rows;
        this.offset = offset;
        this.hasNext = hasNext;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof RestoreSourcePage) {
            RestoreSourcePage restoreSourcePage = (RestoreSourcePage) obj;
            // Rows are compared with ArrayList.equals, in order and element by element, so
            // RestoreChoice's own equals decides; rows must not be null here.
            if (this.rows.equals(restoreSourcePage.rows) && this.offset == restoreSourcePage.offset && this.hasNext == restoreSourcePage.hasNext) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.hasNext) + (this.rows.hashCode() * 31 + Long.hashCode(this.offset)) * 31;
    }

    @Override
    public String toString() {
        return "RestoreSourcePage(rows=" + this.rows + ", offset=" + this.offset + ", hasNext=" + this.hasNext + ")";
    }
}
