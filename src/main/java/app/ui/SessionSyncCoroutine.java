package app.ui;

import app.home.SourceConfig;
import app.importstate.ImportOutcome;
import app.importstate.ImportStateHolder;

/**
 * Kind 0 pairs the content snapshot with the stored import outcome, but only when that outcome
 * matches the request. Kind 1 applies the request to the view model and reloads from page 0.
 */
public final class SessionSyncCoroutine extends w6.i_2 implements d7.p_2 {
    public final LibraryViewModel session;
    public final int kind;
    public final q6.m_2 request;

    public SessionSyncCoroutine(LibraryViewModel libraryViewModel, q6.m_2 request, u6.c_2 continuation,
            int kind) {
        super(2, continuation);
        this.kind = kind;
        this.session = libraryViewModel;
        this.request = request;
    }

    @Override
    public final u6.c_2 create(Object obj, u6.c_2 continuation) {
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
                return ((SessionSyncCoroutine) create((p7.a0_2) obj, (u6.c_2) obj2)).invokeSuspend(q6.w_2.a);
            default:
                SessionSyncCoroutine sessionSyncCoroutine2 = (SessionSyncCoroutine) create((p7.a0_2) obj,
                        (u6.c_2) obj2);
                q6.w_2 unit2 = q6.w_2.a;
                // Kind 1 discards the body's result and always returns q6.w_2.a.
                sessionSyncCoroutine2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                q6.a_2.f(obj);
                ImportStateHolder importStateHolder = this.session.catalogRepository;
                ImportOutcome loadEntry = importStateHolder.loadEntry(null);
                ImportOutcome importOutcome = null;
                if (loadEntry != null) {
                    q6.m_2 loadResult = this.request;
                    Object sourceConfig = loadResult.d;
                    // The stored entry is used when its key equals request.d, or when request.c
                    // and request.d are both null. Otherwise the snapshot is paired with null.
                    if (loadEntry.key.equals(sourceConfig) || (loadResult.c == null && sourceConfig == null)) {
                        importOutcome = loadEntry;
                    }
                }
                return new q6.h(this.session.contentStore.snapshot(), importOutcome);
            default:
                q6.a_2.f(obj);
                String str = (String) this.request.c;
                LibraryViewModel libraryViewModel = this.session;
                // request.c, d and e become the selected item id, source config and account id. c
                // and e are also copied into the UI state before the reload.
                libraryViewModel.selectedItemId = str;
                libraryViewModel.sourceConfig = (SourceConfig) this.request.d;
                libraryViewModel.accountId = (String) this.request.e;
                s7.s_2 observableState = libraryViewModel.uiState;
                CatalogUiState catalogUiState = (CatalogUiState) observableState.c();
                String str2 = (String) this.request.c;
                String str3 = (String) this.request.e;
                observableState.getClass();
                observableState.e(null, CatalogUiState.copy(catalogUiState, false, null,
                        false, false, false, 0L, 0L, 0, false, false, true,
                        null, null, null, null, null, str2, str3, null, null, null, null,
                        false, false, true, 16579583));
                libraryViewModel.loadPage(0L);
                return q6.w_2.a;
        }
    }
}
