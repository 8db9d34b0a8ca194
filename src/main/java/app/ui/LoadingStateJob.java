/*
 * Four small jobs for LibraryViewModel, chosen by state. State 0 reads a tag from the library
 * provider and state 1 resets the catalog store; each catches any Throwable. States 2 and 3 switch
 * the loading message in uiState to the movies or series text, but only while L$0 still matches
 * the view model's activeRequest and the state is loading. create copies the job for a new
 * continuation, and invoke runs the copy's invokeSuspend once.
 */
package app.ui;

import com.valvitix.direct.R;

public final class LoadingStateJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int state;
    public final LibraryViewModel this$0;
    /**
     * For states 0 and 1, create fills this with the coroutine scope argument. For states 2 and 3
     * it is the request object, compared with activeRequest by reference.
     */
    public Object L$0;

    public LoadingStateJob(LibraryViewModel libraryViewModel, Object obj, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.state = i;
        this.this$0 = libraryViewModel;
        this.L$0 = obj;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.state) {
            case 0: {
                // The three-argument constructor leaves L$0 null, so the scope is assigned after
                // construction.
                LoadingStateJob job = new LoadingStateJob(this.this$0, continuation, 0);
                job.L$0 = obj;
                return job;
            }
            case 1: {
                LoadingStateJob job = new LoadingStateJob(this.this$0, continuation, 1);
                job.L$0 = obj;
                return job;
            }
            case 2:
                // States 2 and 3 carry L$0 over unchanged, keeping the request they were started
                // for.
                return new LoadingStateJob(this.this$0, this.L$0, continuation, 2);
            default:
                return new LoadingStateJob(this.this$0, this.L$0, continuation, 3);
        }
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        switch (this.state) {
            case 0:
                return ((LoadingStateJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            case 1:
                return ((LoadingStateJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            // For states 2 and 3 the result of invokeSuspend is dropped and Unit is returned;
            // those branches only ever return Unit.
            case 2: {
                LoadingStateJob job = (LoadingStateJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                job.invokeSuspend(unit);
                return unit;
            }
            default: {
                LoadingStateJob job = (LoadingStateJob) create(coroutineScope, (kotlin.coroutines.Continuation) continuation);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                job.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.state) {
            case 0: {
                kotlin.ResultKt.throwOnFailure(result);
                LibraryViewModel libraryViewModel = this.this$0;
                Object loaded;
                // Any Throwable is caught, and a kotlin.Result.Failure result comes back as null instead of being
                // thrown.
                try {
                    loaded = libraryViewModel.libraryProvider.getBrTag();
                } catch (Throwable th) {
                    loaded = kotlin.ResultKt.createFailure(th);
                }
                return loaded instanceof kotlin.Result.Failure ? null : loaded;
            }
            case 1: {
                kotlin.ResultKt.throwOnFailure(result);
                LibraryViewModel libraryViewModel = this.this$0;
                Object outcome;
                // Unlike state 0, the outcome is not unwrapped. Either Unit on success or a
                // Failure holding the Throwable is wrapped in a q6.j_2 and returned, so the error
                // reaches whoever reads it.
                try {
                    libraryViewModel.catalogStore.reset(null);
                    outcome = kotlin.Unit.INSTANCE;
                } catch (Throwable th) {
                    outcome = kotlin.ResultKt.createFailure(th);
                }
                return new q6.j_2(outcome);
            }
            case 2: {
                kotlin.ResultKt.throwOnFailure(result);
                LibraryViewModel libraryViewModel = this.this$0;
                kotlinx.coroutines.flow.MutableStateFlow uiState = libraryViewModel.uiState;
                // Only the still-current request may change the loading message.
                if (libraryViewModel.activeRequest == this.L$0 && ((CatalogUiState) uiState.getValue()).loading) {
                    // If the request was replaced or loading already ended, nothing is written and
                    // Unit is still returned, so a late job from an old request cannot overwrite
                    // the message of a newer one.
                    CatalogUiState updated = CatalogUiState.copy((CatalogUiState) uiState.getValue(), false, null, false, false,
                            false, 0L, 0L, R.string.loading_movies, false, false, false, null, null, null, null, null,
                            null, null, null, null, null, null, false, false, false, 33554303);
                    uiState.setValue(updated);
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                kotlin.ResultKt.throwOnFailure(result);
                LibraryViewModel libraryViewModel = this.this$0;
                kotlinx.coroutines.flow.MutableStateFlow uiState = libraryViewModel.uiState;
                // Same guard as state 2, with R.string.loading_series in place of the movies text.
                if (libraryViewModel.activeRequest == this.L$0 && ((CatalogUiState) uiState.getValue()).loading) {
                    CatalogUiState updated = CatalogUiState.copy((CatalogUiState) uiState.getValue(), false, null, false, false,
                            false, 0L, 0L, R.string.loading_series, false, false, false, null, null, null, null, null,
                            null, null, null, null, null, null, false, false, false, 33554303);
                    uiState.setValue(updated);
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }

    /**
     * Used by create for states 0 and 1, where L$0 is set afterwards.
     */
    public LoadingStateJob(LibraryViewModel libraryViewModel, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.state = i;
        this.this$0 = libraryViewModel;
    }
}
