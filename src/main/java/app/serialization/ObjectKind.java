/*
 * Final AppUtils subtype with two shared constants, CLASS and OBJECT, both built with value 2.
 */
package app.serialization;

import util.AppUtils;

public final class ObjectKind extends AppUtils {
    public static final ObjectKind CLASS = new ObjectKind(2);
    public static final ObjectKind OBJECT = new ObjectKind(2);

    public ObjectKind(int value) {
        super(value);
    }
}
