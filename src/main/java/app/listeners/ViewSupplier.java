/*
 * Defers one of two nw0.a overloads behind a no-argument Function0, with the six arguments stored
 * at construction. The two constructors take different argument types, so the shared fields are
 * typed Object and each constructor fixes the id that tells invoke how to cast them back.
 */
package app.listeners;

import android.view.View;

import java.util.List;

import yads.dv0;
import yads.ea4;
import yads.nw0;
import yads.s52;
import yads.uv;
import yads.w52;
import yads.zv0;

public final class ViewSupplier implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final Object list;
    public final Object listener;
    public final Object text;
    public final nw0 owner;
    public final Object extra;
    public final View view;

    public ViewSupplier(List list, w52 listener, String text, nw0 owner, dv0 extra, View view) {
        this.id = 0;
        this.list = list;
        this.listener = listener;
        this.text = text;
        this.owner = owner;
        this.extra = extra;
        this.view = view;
    }

    public ViewSupplier(nw0 owner, uv list, View view, zv0 listener, s52 text, ea4 extra) {
        this.id = 1;
        this.owner = owner;
        this.list = list;
        this.view = view;
        this.listener = listener;
        this.text = text;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                // Id 0 comes only from the first constructor, so list, listener, text and extra
                // hold a List, w52, String and dv0; id 1 expects uv, zv0, s52 and ea4 instead.
                return nw0.a((List) list, (w52) listener, (String) text, owner, (dv0) extra, view);
            default:
                return nw0.a(owner, (uv) list, view, (zv0) listener, (s52) text, (ea4) extra);
        }
    }
}
