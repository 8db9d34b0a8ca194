/*
 * Runs a restore handoff as a suspend lambda. It takes the view model's verified names, builds a
 * DispatchingAction from them and hands the result to BackupViewModel.handleResult. In every case
 * it then clears the stream and closes the restore session.
 */
package app.ui;

import java.util.Map;

import app.backup.PendingGuide;
import app.backup.RestoreSession;
import app.backup.RestoreChoice;
import app.listeners.DispatchingAction;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

public final class RefreshSuspendLambda extends SuspendLambda implements Function1<Object, Object> {
    public final BackupViewModel repository;
    public final RestoreSession request;
    public final RestoreChoice options;

    public RefreshSuspendLambda(BackupViewModel backupViewModel, RestoreSession preparedRestore, RestoreChoice backupSelection, Continuation continuation) {
        super(1, continuation);
        this.repository = backupViewModel;
        this.request = preparedRestore;
        this.options = backupSelection;
    }

    @Override
    public final Object invoke(Object obj) {
        // Builds a new instance bound to the given continuation and runs its body at once.
        // invokeSuspend never suspends here, so Unit is returned directly.
        Continuation continuation = (Continuation) obj;
        RestoreSession handle = this.request;
        RestoreChoice selection = this.options;
        RefreshSuspendLambda refreshSuspendLambda = new RefreshSuspendLambda(repository, handle, selection, continuation);
        Unit unit = Unit.INSTANCE;
        refreshSuspendLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        RestoreSession request = this.request;
        BackupViewModel repository = this.repository;
        // Resuming with a failed result rethrows that failure before any work starts.
        ResultKt.throwOnFailure(obj);
        CoroutineContext context = getContext();
        try {
            // The names are read and then cleared, so a second run gets null.
            Map verifiedNames = repository.getVerifiedNames();
            repository.setVerifiedNames(null);
            BackupViewModel backupViewModel = this.repository;
            RestoreSession request2 = this.request;
            RestoreChoice options = this.options;
            BackupViewModel.handleResult(repository, (PendingGuide) new DispatchingAction(backupViewModel, verifiedNames, request2, options, context, 5).invoke());
        } finally {
            // These steps run whether or not handling threw, so the stream is always released and
            // the session closed.
            repository.setStream(null);
            try {
                request.close();
            } catch (Exception e) {
                kotlinx.coroutines.flow.MutableStateFlow state = repository.getState();
                // The compare-and-set loop retries when another writer changes the state between
                // the read and the update, so no concurrent change is lost.
                while (true) {
                    Object current = state.getValue();
                    BackupScreenState c = (BackupScreenState) current;
                    if (state.compareAndSet(current, c.copy(c.getPhase(), c.getAllowed(), true, c.getPartialFile(), c.getRunning(), c.getSourcePage(), c.getSelectedSource()))) {
                        break;
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
