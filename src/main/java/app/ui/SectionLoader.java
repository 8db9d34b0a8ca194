/*
 * Coroutine body that answers a pending share invitation. It calls respondToShare on the
 * ManagementClient returned by the helper's secondary function, passing the request id and whether
 * choice is 0, then parses the reply with parseSubscriptionInfo. Both modes behave the same way.
 * create copies the helper, request and choice into a fresh instance with the same mode, and
 * invoke creates that instance and runs it at once.
 */
package app.ui;

import app.coroutine.ManagementClient;
import app.importstate.SourceHelper;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SectionLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PendingInvitation request;
    public final int choice;
    public final SourceHelper helper;
    public final int mode;

    public SectionLoader(SourceHelper sourceHelper, PendingInvitation request, int i, Continuation completion, int i2) {
        // Arity 2 matches the Function2 shape of a coroutine scope plus a continuation.
        super(2, completion);
        this.mode = i2;
        this.helper = sourceHelper;
        this.request = request;
        this.choice = i;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        switch (this.mode) {
            case 0: {
                SourceHelper sourceHelper = this.helper;
                PendingInvitation sectionRequest = this.request;
                int i = this.choice;
                return new SectionLoader(sourceHelper, sectionRequest, i, completion, 0);
            }
            default: {
                SourceHelper sourceHelper = this.helper;
                PendingInvitation sectionRequest = this.request;
                int i = this.choice;
                return new SectionLoader(sourceHelper, sectionRequest, i, completion, 1);
            }
        }
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        int i = this.mode;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) completion;
        switch (i) {
            case 0:
                // invoke never runs this instance itself; each call builds a fresh one through
                // create.
                return ((SectionLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((SectionLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The body has no suspension point, so it runs to completion on its first call.
        // throwOnFailure rethrows if the resumed value is a failure.
        switch (this.mode) {
            case 0:
                ResultKt.throwOnFailure(obj);
                // The flag is true only for choice 0; for example, a choice of 1 or -1 sends
                // false.
                return AppHelpers.INSTANCE.parseSubscriptionInfo(((ManagementClient) ((Function0) this.helper.secondary).invoke()).respondToShare(this.request.getId(), this.choice == 0));
            default:
                ResultKt.throwOnFailure(obj);
                return AppHelpers.INSTANCE.parseSubscriptionInfo(((ManagementClient) ((Function0) this.helper.secondary).invoke()).respondToShare(this.request.getId(), this.choice == 0));
        }
    }
}
