/*
 * Builds a result from a String argument by calling one of two yads.b3_2.a overloads with a fixed
 * factory, Context, z20, y9 and boolean. Which overload runs depends on the constructor used,
 * since neither constructor takes an id.
 */
package app.listeners;

import android.content.Context;

import yads.y9;
import yads.z20;

public final class ServiceFactory implements kotlin.jvm.functions.Function1 {
    public final int id;
    public final yads.b3_2 factory;
    public final Context context;
    public final z20 config;
    public final y9 store;
    public final boolean value;

    public ServiceFactory(yads.b3_2 factory, Context context, boolean z, z20 config, y9 store) {
        // Taking the boolean third sets id 0, which invoke maps to the overload expecting the
        // boolean before config and store.
        this.id = 0;
        this.factory = factory;
        this.context = context;
        this.value = z;
        this.config = config;
        this.store = store;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0:
                return yads.b3_2.a(factory, context, value, config, store, (String) obj);
            default:
                return yads.b3_2.a(factory, context, config, store, value, (String) obj);
        }
    }

    public ServiceFactory(yads.b3_2 factory, Context context, z20 config, y9 store, boolean z) {
        // Taking the boolean last sets id 1, matching the overload that expects it after store;
        // the argument to invoke must be a String or null.
        this.id = 1;
        this.factory = factory;
        this.context = context;
        this.config = config;
        this.store = store;
        this.value = z;
    }
}
