/*
 * Abstract base of PrimitiveKind that passes its int straight to AppUtils.
 */
package app.serialization;

import util.AppUtils;

public abstract class AbstractKind extends AppUtils {
    public AbstractKind(int value) {
        super(value);
    }
}
