package app.ui;

import dev.valvitix.prototype.GuideActivity;

/**
 * Kind 0 looks up the channel given by the intent's channel_id extra. Kind 1 fetches the guide,
 * passing false.
 */
public final class GuideLoadCoroutine extends w6.i_2 implements d7.p_2 {
    public final GuideActivity activity;
    public final int kind;

    public GuideLoadCoroutine(GuideActivity guideActivity, u6.c_2 continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.activity = guideActivity;
    }

    @Override
    public final u6.c_2 create(Object obj, u6.c_2 continuation) {
        switch (this.kind) {
            case 0:
                return new GuideLoadCoroutine(this.activity, continuation, 0);
            default:
                return new GuideLoadCoroutine(this.activity, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                GuideLoadCoroutine c2 = (GuideLoadCoroutine) create((p7.a0_2) obj, (u6.c_2) obj2);
                q6.w_2 unit = q6.w_2.a;
                return c2.invokeSuspend(unit);
            default:
                GuideLoadCoroutine c3 = (GuideLoadCoroutine) create((p7.a0_2) obj, (u6.c_2) obj2);
                q6.w_2 unit2 = q6.w_2.a;
                return c3.invokeSuspend(unit2);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                q6.a_2.f(obj);
                // If the channel_id extra is missing, -1 is passed to findChannel unchanged.
                return this.activity.getGrnApplication().getContainer().findChannel(this.activity.getIntent().getLongExtra("channel_id", -1L));
            default:
                q6.a_2.f(obj);
                return this.activity.getGrnApplication().getContainer().fetchGuide(false);
        }
    }
}
