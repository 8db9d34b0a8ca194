package app.ui;

import kotlin.jvm.functions.Function1;

/**
 * Shared predicates: mediaFilter matches l1.r_2 instances and audioFilter matches a1.v_2
 * instances. A null argument always yields false.
 */
public final class TypeMatcher implements Function1 {
    public static final TypeMatcher mediaFilter = new TypeMatcher(0);
    public static final TypeMatcher audioFilter = new TypeMatcher(1);
    public final int kind;

    public TypeMatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(obj instanceof l1.r_2);
            default:
                return Boolean.valueOf(obj instanceof a1.v_2);
        }
    }
}
