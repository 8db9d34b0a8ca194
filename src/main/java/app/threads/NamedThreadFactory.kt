/*
 * Creates threads that carry the given name and daemon flag; kind 0 builds them directly, and any
 * other kind delegates to oq5.a.
 */
package app.threads

import yads.oq5

import java.util.concurrent.ThreadFactory

public class NamedThreadFactory(
    @JvmField val kind: Int,
    @JvmField val name: String,
    @JvmField val daemon: Boolean,
) : ThreadFactory {
    public override fun newThread(runnable: Runnable): Thread = when (kind) {
        0 -> Thread(runnable, name).also { it.isDaemon = daemon }
        else -> oq5.a(name, daemon, runnable)
    }
}
