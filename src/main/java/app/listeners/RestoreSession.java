/*
 * Implements du0 so that closing it calls the static du0.d.
 */
package app.listeners;

import yads.du0;

public final class RestoreSession implements du0 {
    @Override
    public final void close() {
        du0.d();
    }
}
