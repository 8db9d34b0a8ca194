package androidx.lifecycle;

/**
 * All three methods default to doing nothing; implementers override only the ones they need.
 */
public interface f_2 extends LifecycleObserver{
    default void a(LifecycleOwner owner){}

    default void d(LifecycleOwner owner){}

    default void e(LifecycleOwner owner){}
}
