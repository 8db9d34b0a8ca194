/*
 * Routes a view click to one of two js0 static handlers, passing the owner and the clicked view.
 */
package app.listeners;

import android.view.View;

import yads.js0;

public final class ClickDelegate implements View.OnClickListener {
    public final int id;
    public final js0 owner;

    public ClickDelegate(js0 owner, int i) {
        this.id = i;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Id 0 selects js0.a; every other id, negative ones included, selects js0.b.
        switch (this.id) {
            case 0:
                js0.a(this.owner, view);
                return;
            default:
                js0.b(this.owner, view);
                return;
        }
    }
}
