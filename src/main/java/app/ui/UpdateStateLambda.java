/*
 * Suspend block that registers a pending source request in a LibraryViewModel and publishes it
 * through the UI state. create makes a copy on a new continuation; invoke makes one and runs it at
 * once, returning Unit. invokeSuspend stores the key with its CompletableDeferred as
 * pendingRequest. It then replaces uiState with a copy of the current CatalogUiState that holds a
 * SourceRequest built from key, tag, title and flag.
 */
package app.ui;

import app.importstate.SourceRequest;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class UpdateStateLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LibraryViewModel session;
    public final String key;
    public final kotlinx.coroutines.CompletableDeferred query;
    public final String tag;
    public final String title;
    public final boolean flag;

    public UpdateStateLambda(LibraryViewModel libraryViewModel, String str, kotlinx.coroutines.CompletableDeferred deferred, String str2, String str3, boolean z, Continuation continuation) {
        super(2, continuation);
        this.session = libraryViewModel;
        this.key = str;
        this.query = deferred;
        this.tag = str2;
        this.title = str3;
        this.flag = z;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String title = this.title;
        boolean flag = this.flag;
        return new UpdateStateLambda(this.session, this.key, this.query, this.tag, title, flag, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The scope argument is only cast; create ignores it.
        UpdateStateLambda updatedList = (UpdateStateLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        updatedList.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        String str = this.key;
        kotlinx.coroutines.CompletableDeferred deferred = this.query;
        // pendingRequest is replaced, not queued, so any pair stored earlier is overwritten.
        Pair fetch = new Pair(str, deferred);
        LibraryViewModel libraryViewModel = this.session;
        libraryViewModel.pendingRequest = fetch;
        kotlinx.coroutines.flow.MutableStateFlow observableState = libraryViewModel.uiState;
        CatalogUiState current = (CatalogUiState) observableState.getValue();
        String album = this.title;
        boolean artistName = this.flag;
        String artworkId = this.tag;
        // SourceRequest takes key, tag, title and flag in that order, which differs from the field
        // order.
        CatalogUiState updated = CatalogUiState.copy(current, false, null, false, false, false, 0L, 0L, 0, false, false, false, null, null, null, null, null, null, null, null, null, null, new SourceRequest(str, artworkId, album, artistName), false, false, false, 31457279);
        // Dereferences the flow, so a null uiState fails here with NullPointerException before
        // setValue.
        observableState.getClass();
        observableState.setValue(updated);
        return Unit.INSTANCE;
    }
}
