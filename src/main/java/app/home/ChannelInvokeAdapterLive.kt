package app.home

import app.iptv.PlaylistEntry

/**
 * Branches 0, 1 and 2 all turn a PlaylistEntry into a SourceChannel, pass it to callback and
 * return Unit. The live part of ChannelInvokeAdapter.kt: its other branches hand the ad SDK's
 * values on and nothing selects them; ChannelInvokeAdapter.kt stays as it came, out of the build.
 */
class ChannelInvokeAdapter(val callback: Function1<Any?, Any?>, val branch: Int) : Function1<Any?, Any?> {

    override fun invoke(t: Any?): Any? {
        when (branch) {
            0 -> {
                val it = t as PlaylistEntry
                // Arguments are positional, so their order must follow the SourceChannel
                // constructor: archiveDays fills catchupDays, enabled fills adult and rating fills
                // number.
                val channel = SourceChannel(
                    it.name, it.group, it.url, it.kind, it.externalId,
                    it.icon, it.parent, it.number, it.index, it.scope,
                    it.parentName, it.epgId, it.archiveDays, it.catchupTemplate,
                    it.enabled, it.rating
                )
                callback.invoke(channel)
                return Unit
            }
            1 -> {
                val it = t as PlaylistEntry
                val channel = SourceChannel(
                    it.name, it.group, it.url, it.kind, it.externalId,
                    it.icon, it.parent, it.number, it.index, it.scope,
                    it.parentName, it.epgId, it.archiveDays, it.catchupTemplate,
                    it.enabled, it.rating
                )
                callback.invoke(channel)
                return Unit
            }
            else -> {
                val it = t as PlaylistEntry
                val channel = SourceChannel(
                    it.name, it.group, it.url, it.kind, it.externalId,
                    it.icon, it.parent, it.number, it.index, it.scope,
                    it.parentName, it.epgId, it.archiveDays, it.catchupTemplate,
                    it.enabled, it.rating
                )
                callback.invoke(channel)
                return Unit
            }
        }
    }
}
