/*
 * Coroutine body that saves one source's settings through the application's repository. The
 * constructor captures the application, a Triple whose second element is taken as the SourceConfig
 * and third as the key string, a SourceChannel, a time and a name; create copies these into a
 * fresh instance and keeps the scope, and invoke runs it at once. invokeSuspend checks both Triple
 * values for null before calling persistSettings.
 */
package app.ui;

import app.backup.AppContainer;
import app.home.SourceChannel;
import app.home.SourceConfig;
import dev.valvitix.prototype.GrnApplication;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PersistSettingsJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String name;
    public final SourceChannel channel;
    public final kotlin.Triple source;
    public final long time;
    public final GrnApplication application;
    public Object scope;

    public PersistSettingsJob(GrnApplication grnApplication, kotlin.Triple source, SourceChannel channelContext, long j, String str, Continuation completion) {
        super(2, completion);
        this.application = grnApplication;
        this.source = source;
        this.channel = channelContext;
        this.time = j;
        this.name = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        long j = this.time;
        String str = this.name;
        PersistSettingsJob persistSettingsJob = new PersistSettingsJob(this.application, this.source, this.channel, j, str, completion);
        persistSettingsJob.scope = obj;
        return persistSettingsJob;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        PersistSettingsJob persistSettingsJob = (PersistSettingsJob) create((CoroutineScope) obj, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // The result of invokeSuspend is ignored, so callers always receive Unit.
        persistSettingsJob.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        ResultKt.throwOnFailure(obj);
        try {
            AppContainer appContainer = this.application.getRepository();
            Object key = this.source.getThird();
            // A null key or config throws IllegalStateException, which the catch below takes, so
            // nothing is saved and no error reaches the caller.
            if (key == null) {
                throw new IllegalStateException("Required value was null.");
            }
            String keyText = (String) key;
            Object config = this.source.getSecond();
            if (config == null) {
                throw new IllegalStateException("Required value was null.");
            }
            appContainer.persistSettings(keyText, (SourceConfig) config, this.channel, this.time, this.name);
        } catch (Throwable th) {
            // The failure value is built and dropped, so an exception from the repository or from
            // the null checks ends here and the job still completes with Unit.
            ResultKt.createFailure(th);
        }
        return Unit.INSTANCE;
    }
}
