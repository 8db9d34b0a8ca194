package app.ui;

import app.iptv.PlaybackBufferProfile;

// Load control whose buffer sizes come from a PlaybackBufferProfile.
// With the throttle enabled, the buffered-duration target used to decide
// whether to keep loading grows in 1 s steps (3 s up to 5 s, capped by the
// profile's minimum) while the tracked value keeps changing close together.
public final class AdaptiveLoadControl extends c1.g_2 {
    public final PlaybackBufferProfile config;
    public final kotlin.jvm.functions.Function0 clock;
    public final d1.n_2 throttleState;

    /**
     * The profile supplies both the minimum and the maximum arguments, each passed twice; every
     * other numeric argument is fixed.
     */
    public AdaptiveLoadControl(PlaybackBufferProfile config, boolean withStarvationThrottle) {
        super(new u1.e_2(), config.minMs, config.minMs, config.maxMs, config.maxMs, 1500, 1500, 3000, 3000,
                config.targetBytes, false, r6.u_2.c);
        this.config = config;
        clock = ElapsedRealtimeFunction2.INSTANCE;
        // A null state turns the throttle off, and b() then defers entirely to the superclass.
        throttleState = withStarvationThrottle ? new d1.n_2(9, (byte) 0) : null;
    }

    @Override
    public final void a(d1.p_2 playerId) {
        // Clears the tracked value, the recorded time and the step count before delegating, so
        // each player starts with a count of 0.
        d1.n_2 st = throttleState;
        if (st != null) {
            st.e = null;
            st.f = null;
            st.d = 0;
        }
        super.a(playerId);
    }

    @Override
    public final boolean b(c1.s0 info) {
        d1.n_2 st = throttleState;
        if (st == null) {
            return super.b(info);
        }
        boolean ahead = false;
        // Throttling applies only when both flags are set and info.i is not -9223372036854775807;
        // any other case falls to the reset at the end.
        if (info.g && info.f && info.i != -9223372036854775807L) {
            long now = ((Number) clock.invoke()).longValue();
            long position = info.i;
            Long lastPos = (Long) st.e;
            // A new value raises the step count when it follows the recorded time
            // within 45 s; otherwise the count starts again at 1.
            if (lastPos == null || lastPos.longValue() != position) {
                Long prevMaterialized = (Long) st.f;
                int index;
                if (prevMaterialized != null) {
                    long posDelta = position - prevMaterialized.longValue();
                    if (0L <= posDelta && posDelta < 45000L) {
                        // The count stays within 1..3, so the target below is 3000, 4000 or 5000
                        // ms.
                        index = Math.min(st.d + 1, 3);
                    } else {
                        index = 1;
                    }
                } else {
                    index = 1;
                }
                st.d = index;
                st.e = position;
                // Clearing the recorded time lets the next true result record a fresh one.
                st.f = null;
            }
            int starvationResetThresholdMs = 3000;
            long posStuckDurationMs = now - position;
            // Once now - position reaches 7000, the target drops back to 3000 ms whatever the
            // count is.
            if (posStuckDurationMs < 7000L) {
                starvationResetThresholdMs = 3000 + (st.d - 1) * 1000;
            }
            int minMs = config.minMs;
            int effectiveStarvationThresholdMs = starvationResetThresholdMs;
            // The profile minimum caps the target: step 3 gives 5000, and with minMs 4000 the
            // result is 4000.
            if (effectiveStarvationThresholdMs > minMs) {
                effectiveStarvationThresholdMs = minMs;
            }
            long durationUs = info.h;
            // When info.h is not -9223372036854775807, the threshold is also at most half of it: a
            // 5000 ms target with info.h 6,000,000 gives 3,000,000.
            long thresholdUs = durationUs == -9223372036854775807L
                    ? effectiveStarvationThresholdMs * 1000L
                    : Math.min(effectiveStarvationThresholdMs * 1000L, durationUs / 2);
            if (y0.i0_2.H(info.d, info.e) < thresholdUs) {
                d1.p_2 playerId = info.a;
                c6.f_2 lockHolder = new c6.f_2(this, playerId);
                int allocatedBytes;
                synchronized (lockHolder) {
                    allocatedBytes = d((d1.p_2) lockHolder.e);
                }
                // Below the threshold, the result is true only once d() reports at least
                // targetBytes.
                if (allocatedBytes >= config.targetBytes) {
                    ahead = true;
                }
            } else {
                ahead = true;
            }
            // Only the first true result after a change records a time; later true results keep
            // it.
            if (ahead && (Long) st.f == null) {
                st.f = now;
            }
            return ahead;
        }
        // Not in the tracked state: reset the throttle.
        st.e = null;
        st.f = null;
        st.d = 0;
        return super.b(info);
    }
}
