/*
 * Abstract base of CollectionKind that forwards its int value to AppUtils.
 */
package app.serialization;

import util.AppUtils;

public abstract class SealedKind extends AppUtils {
    public SealedKind(int value) {
        super(value);
    }
}
