/*
 * Returns boxed Booleans, so the two shared instances fit wherever a Function1 predicate on an
 * arbitrary object is expected. The test is instanceof, so subclasses of either exception type
 * also match.
 */
package app.ui;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import kotlin.jvm.functions.Function1;

/**
 * Shared predicates: mediaFilter matches MediaCodecRenderer.DecoderInitializationException
 * instances and audioFilter matches HttpDataSource.InvalidResponseCodeException instances. A null argument always yields false.
 */
public final class TypeMatcher implements Function1 {
    public static final TypeMatcher mediaFilter = new TypeMatcher(0);
    public static final TypeMatcher audioFilter = new TypeMatcher(1);
    public final int kind;

    /**
     * The constructor is public, and any kind other than 0 behaves like audioFilter.
     */
    public TypeMatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(obj instanceof MediaCodecRenderer.DecoderInitializationException);
            default:
                return Boolean.valueOf(obj instanceof HttpDataSource.InvalidResponseCodeException);
        }
    }
}
