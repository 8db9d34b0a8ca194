package app.ui;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import app.iptv.PlaybackBufferProfile;

// Load control whose buffer sizes come from a PlaybackBufferProfile.
// With the throttle enabled, the buffered-duration target used to decide
// whether to start playback grows in 1 s steps (3 s up to 5 s, capped by the
// profile's minimum) while the tracked value keeps changing close together.
public final class AdaptiveLoadControl extends DefaultLoadControl {
    public final PlaybackBufferProfile config;
    public final kotlin.jvm.functions.Function0 clock;
    public final ThrottleState throttleState;

    /**
     * The profile supplies the minimum and maximum buffer and the target bytes; every other
     * argument is fixed (1500 ms to start, 3000 ms after a rebuffer, no back buffer).
     */
    public AdaptiveLoadControl(PlaybackBufferProfile config, boolean withStarvationThrottle) {
        super(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), config.minMs, config.maxMs, 1500, 3000,
                config.targetBytes, false, DEFAULT_BACK_BUFFER_DURATION_MS, DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME);
        this.config = config;
        clock = ElapsedRealtimeFunction2.Companion.getInstance();
        // A null state turns the throttle off, and shouldStartPlayback() then defers entirely to the superclass.
        throttleState = withStarvationThrottle ? new ThrottleState() : null;
    }

    @Override
    public final void onPrepared(PlayerId playerId) {
        // Clears the tracked value, the recorded time and the step count before delegating, so
        // each player starts with a count of 0.
        ThrottleState st = throttleState;
        if (st != null) {
            st.e = null;
            st.f = null;
            st.d = 0;
        }
        super.onPrepared(playerId);
    }

    @Override
    public final boolean shouldStartPlayback(LoadControl.Parameters info) {
        ThrottleState st = throttleState;
        if (st == null) {
            return super.shouldStartPlayback(info);
        }
        boolean ahead = false;
        long rebufferAt = lastRebufferRealtimeMs(info);
        // Throttling applies only when both flags are set and a rebuffer start is known;
        // any other case falls to the reset at the end.
        if (info.rebuffering && info.playWhenReady && rebufferAt != C.TIME_UNSET) {
            long now = ((Number) clock.invoke()).longValue();
            long position = rebufferAt;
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
            long durationUs = info.targetLiveOffsetUs;
            // When targetLiveOffsetUs is not C.TIME_UNSET, the threshold is also at most half of it: a
            // 5000 ms target with an offset of 6,000,000 gives 3,000,000.
            long thresholdUs = durationUs == C.TIME_UNSET
                    ? effectiveStarvationThresholdMs * 1000L
                    : Math.min(effectiveStarvationThresholdMs * 1000L, durationUs / 2);
            if (Util.getPlayoutDurationForMediaDuration(info.bufferedDurationUs, info.playbackSpeed) < thresholdUs) {
                int allocatedBytes = getAllocator().getTotalBytesAllocated();
                // Below the threshold, the result is true only once the allocator holds at least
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
        return super.shouldStartPlayback(info);
    }

    // Media3 1.4.1 does not pass the time the current rebuffer began (LoadControl.Parameters has no
    // lastRebufferRealtimeMs), so it is noted here. shouldStartPlayback is polled while the player
    // buffers, so a gap of over a second between polls means a new rebuffer has begun.
    private long rebufferStartMs = C.TIME_UNSET;
    private long lastPollMs = C.TIME_UNSET;

    private long lastRebufferRealtimeMs(LoadControl.Parameters info) {
        long now = ((Number) clock.invoke()).longValue();
        if (!info.rebuffering) {
            rebufferStartMs = C.TIME_UNSET;
        } else if (rebufferStartMs == C.TIME_UNSET || now - lastPollMs > 1000L) {
            rebufferStartMs = now;
        }
        lastPollMs = now;
        return rebufferStartMs;
    }

    /** d is the step count, e the rebuffer start it was counted for, f the first start after it. */
    public static final class ThrottleState {
        public int d;
        public Long e;
        public Long f;
    }
}
