/*
 * A load error policy built on DefaultLoadErrorHandlingPolicy, which keeps the parent's setup from
 * the first constructor argument but overrides two decisions. Whatever kind is, it offers no
 * fallback and returns the same fixed retry delay.
 */
package app.ui;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class UnsetTimeSource extends DefaultLoadErrorHandlingPolicy {
    public final int kind;

    public UnsetTimeSource(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    @Override
    public final LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(LoadErrorHandlingPolicy.FallbackOptions recycler, LoadErrorHandlingPolicy.LoadErrorInfo finder) {
        switch (kind) {
            case 0:
                // Returning null selects no fallback, so no track or location is excluded for this
                // error.
                return null;
            default:
                return null;
        }
    }

    @Override
    public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo finder) {
        switch (kind) {
            case 0:
                return -9223372036854775807L;
            default:
                return -9223372036854775807L;
        }
    }
}
