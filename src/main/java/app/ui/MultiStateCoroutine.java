/*
 * A two-argument suspend lambda holding four bodies, picked by mode. Modes 0 to 2 read flags from
 * a CatalogUiState and return them. Any other mode takes one traffic reading from the VPN tunnel.
 * invoke first calls create, which stores its first argument in receiver, then runs the copy's
 * invokeSuspend and returns its value to the caller.
 */
package app.ui;

import android.os.SystemClock;

import dev.valvitix.prototype.GrnOpenVpnService;

// Small coroutine bodies chosen by mode: catalog state flags, or a VPN traffic sample.
public final class MultiStateCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Set only by create. invokeSuspend casts it to CatalogUiState in modes 0 to 2 and to
     * CoroutineScope otherwise, so the instance that runs must be one made by create.
     */
    public Object receiver;
    public final int mode;

    public MultiStateCoroutine(int arity, kotlin.coroutines.Continuation continuation, int mode) {
        super(arity, continuation);
        this.mode = mode;
    }

    /**
     * Each branch copies its own mode except the default, which always builds mode 3. A copy made
     * from mode 5, for example, runs the traffic sample.
     */
    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        switch (mode) {
            case 0:
                {
                    MultiStateCoroutine coroutine = new MultiStateCoroutine(2, continuation, 0);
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
        // The cast follows the mode, so a first argument of the wrong type throws
        // ClassCastException before any body runs. The body's value is returned as is.
        switch (mode) {
            case 0:
                return ((MultiStateCoroutine) create((CatalogUiState) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
            case 1:
                return ((MultiStateCoroutine) create((CatalogUiState) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
            case 2:
                return ((MultiStateCoroutine) create((CatalogUiState) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((MultiStateCoroutine) create((kotlinx.coroutines.CoroutineScope) p1, (kotlin.coroutines.Continuation) p2)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (mode) {
            case 0:
                {
                    CatalogUiState state = (CatalogUiState) this.receiver;
                    kotlin.ResultKt.throwOnFailure(result);
                    // The boolean result is boxed to a Boolean because invokeSuspend returns
                    // Object.
                    return state.getInitialized();
                }
            case 1:
                {
                    CatalogUiState state = (CatalogUiState) this.receiver;
                    kotlin.ResultKt.throwOnFailure(result);
                    return state.getInitialized();
                }
            case 2:
                {
                    CatalogUiState state = (CatalogUiState) this.receiver;
                    kotlin.ResultKt.throwOnFailure(result);
                    // Mode 2 also returns true when initialization failed. Modes 0 and 1 return
                    // true only once initialized. With both flags false, every mode returns false.
                    return state.getInitialized() || state.getInitializationFailed();
                }
            default:
                {
                    kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) this.receiver;
                    kotlin.ResultKt.throwOnFailure(result);
                    Object fallback = null;
                    Object sample;
                    try {
                        VpnController controller = GrnOpenVpnService.controller;
                        kotlin.Pair stats = VpnController.readTunnelStats();
                        // A null pair from readTunnelStats gives a null sample, the same result as
                        // a failure.
                        if (stats != null) {
                            long down = ((Number) stats.getFirst()).longValue();
                            long up = ((Number) stats.getSecond()).longValue();
                            // The first value of the pair is stored as the download count and the
                            // second as the upload count. The sample is stamped with the
                            // milliseconds since boot from elapsedRealtime.
                            sample = new TrafficSample(SystemClock.elapsedRealtime(), down, up);
                        } else {
                            sample = null;
                        }
                    } catch (Throwable e) {
                        sample = kotlin.ResultKt.createFailure(e);
                    }
                    // A failure result yields null.
                    return !(sample instanceof kotlin.Result.Failure) ? sample : fallback;
                }
        }
    }
}
