package androidx.lifecycle;

/**
 * All three methods default to doing nothing; implementers override only the ones they need.
 * The lifecycle calls a on create, d on pause and e on stop.
 */
public interface f_2 extends DefaultLifecycleObserver{
    default void a(LifecycleOwner owner){}

    default void d(LifecycleOwner owner){}

    default void e(LifecycleOwner owner){}

    @Override
    default void onCreate(LifecycleOwner owner){ a(owner); }

    @Override
    default void onPause(LifecycleOwner owner){ d(owner); }

    @Override
    default void onStop(LifecycleOwner owner){ e(owner); }
}
