/*
 * Builds a yes/no check that the ReconnectController still matches a captured token and
 * generation.
 */
package app.ui;

import kotlin.jvm.functions.Function0;

public final class CombinedCheck implements Function0 {
    public final ReconnectController store;
    public final long startId;
    public final long endId;

    public CombinedCheck(ReconnectController store, long startId, long endId) {
        this.store = store;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    public final Object invoke() {
        long endId = this.endId;
        ReconnectController store = this.store;
        // The check is true only when all three hold. For example, if the generation moves from 7
        // to 8 after capture, a check built with endId 7 returns false even while the controller
        // is active.
        return Boolean.valueOf(store.getActive() && store.getGeneration() == endId && store.isTokenCurrent(startId));
    }
}
