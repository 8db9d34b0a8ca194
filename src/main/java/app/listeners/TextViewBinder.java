/*
 * Adapts an lt to two interfaces: a() reports the value of lt.b(), and b(ue5) hands the view to
 * lt.a as a TextView.
 */
package app.listeners;

import android.widget.TextView;

import yads.lt;
import yads.se5;
import yads.te5;
import yads.ue5;

public final class TextViewBinder implements se5, te5 {
    public final lt textView;

    public TextViewBinder(lt textView) {
        this.textView = textView;
    }

    @Override
    public int a() {
        return this.textView.b();
    }

    public void b(ue5 view) {
        // Throws ClassCastException unless the ue5 is also a TextView.
        this.textView.a((TextView) view);
    }
}
