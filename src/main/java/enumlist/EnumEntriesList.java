/*
 * A read-only List over an enum's constant array. It relies on the array being in ordinal order,
 * so lookups go straight to an element's ordinal instead of scanning.
 */
package enumlist;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;

public final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
    public final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        super();
        this.entries = entries;
    }

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        Enum enumVal = (Enum) element;
        // getOrNull yields null for an ordinal past the end, and the slot is compared by
        // reference. For example, in a three-entry list, a constant from another enum with ordinal
        // 5 gives false. One with ordinal 1 is compared against entries[1] by identity, which also
        // gives false.
        return ArraysKt.getOrNull(entries, enumVal.ordinal()) == enumVal;
    }

    @Override
    public final Object get(int index) {
        AbstractList.Companion companion = AbstractList.Companion;
        Enum[] enums = entries;
        int size = enums.length;
        companion.getClass();
        // An index outside 0 to size-1 throws IndexOutOfBoundsException before the array is read.
        companion.checkElementIndex$kotlin_stdlib(index, size);
        return enums[index];
    }

    @Override
    public final int getSize() {
        return entries.length;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        Enum enumVal = (Enum) element;
        int ordinal = enumVal.ordinal();
        Enum candidate = (Enum) ArraysKt.getOrNull(entries, ordinal);
        // The ordinal is returned only if that slot holds this exact instance; otherwise the
        // result is -1.
        if (candidate != enumVal) {
            ordinal = -1;
        }
        return ordinal;
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        // Gives the same result as indexOf, which holds as long as no constant appears twice, as
        // in an enum's values array.
        Enum enumVal = (Enum) element;
        int ordinal = enumVal.ordinal();
        Enum candidate = (Enum) ArraysKt.getOrNull(entries, ordinal);
        if (candidate != enumVal) {
            ordinal = -1;
        }
        return ordinal;
    }
}
