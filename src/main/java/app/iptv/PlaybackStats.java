/*
 * Accumulates playback timing and counts from state changes. Each onStateChanged call first uses
 * accumulate to charge the time since the last update to the old state. It then stores the new
 * flags and classifies resumed playback as a seek or a wait.
 */
package app.iptv;

import app.ui.ElapsedRealtimeFunction3;

public final class PlaybackStats {
    public Long seekStartMs;
    public Long seekRequestMs;
    public Long stallStartMs;
    public boolean ready;
    public boolean playing;
    public int seekCount; public int waitCount; public SeekState state; public boolean sought;
    public boolean ended;
    public long seekMs; public long waitMs; public long idleMs;
    public boolean stalled; public long stallMs; public long rebufferMs; public int rebufferCount;
    public boolean closed;
    public int errors; public boolean released; public long lastUpdateMs;

    public PlaybackStats() {
    }

    public final void accumulate() {
        // Clamping to lastUpdateMs keeps delta non-negative when the clock reading is earlier than
        // the last one.
        long tick = Math.max(this.lastUpdateMs, ((Number) ElapsedRealtimeFunction3.INSTANCE.invoke()).longValue());
        long delta = tick - this.lastUpdateMs;
        if (!this.released && this.playing) {
            if (this.seekStartMs == null) {
                this.idleMs += delta;
            }
            else if (this.ready && !this.ended) {
                if (this.state == SeekState.SEEK) this.seekMs += delta;
                else this.waitMs += delta;
                this.stallMs += delta;
                if (this.stalled) this.rebufferMs += delta;
            }
        }
        this.lastUpdateMs = tick;
    }

    public final void onStateChanged(boolean ready, boolean playing) {
        accumulate();
        // Once released, the state stays frozen, but the accumulate call above still advances
        // lastUpdateMs.
        if (this.released) return;
        this.ready = ready;
        this.playing = playing;
        if (!ready) {
            this.sought = false; this.ended = false; this.state = SeekState.NONE;
            this.stalled = false; this.stallMs = 0L;
        }
        if (this.seekStartMs != null && ready && playing && !this.ended && !this.sought) {
            this.sought = true;
            // A wait that follows a seek request within 4 s counts as a seek
            boolean attributed = false;
            if (this.seekRequestMs != null) {
                // lastUpdateMs now holds the tick just set by accumulate: a request at 10000 and
                // an update at 13500 give d = 3500, counted as a seek, while an update at 14001
                // gives 4001, counted as a wait.
                long d = this.lastUpdateMs - this.seekRequestMs;
                if (0 <= d && d < 4001) attributed = true;
            }
            this.seekRequestMs = null;
            if (attributed) {
                this.seekCount++; this.state = SeekState.SEEK; return;
            }
            this.waitCount++; this.state = SeekState.WAIT;
            // The same check with a wider window: a stall that started no more than 5000 before
            // this update marks the wait as stalled and counts a rebuffer.
            if (this.stallStartMs != null && 0 <= (this.lastUpdateMs - this.stallStartMs) && (this.lastUpdateMs - this.stallStartMs) < 5001) {
                this.stalled = true; this.rebufferCount++;
            }
        }
    }
}
