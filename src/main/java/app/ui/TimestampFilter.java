/*
 * Predicate over programmes. When it is enabled, a programme ending at or before the threshold
 * maps to false and every other programme maps to true; for example, with threshold 100 an end of
 * 100 is dropped and 101 is kept.
 */
package app.ui;

import app.guide.Programme;
import kotlin.jvm.functions.Function1;

/**
 * Keeps programmes that end after the threshold; keeps everything when disabled.
 */
public final class TimestampFilter implements Function1 {
    public final long threshold;
    public final boolean enabled;

    public TimestampFilter(boolean z, long j) {
        this.enabled = z;
        this.threshold = j;
    }

    @Override
    public final Object invoke(Object obj) {
        Programme programme = (Programme) obj;
        return (this.enabled && programme.getEnd() <= this.threshold) ? Boolean.FALSE : Boolean.TRUE;
    }
}
