package app.flow2;

public final class NopCollector implements s7.i_2 {

    public static final NopCollector instance = new NopCollector();

    /**
     * Ignores every value and returns the same constant each time.
     */
    @Override
    public final Object emit(Object value, u6.c_2 continuation) {
        return q6.w_2.a;
    }
}
