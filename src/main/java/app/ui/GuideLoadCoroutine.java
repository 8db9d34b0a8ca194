/*
 * Coroutine body for GuideActivity that loads data from the application repository. Kind 0 loads
 * the pair for the channel given in the launch intent, and kind 1 loads the active source with
 * false. create copies the activity and kind into a fresh instance for each launch. invoke builds
 * that instance and runs its body once with Unit.
 */
package app.ui;

import dev.valvitix.prototype.GuideActivity;

public final class GuideLoadCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final GuideActivity activity;
    public final int kind;

    public GuideLoadCoroutine(GuideActivity guideActivity, kotlin.coroutines.Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.activity = guideActivity;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.kind) {
            case 0:
                return new GuideLoadCoroutine(this.activity, continuation, 0);
            default:
                return new GuideLoadCoroutine(this.activity, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                GuideLoadCoroutine c2 = (GuideLoadCoroutine) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                return c2.invokeSuspend(unit);
            default:
                GuideLoadCoroutine c3 = (GuideLoadCoroutine) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
                kotlin.Unit unit2 = kotlin.Unit.INSTANCE;
                return c3.invokeSuspend(unit2);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // throwOnFailure rethrows when the body was resumed with a failure, so the repository is
        // not called after an error.
        switch (this.kind) {
            case 0:
                kotlin.ResultKt.throwOnFailure(obj);
                // The channel id comes from the channel_id extra, is -1 when the intent lacks it,
                // and goes to loadPair unchanged.
                return this.activity.getGrnApplication().getRepository().loadPair(this.activity.getIntent().getLongExtra("channel_id", -1L));
            default:
                kotlin.ResultKt.throwOnFailure(obj);
                return this.activity.getGrnApplication().getRepository().activeSource(false);
        }
    }
}
