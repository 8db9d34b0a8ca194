/*
 * Supplies a View.OnClickListener that records an id at construction; the id reaches onClick's
 * switch but selects no action there.
 */
package app.listeners;

import android.view.View;

public final class ClickHandler2 implements View.OnClickListener {
    public final int id;

    public ClickHandler2(int i) {
        this.id = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The click does nothing, whatever the id.
        switch (this.id) {
            default:
                return;
        }
    }

    private final void handleClick(View view) {
    }
}
