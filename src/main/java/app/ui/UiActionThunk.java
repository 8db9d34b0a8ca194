/*
 * Callback holding a context and a payload that runs one of three UI actions chosen by kind,
 * always returning Unit. Kind 0 passes the payload as a category name to selectCategory on the
 * MainActivity view model. Kind 1 launches a lifecycle-scoped coroutine in MainActivity that
 * receives a CatalogUiState. Any other kind expects a GrnApplication context and a
 * ServiceInformationActivity payload, and opens the support address from the current policy in a
 * browser.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.valvitix.direct.R;

import app.util3.AppUtils;
import dev.valvitix.prototype.GrnApplication;
import dev.valvitix.prototype.MainActivity;
import dev.valvitix.prototype.ServiceInformationActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UiActionThunk implements Function0 {
    public final int kind;
    public final ContextWrapper context;
    public final Object payload;

    /**
     * The context and payload types must match kind, because invoke casts both without checks.
     */
    public UiActionThunk(ContextWrapper activity, Object payload, int kind) {
        this.kind = kind;
        this.context = activity;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        Object context = this.payload;
        ContextWrapper contextWrapper = this.context;
        switch (i) {
            case 0:
                MainActivity mainActivity = (MainActivity) contextWrapper;
                int i2 = MainActivity.initialValue;
                mainActivity.getViewModel().selectCategory((String) context);
                return unit;
            case 1:
                MainActivity owner = (MainActivity) contextWrapper;
                CatalogUiState state = (CatalogUiState) context;
                int i3 = MainActivity.initialValue;
                kotlinx.coroutines.BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(owner), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
                        new androidx.lifecycle.i0_2(owner, state, null, 18));
                return unit;
            default:
                GrnApplication app = (GrnApplication) contextWrapper;
                ThemedBaseActivity owner2 = (ServiceInformationActivity) context;
                String policyUrl = app.getUpdater().getPolicyHolder().getValue().getPolicy().getSupportUrl();
                // Only addresses accepted by isValidHttpsUrl are opened; any other address does
                // nothing and shows no message.
                if (AppUtils.isValidHttpsUrl(policyUrl)) {
                    try {
                        // The intent is started from the activity, not the application, so it
                        // needs no new-task flag.
                        owner2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(policyUrl)));
                    } catch (ActivityNotFoundException | SecurityException e) {
                        Toast.makeText(owner2, R.string.notices_browser_unavailable, 1).show();
                    }
                }
                return unit;
        }
    }
}
