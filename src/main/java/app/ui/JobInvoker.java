package app.ui;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;

/**
 * Function0 that passes job to p7.c0_2.j and returns Unit. kind never changes the behaviour.
 */
public final class JobInvoker implements Function0 {
    public final int kind;
    public final CoroutineContext job;

    public JobInvoker(int kind, CoroutineContext job) {
        this.kind = kind;
        this.job = job;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        CoroutineContext job = this.job;
        // All 24 numbered cases and the default make the identical call, so any new kind value
        // behaves the same with no new case.
        switch (i) {
            case 0:
                p7.c0_2.j(job);
                break;
            case 1:
                p7.c0_2.j(job);
                break;
            case 2:
                p7.c0_2.j(job);
                break;
            case 3:
                p7.c0_2.j(job);
                break;
            case 4:
                p7.c0_2.j(job);
                break;
            case 5:
                p7.c0_2.j(job);
                break;
            case 6:
                p7.c0_2.j(job);
                break;
            case 7:
                p7.c0_2.j(job);
                break;
            case 8:
                p7.c0_2.j(job);
                break;
            case 9:
                p7.c0_2.j(job);
                break;
            case 10:
                p7.c0_2.j(job);
                break;
            case 11:
                p7.c0_2.j(job);
                break;
            case 12:
                p7.c0_2.j(job);
                break;
            case 13:
                p7.c0_2.j(job);
                break;
            case 14:
                p7.c0_2.j(job);
                break;
            case 15:
                p7.c0_2.j(job);
                break;
            case 16:
                p7.c0_2.j(job);
                break;
            case 17:
                p7.c0_2.j(job);
                break;
            case 18:
                p7.c0_2.j(job);
                break;
            case 19:
                p7.c0_2.j(job);
                break;
            case 20:
                p7.c0_2.j(job);
                break;
            case 21:
                p7.c0_2.j(job);
                break;
            case 22:
                p7.c0_2.j(job);
                break;
            case 23:
                p7.c0_2.j(job);
                break;
            default:
                p7.c0_2.j(job);
                break;
        }
        return Unit.INSTANCE;
    }
}
