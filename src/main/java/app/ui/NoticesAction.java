/*
 * Two actions for the notices screen: branch 0 opens an information page in whatever app handles a
 * view intent for its web address, and any other branch closes the screen.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.valvitix.direct.R;

import dev.valvitix.prototype.NoticesActivity;

public final class NoticesAction implements kotlin.jvm.functions.Function0 {
    public final int branch;
    public final NoticesActivity activity;

    public NoticesAction(NoticesActivity noticesActivity, int i) {
        this.branch = i;
        this.activity = noticesActivity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        NoticesActivity activity = this.activity;
        switch (this.branch) {
            case 0: {
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("https://player.example/information.html")));
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the intent, startActivity throws, a long toast
                    // reports it, and the screen stays open.
                    Toast.makeText(activity, R.string.notices_browser_unavailable, 1).show();
                }
                return unit;
            }
            default: {
                activity.finish();
                return unit;
            }
        }
    }
}
