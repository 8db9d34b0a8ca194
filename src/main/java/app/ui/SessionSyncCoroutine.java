/*
 * Coroutine bodies for LibraryViewModel, driven by a Triple request. Kind 0 reads the stored
 * import entry and returns the content store snapshot paired with that entry when it matches the
 * request. Kind 1 applies the request to the view model's selection, source config and account,
 * writes a new UI state and calls loadPage. create copies session, request and kind into a fresh
 * instance for each launch.
 */
package app.ui;

import app.home.SourceConfig;
import app.importstate.ImportOutcome;
import app.importstate.ImportStateHolder;

public final class SessionSyncCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final LibraryViewModel session;
    public final int kind;
    public final kotlin.Triple request;

    public SessionSyncCoroutine(LibraryViewModel libraryViewModel, kotlin.Triple request, kotlin.coroutines.Continuation continuation,
            int kind) {
        super(2, continuation);
        this.kind = kind;
        this.session = libraryViewModel;
        this.request = request;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.kind) {
            case 0:
                return new SessionSyncCoroutine(this.session, this.request, continuation, 0);
            default:
                return new SessionSyncCoroutine(this.session, this.request, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Kind 0 hands back the Pair built by the body.
                return ((SessionSyncCoroutine) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                SessionSyncCoroutine sessionSyncCoroutine2 = (SessionSyncCoroutine) create((kotlinx.coroutines.CoroutineScope) obj,
                        (kotlin.coroutines.Continuation) obj2);
                kotlin.Unit unit2 = kotlin.Unit.INSTANCE;
                // Kind 1 discards the body's result and always returns kotlin.Unit.INSTANCE.
                sessionSyncCoroutine2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                kotlin.ResultKt.throwOnFailure(obj);
                ImportStateHolder importStateHolder = this.session.catalogRepository;
                // loadEntry is called with null; a null result leaves the paired entry null.
                ImportOutcome loadEntry = importStateHolder.loadEntry(null);
                ImportOutcome importOutcome = null;
                if (loadEntry != null) {
                    // Example: for request (null, null, x), any stored entry is paired. For
                    // request ("id", cfgB, x) with an entry keyed cfgA, the entry is dropped and
                    // the pair holds null.
                    kotlin.Triple loadResult = this.request;
                    Object sourceConfig = loadResult.getSecond();
                    // The stored entry is used when its key equals request.second, or when request.first
                    // and request.second are both null. Otherwise the snapshot is paired with null.
                    if (loadEntry.key.equals(sourceConfig) || (loadResult.getFirst() == null && sourceConfig == null)) {
                        importOutcome = loadEntry;
                    }
                }
                // The snapshot is taken after the entry check, and the pair is (snapshot, matching
                // entry or null).
                return new kotlin.Pair(this.session.contentStore.snapshot(), importOutcome);
            default:
                kotlin.ResultKt.throwOnFailure(obj);
                String str = (String) this.request.getFirst();
                LibraryViewModel libraryViewModel = this.session;
                // request.first, second and third become the selected item id, source config and account id.
                // First and third are also copied into the UI state before the reload.
                libraryViewModel.selectedItemId = str;
                libraryViewModel.sourceConfig = (SourceConfig) this.request.getSecond();
                libraryViewModel.accountId = (String) this.request.getThird();
                kotlinx.coroutines.flow.MutableStateFlow observableState = libraryViewModel.uiState;
                // The current state is read once and copied with the request's first and third
                // values filled in, then set back as the new value.
                CatalogUiState catalogUiState = (CatalogUiState) observableState.getValue();
                String str2 = (String) this.request.getFirst();
                String str3 = (String) this.request.getThird();
                observableState.getClass();
                observableState.setValue(CatalogUiState.copy(catalogUiState, false, null,
                        false, false, false, 0L, 0L, 0, false, false, true,
                        null, null, null, null, null, str2, str3, null, null, null, null,
                        false, false, true, 16579583));
                // loadPage gets 0L as its argument.
                libraryViewModel.loadPage(0L);
                return kotlin.Unit.INSTANCE;
        }
    }
}
