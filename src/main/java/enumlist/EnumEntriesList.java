package enumlist;

import java.io.Serializable;

import r6.c_2;
import r6.f_2;
import r6.k_2;

import enumlist.a_2;

/**
 * Lookups rely on entries being in ordinal order, so that entry i has ordinal i.
 */
public final class EnumEntriesList extends f_2 implements a_2, Serializable {
    public final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        super(0);
        this.entries = entries;
    }

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        Enum enumVal = (Enum) element;
        // The identity check means a constant from another enum type with the same ordinal is not
        // counted as a member.
        return k_2.P0(enumVal.ordinal(), entries) == enumVal;
    }

    @Override
    public final Object get(int index) {
        c_2 companion = f_2.Companion;
        Enum[] enums = entries;
        int size = enums.length;
        companion.getClass();
        c_2.b(index, size);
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
        Enum candidate = (Enum) k_2.P0(ordinal, entries);
        // Only the identical constant at its own ordinal is found. Anything else gives -1.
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
        Enum enumVal = (Enum) element;
        int ordinal = enumVal.ordinal();
        Enum candidate = (Enum) k_2.P0(ordinal, entries);
        if (candidate != enumVal) {
            ordinal = -1;
        }
        return ordinal;
    }
}
