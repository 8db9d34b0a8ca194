/*
 * Adapts a u70 to the oj3 interface: each call to a passes the argument fixed at construction,
 * then the request and response, on to the delegate.
 */
package app.listeners;

import yads.au;
import yads.lh5;
import yads.oj3;
import yads.u70;

public final class ActionDelegate implements oj3 {
    public final u70 delegate;
    public final Object argument;

    public ActionDelegate(u70 delegate, Object argument) {
        this.delegate = delegate;
        this.argument = argument;
    }

    @Override
    public final void a(au request, lh5 response) {
        this.delegate.a(this.argument, request, response);
    }
}
