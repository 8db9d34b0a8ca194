/*
 * Keeps the state of LibraryViewModel.verifyParental while it is suspended: a string, a deferred,
 * a caught Throwable, two flags and the resume result.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VerifyParentalContinuation extends ContinuationImpl {
    public String L$0;
    public kotlinx.coroutines.CompletableDeferred L$1;
    public Throwable L$2;
    public boolean Z$0;
    public boolean Z$1;
    public Object result;
    public int resumeFlags;
    public final LibraryViewModel session;

    public VerifyParentalContinuation(LibraryViewModel libraryViewModel, Continuation continuation) {
        super(continuation);
        this.session = libraryViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // resumeFlags has the label's role. Setting its sign bit makes verifyParental restore its
        // state from this object and ignore the null and false placeholders.
        this.resumeFlags |= Integer.MIN_VALUE;
        return session.verifyParental(null, null, false, this);
    }
}
