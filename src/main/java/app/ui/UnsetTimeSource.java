/*
 * A media3 load error policy that never retries a failed load and never selects a fallback,
 * whichever value kind holds.
 */
package app.ui;

import androidx.media3.common.C;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class UnsetTimeSource extends DefaultLoadErrorHandlingPolicy {
    public final int kind;

    public UnsetTimeSource(int i, int i2) {
        // The first argument goes to DefaultLoadErrorHandlingPolicy as its minimum retry count for
        // loadables.
        super(i);
        this.kind = i2;
    }

    @Override
    public final LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(LoadErrorHandlingPolicy.FallbackOptions recycler, LoadErrorHandlingPolicy.LoadErrorInfo finder) {
        switch (kind) {
            case 0:
                // Returning null selects no fallback, so no track or location is excluded after
                // the failed load.
                return null;
            default:
                return null;
        }
    }

    /**
     * Both kinds return C.TIME_UNSET.
     */
    @Override
    public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo finder) {
        switch (kind) {
            case 0:
                return C.TIME_UNSET;
            default:
                return C.TIME_UNSET;
        }
    }
}
