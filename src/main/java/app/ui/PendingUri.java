/*
 * Pairs a Uri with an atomic flag that starts true, so a single compareAndSet to false can take
 * the Uri once even across threads.
 */
package app.ui;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PendingUri {

    public final Uri uri;

    public final AtomicBoolean unconsumed;

    public PendingUri(Uri uri) {
        this.uri = uri;
        this.unconsumed = new AtomicBoolean(true);
    }
}
