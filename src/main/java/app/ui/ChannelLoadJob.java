package app.ui;

import app.backup.AppContainer;
import dev.valvitix.prototype.GrnApplication;

/**
 * Three jobs share this class, chosen by state. States 0 and 1 load or refresh a channel through
 * the AppContainer held in $name. State 2 fetches a channel by id and name through the view
 * model's repository.
 */
public final class ChannelLoadJob extends w6.i_2 implements d7.p_2 {
    public final Object $name;
    public final long $sourceChannelId;
    public Object context;
    public final int state;

    /**
     * Constructor that fixes state 2. Here context holds the view model and $name holds the
     * channel name.
     */
    public ChannelLoadJob(PlayerViewModel playerViewModel, long j, String str, u6.c_2 continuation) {
        super(2, continuation);
        this.state = 2;
        this.context = playerViewModel;
        this.$sourceChannelId = j;
        this.$name = str;
    }

    /**
     * For states 0 and 1 the new job's context is set to the scope argument. State 2 ignores that
     * argument and carries the view model across.
     */
    @Override
    public final u6.c_2 create(Object obj, u6.c_2 continuation) {
        switch (this.state) {
            case 0: {
                ChannelLoadJob job = new ChannelLoadJob((AppContainer) this.$name, this.$sourceChannelId, continuation, 0);
                job.context = obj;
                return job;
            }
            case 1: {
                ChannelLoadJob job = new ChannelLoadJob((AppContainer) this.$name, this.$sourceChannelId, continuation, 1);
                job.context = obj;
                return job;
            }
            default:
                return new ChannelLoadJob((PlayerViewModel) this.context, this.$sourceChannelId, (String) this.$name, continuation);
        }
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        switch (this.state) {
            case 0:
                return ((ChannelLoadJob) create(coroutineScope, (u6.c_2) continuation)).invokeSuspend(q6.w_2.a);
            case 1:
                return ((ChannelLoadJob) create(coroutineScope, (u6.c_2) continuation)).invokeSuspend(q6.w_2.a);
            default:
                return ((ChannelLoadJob) create(coroutineScope, (u6.c_2) continuation)).invokeSuspend(q6.w_2.a);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object obj2 = null;
        switch (this.state) {
            case 0: {
                q6.a_2.f(obj);
                AppContainer appContainer = (AppContainer) this.$name;
                Object loaded;
                // Any Throwable from loadChannel is caught. A result that is a q6.i_2 comes back
                // as null, so callers get null instead of an exception.
                try {
                    loaded = appContainer.loadChannel(this.$sourceChannelId);
                } catch (Throwable th) {
                    loaded = q6.a_2.b(th);
                }
                return !(loaded instanceof q6.i_2) ? loaded : obj2;
            }
            case 1: {
                q6.a_2.f(obj);
                AppContainer appContainer = (AppContainer) this.$name;
                Object refreshed;
                // Same handling as state 0, applied to refreshChannel.
                try {
                    refreshed = appContainer.refreshChannel(this.$sourceChannelId);
                } catch (Throwable th) {
                    refreshed = q6.a_2.b(th);
                }
                return !(refreshed instanceof q6.i_2) ? refreshed : obj2;
            }
            default:
                q6.a_2.f(obj);
                // State 2 has no catch, so a failure in fetchChannel reaches the caller.
                return ((GrnApplication) ((PlayerViewModel) this.context).e()).getRepository().fetchChannel(this.$sourceChannelId, (String) this.$name);
        }
    }

    /**
     * Constructor for states 0 and 1. $name holds the AppContainer, and context stays null until
     * create assigns it.
     */
    public ChannelLoadJob(AppContainer appContainer, long j, u6.c_2 continuation, int i) {
        super(2, continuation);
        this.state = i;
        this.$name = appContainer;
        this.$sourceChannelId = j;
    }
}
