/*
 * Wraps a cancellable continuation for a coroutine waiting on semaphore c_2. Most calls are
 * forwarded unchanged. Both resume paths attach a handler built from the semaphore and this
 * waiter, and they clear the semaphore's h_2 field to null.
 */
package app.sync2;

import kotlin.jvm.functions.Function3;

import app.sync.e_2;

import p7.f2_2;
import p7.j_2;
import p7.k_2;
import p7.l_2;

import kotlin.Unit;

import kotlin.coroutines.CoroutineContext;

import u7.s_2;

import app.listeners.i7_2;

import app.sync2.c_2;

public final class SemaphoreWaiter implements j_2, f2_2 {
    public final l_2 delegate;
    public final c_2 semaphore;

    public SemaphoreWaiter(c_2 semaphore, l_2 delegate) {
        this.semaphore = semaphore;
        this.delegate = delegate;
    }

    @Override
    public final void a(s_2 segment, int index) {
        this.delegate.a(segment, index);
    }

    @Override
    public final void e(Object value, Function3 condition) {
        // h_2 is cleared before the delegate resumes with Unit, so the field is already reset when
        // the resumed coroutine runs.
        c_2.h_2.set(this.semaphore, null);
        i7_2 unlockOnCancel = new i7_2(this.semaphore, this);
        this.delegate.A(Unit.INSTANCE, unlockOnCancel);
    }

    @Override
    public final CoroutineContext getContext() {
        // The context comes from the delegate's g field, so this waiter reports the same context
        // as the coroutine it wraps.
        return this.delegate.g;
    }

    @Override
    public final e_2 h(Object obj, Function3 channelState) {
        Unit token = (Unit) obj;
        c_2 _this = this.semaphore;
        k_2 unlockOnCancel = new k_2(_this, this);
        // A null token means the delegate could not be resumed, so h_2 is cleared only when
        // resumption actually succeeded.
        e_2 resumeToken = this.delegate.E(token, unlockOnCancel);
        e_2 symbol = resumeToken;
        if (symbol != null) {
            c_2.h_2.set(_this, null);
        }
        return symbol;
    }

    @Override
    public final boolean isActive() {
        return this.delegate.isActive();
    }

    @Override
    public final void k(Object token) {
        this.delegate.k(token);
    }

    @Override
    public final void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }
}
