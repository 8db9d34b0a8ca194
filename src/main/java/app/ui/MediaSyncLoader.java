/*
 * Kotlin suspend lambda that runs one of seven repository actions chosen by _id, each finishing
 * without suspending. create copies the lambda, with the same id and repository, for a new
 * continuation. invoke casts its arguments, creates that copy and runs invokeSuspend with Unit.
 * Ids 0, 1 and 4 fetch the catalog; 2 snapshots the application repository; 3 clears the
 * preferences; 5 reads the device identity; any other id sends an acknowledgement.
 */
package app.ui;

import app.background.DeviceStore;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class MediaSyncLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int _id;
    public final AppRepository repository;

    public MediaSyncLoader(AppRepository appRepository, Continuation continuation, int id) {
        super(2, continuation);
        this._id = id;
        this.repository = appRepository;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Ids above 5, or negative, map to 6, which takes the same default branch, so behaviour is
        // kept.
        switch (_id) {
            case 0:
                return new MediaSyncLoader(repository, continuation, 0);
            case 1:
                return new MediaSyncLoader(repository, continuation, 1);
            case 2:
                return new MediaSyncLoader(repository, continuation, 2);
            case 3:
                return new MediaSyncLoader(repository, continuation, 3);
            case 4:
                return new MediaSyncLoader(repository, continuation, 4);
            case 5:
                return new MediaSyncLoader(repository, continuation, 5);
            default:
                return new MediaSyncLoader(repository, continuation, 6);
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        int id = _id;
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        switch (id) {
            case 0:
                return ((MediaSyncLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((MediaSyncLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((MediaSyncLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 3:
                MediaSyncLoader mediaSyncLoader = (MediaSyncLoader) create(coroutineScope, continuation);
                Unit unit = Unit.INSTANCE;
                // Id 3 returns Unit itself rather than invokeSuspend's value; that branch also
                // yields Unit, so the result is the same.
                mediaSyncLoader.invokeSuspend(unit);
                return unit;
            case 4:
                return ((MediaSyncLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 5:
                return ((MediaSyncLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((MediaSyncLoader) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (_id) {
            case 0:
                // Rethrows if the lambda was resumed with a failed Result, so a failure skips the
                // fetch.
                ResultKt.throwOnFailure(result);
                return repository.catalog.fetch();
            case 1:
                ResultKt.throwOnFailure(result);
                return repository.catalog.fetch();
            case 2:
                ResultKt.throwOnFailure(result);
                return repository.app.getRepository().snapshot();
            case 3:
                ResultKt.throwOnFailure(result);
                // commit writes synchronously and returns false on failure; false throws
                // IllegalStateException, so the coroutine fails instead of reporting a clear that
                // did not persist.
                if (!repository.prefs.edit().clear().commit()) throw new IllegalStateException("Check failed.");
                return Unit.INSTANCE;
            case 4:
                ResultKt.throwOnFailure(result);
                return repository.catalog.fetch();
            case 5:
                ResultKt.throwOnFailure(result);
                // A new DeviceStore is built over the application on each call.
                return new DeviceStore(repository.app, 0).getDeviceIdentity();
            default:
                ResultKt.throwOnFailure(result);
                return repository.ackSender.send();
        }
    }
}
