/*
 * Suspended frame for PlayerActivity.switchChannel. It saves an int, two longs, a View and a
 * ChannelEntry as I$0, J$0, J$1, L$0 and L$1, plus the resumed result, the label and the activity.
 */
package app.ui;

import android.view.View;

import app.backup.ChannelEntry;
import dev.valvitix.prototype.PlayerActivity;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PlayerActivityContinuation extends ContinuationImpl {
    public int I$0;
    public long J$0;
    public long J$1;
    public View L$0;
    public ChannelEntry L$1;
    public Object result;
    public int label;
    public final PlayerActivity this$0;

    public PlayerActivityContinuation(PlayerActivity playerActivity, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = playerActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Re-enters switchChannel with this frame as its continuation; the sign bit set just above
        // marks the call as a resume.
        return PlayerActivity.switchChannel(this.this$0, 0, this);
    }
}
