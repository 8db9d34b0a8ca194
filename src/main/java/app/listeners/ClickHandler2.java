package app.listeners;

import android.view.View;

import yads.ue5;

public final class ClickHandler2 implements View.OnClickListener {
    public final int id;

    public ClickHandler2(int i) {
        this.id = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only id 0 does anything. For every other id the click does nothing.
        switch (this.id) {
            case 0:
                ue5.c(view);
                return;
            default:
                return;
        }
    }

    private final void handleClick(View view) {
    }
}
