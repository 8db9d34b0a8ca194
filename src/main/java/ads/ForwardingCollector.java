package ads;

import app.config.RemoteConfigurationState;

import app.license.LicenseState;

import d7.a_2;

import q6.w_2;

import app.flow.i_2;

import u6.c_2;

/** Invokes the callback for every emitted value of the expected type. */
public final class ForwardingCollector implements i_2 {
    public final a_2 callback;
    public final int kind;

    public ForwardingCollector(int kind, a_2 filterCallback) {
        this.kind = kind;
        this.callback = filterCallback;
    }

    /**
     * The value is only cast, never passed on, so the callback learns only that something was
     * emitted. A value of the wrong type throws ClassCastException before the callback runs.
     */
    @Override
    public final Object emit(Object config, c_2 $completion) {
        switch (this.kind) {
            case 0:
                RemoteConfigurationState value = (RemoteConfigurationState) config;
                callback.invoke();
                return w_2.a;
            case 1:
                LicenseState value2 = (LicenseState) config;
                callback.invoke();
                return w_2.a;
            case 2:
                Boolean value3 = (Boolean) config;
                callback.invoke();
                return w_2.a;
            // Kind 2 and every other kind both expect a Boolean.
            default:
                Boolean value4 = (Boolean) config;
                callback.invoke();
                return w_2.a;
        }
    }
}
