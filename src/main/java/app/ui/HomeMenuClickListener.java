/*
 * Handles a choice in the home screen menu dialog, chosen by the action fixed at construction, and
 * ignores which button was pressed. Action 0 opens the direct update screen, action 2 opens the
 * privacy page in a browser, and actions 1, 3 and every other value open the cloud management
 * screen.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.valvitix.direct.R;

import dev.valvitix.prototype.CloudManagementActivity;
import dev.valvitix.prototype.DirectUpdateActivity;
import dev.valvitix.prototype.HomeActivity;

public final class HomeMenuClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final HomeActivity activity;

    public HomeMenuClickListener(HomeActivity homeActivity, int action) {
        this.action = action;
        this.activity = homeActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0: {
                HomeActivity homeActivity = this.activity;
                homeActivity.startActivity(new Intent(homeActivity, DirectUpdateActivity.class));
                break;
            }
            case 1: {
                HomeActivity homeActivity = this.activity;
                homeActivity.startActivity(new Intent(homeActivity, CloudManagementActivity.class));
                break;
            }
            case 2: {
                HomeActivity homeActivity = this.activity;
                // An ACTION_VIEW intent with no app to handle it throws ActivityNotFoundException.
                // Catching it shows a long toast instead of crashing the activity.
                try {
                    homeActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/privacy.html")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(homeActivity, R.string.notices_browser_unavailable, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 3: {
                HomeActivity homeActivity = this.activity;
                homeActivity.startActivity(new Intent(homeActivity, CloudManagementActivity.class));
                break;
            }
            // Any action above 3 or below 0 behaves like 1 and 3.
            default: {
                HomeActivity homeActivity = this.activity;
                homeActivity.startActivity(new Intent(homeActivity, CloudManagementActivity.class));
                break;
            }
        }
    }
}
