package app.ui;

import app.backup.PreparedRestore;
import app.backup.RestoreSourcePage;

// Reads a restore page and stores it in the owner's state.
public final class CollectStateCoroutine extends w6.i_2 implements d7.l_2 {
    public final PreparedRestore source;
    public final long itemId;
    public final BackupViewModel owner;

    public CollectStateCoroutine(PreparedRestore source, long itemId, BackupViewModel owner, u6.c_2 continuation) {
        super(1, continuation);
        this.source = source;
        this.itemId = itemId;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object p1) {
        u6.c_2 continuation = (u6.c_2) p1;
        long itemId = this.itemId;
        BackupViewModel owner = this.owner;
        // invoke runs a fresh instance to completion and returns unit whatever the body returns.
        CollectStateCoroutine coroutine = new CollectStateCoroutine(source, itemId, owner, continuation);
        q6.w_2 unit = q6.w_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        q6.a_2.f(result);
        u6.i_2 context = getContext();
        JobInvoker invoker = new JobInvoker(1, context);
        // readPage is called without suspending, with the coroutine context wrapped in a
        // JobInvoker.
        RestoreSourcePage page = source.readPage(itemId, invoker);
        // Each attempt builds the copy from the value it just read, so a concurrent update is
        // never overwritten with a stale state.
        s7.s_2 state = this.owner.state;
        Object current;
        // Retry until the compare-and-set of the new state succeeds.
        while (!state.b(current = state.c(),
                BackupScreenState.copy((BackupScreenState) current, null, false, false, false, false, page, null, 95))) {}
        return q6.w_2.a;
    }
}
