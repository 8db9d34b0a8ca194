package androidx.lifecycle;

/**
 * All three methods default to doing nothing; implementers override only the ones they need.
 */
public interface f_2 extends w_2{
    default void a(x owner){}

    default void d(x owner){}

    default void e(x owner){}
}
