/*
 * Lets one collector class serve several flows by ignoring the emitted value's content and running
 * a no-argument callback on each emission, with kind chosen at construction.
 */
package ads;

import app.config.RemoteConfigurationState;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.coroutines.Continuation;

/** Invokes the callback for every emitted value of the expected type. */
public final class ForwardingCollector implements FlowCollector {
    public final Function0 callback;
    public final int kind;

    public ForwardingCollector(int kind, Function0 filterCallback) {
        this.kind = kind;
        this.callback = filterCallback;
    }

    @Override
    public final Object emit(Object config, Continuation $completion) {
        // Kinds 0, 2 and any other value cast first, so a wrong-typed emission throws
        // ClassCastException before the callback runs, while kind 1 accepts any value.
        switch (this.kind) {
            case 0:
                RemoteConfigurationState value = (RemoteConfigurationState) config;
                callback.invoke();
                return Unit.INSTANCE;
            case 1:
                callback.invoke();
                return Unit.INSTANCE;
            case 2:
                Boolean value3 = (Boolean) config;
                callback.invoke();
                return Unit.INSTANCE;
            default:
                Boolean value4 = (Boolean) config;
                callback.invoke();
                return Unit.INSTANCE;
        }
    }
}
