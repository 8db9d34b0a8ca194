package app.ui;

import android.os.SystemClock;

import dev.valvitix.prototype.GrnOpenVpnService;

// Small coroutine bodies chosen by mode: catalog state flags, or a VPN traffic sample.
public final class MultiStateCoroutine extends w6.i_2 implements d7.p_2 {
    public Object receiver;
    public final int mode;

    /**
     * Modes 0 to 2 read a CatalogUiState and any other mode samples VPN traffic; create turns
     * every mode above 2 into 3.
     */
    public MultiStateCoroutine(int arity, u6.c_2 continuation, int mode) {
        super(arity, continuation);
        this.mode = mode;
    }

    @Override
    public final u6.c_2 create(Object value, u6.c_2 continuation) {
        switch (mode) {
            case 0:
                {
                    MultiStateCoroutine coroutine = new MultiStateCoroutine(2, continuation, 0);
                    // receiver carries the invoke argument into invokeSuspend.
                    coroutine.receiver = value;
                    return coroutine;
                }
            case 1:
                {
                    MultiStateCoroutine coroutine = new MultiStateCoroutine(2, continuation, 1);
                    coroutine.receiver = value;
                    return coroutine;
                }
            case 2:
                {
                    MultiStateCoroutine coroutine = new MultiStateCoroutine(2, continuation, 2);
                    coroutine.receiver = value;
                    return coroutine;
                }
            default:
                {
                    MultiStateCoroutine coroutine = new MultiStateCoroutine(2, continuation, 3);
                    coroutine.receiver = value;
                    return coroutine;
                }
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (mode) {
            case 0:
                // Modes 0 to 2 cast the first argument to CatalogUiState, so passing a scope there
                // throws ClassCastException.
                return ((MultiStateCoroutine) create((CatalogUiState) p1, (u6.c_2) p2)).invokeSuspend(q6.w_2.a);
            case 1:
                return ((MultiStateCoroutine) create((CatalogUiState) p1, (u6.c_2) p2)).invokeSuspend(q6.w_2.a);
            case 2:
                return ((MultiStateCoroutine) create((CatalogUiState) p1, (u6.c_2) p2)).invokeSuspend(q6.w_2.a);
            default:
                return ((MultiStateCoroutine) create((p7.a0_2) p1, (u6.c_2) p2)).invokeSuspend(q6.w_2.a);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (mode) {
            case 0:
                {
                    CatalogUiState state = (CatalogUiState) this.receiver;
                    q6.a_2.f(result);
                    // Modes 0 and 1 are identical: true only once initialization has succeeded.
                    return state.initialized;
                }
            case 1:
                {
                    CatalogUiState state = (CatalogUiState) this.receiver;
                    q6.a_2.f(result);
                    return state.initialized;
                }
            case 2:
                {
                    CatalogUiState state = (CatalogUiState) this.receiver;
                    q6.a_2.f(result);
                    // Also true after a failure, so it turns true once initialization has ended
                    // either way.
                    return state.initialized || state.initializationFailed;
                }
            default:
                {
                    p7.a0_2 scope = (p7.a0_2) this.receiver;
                    q6.a_2.f(result);
                    Object fallback = null;
                    Object sample;
                    try {
                        VpnController controller = GrnOpenVpnService.controller;
                        // Missing stats give a null sample rather than a failure.
                        q6.h stats = VpnController.readTunnelStats();
                        if (stats != null) {
                            long down = ((Number) stats.c).longValue();
                            long up = ((Number) stats.d).longValue();
                            // elapsedRealtime is monotonic and counts deep sleep, so gaps between
                            // samples stay valid across wall-clock changes.
                            sample = new TrafficSample(SystemClock.elapsedRealtime(), down, up);
                        } else {
                            sample = null;
                        }
                    } catch (Throwable e) {
                        // Any Throwable, including one from readTunnelStats, is caught and
                        // wrapped, so this body never throws.
                        sample = q6.a_2.b(e);
                    }
                    // A failure result yields null.
                    return !(sample instanceof q6.i_2) ? sample : fallback;
                }
        }
    }
}
