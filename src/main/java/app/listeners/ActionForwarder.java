/*
 * Adapts a wj3 to the oj3 interface by handing each request and response pair unchanged to the
 * delegate's a method.
 */
package app.listeners;

import yads.au;
import yads.lh5;
import yads.oj3;
import yads.wj3;

public final class ActionForwarder implements oj3 {
    public final wj3 delegate;

    public ActionForwarder(wj3 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void a(au request, lh5 response) {
        this.delegate.a(request, response);
    }
}
