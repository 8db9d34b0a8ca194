/*
 * Final AppUtils subtype whose only constant, UNIT, is built with value 2.
 */
package app.serialization;

import util.AppUtils;

public final class UnitKind extends AppUtils {
    public static final UnitKind UNIT = new UnitKind(2);

    public UnitKind(int value) {
        super(value);
    }
}
