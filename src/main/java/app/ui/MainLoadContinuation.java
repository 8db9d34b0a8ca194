/*
 * Suspension state for MainActivity.loadCatalog: the activity, the last result, three long values,
 * a SourceHelper, catalog state and two lists are kept here across suspensions. invokeSuspend
 * stores the result, marks the call as resumed and calls loadCatalog again with this object so it
 * carries on from label.
 */
package app.ui;

import app.importstate.SourceHelper;
import dev.valvitix.prototype.MainActivity;
import java.util.List;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MainLoadContinuation extends ContinuationImpl {
    public int label;
    public final MainActivity activity;
    public Object result;
    public long firstValue;
    public long secondValue;
    public SourceHelper helper;
    public long thirdValue;
    public CatalogUiState catalog;
    public List firstList;
    public List secondList;

    public MainLoadContinuation(MainActivity mainActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // High bit marks a resumed call for the state machine.
        this.label |= Integer.MIN_VALUE;
        return MainActivity.loadCatalog(this.activity, this);
    }
}
