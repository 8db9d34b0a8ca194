/*
 * Reports how long remains until an optional deadline, measured against an injected clock
 * function, so callers can poll a countdown that stops at zero.
 */
package app.iptv;

import java.util.Arrays;
import kotlin.jvm.functions.Function0;
import java.util.List;

public final class TimeoutTimer {
    public static final List PRESETS = Arrays.asList(new Integer[]{30, 60, 90});
    public Long deadline;
    public final Function0 clock;

    public TimeoutTimer(Function0 clock) {
        this.clock = clock;
    }

    // Time left until the deadline, never negative; null when no deadline is set
    public final synchronized Long remainingMillis() {
        Long current = this.deadline;
        Long result = null;
        if (current != null) {
            // For example, a deadline of 5000 and a clock of 7000 give -2000, which is reported as
            // 0.
            long diff = current.longValue() - ((Number) clock.invoke()).longValue();
            result = Long.valueOf(diff < 0L ? 0L : diff);
        }
        return result;
    }
}
