/*
 * Describes one playlist item; kind defaults to "live" and most fields default to empty or zero,
 * while name, group, url, icon and enabled must be given. toString shows only kind.
 */
package app.iptv

public data class PlaylistEntry(
    val name: String,
    val group: String,
    val url: String,
    val kind: String = "live",
    val externalId: String = "",
    val icon: String,
    val parent: String = "",
    val number: Int = 0,
    val index: Int = 0,
    val scope: String = "",
    val parentName: String = "",
    val epgId: String = "",
    val archiveDays: Int = 0,
    val catchupTemplate: String = "",
    val enabled: Boolean,
    val rating: Int? = null,
) {
    override fun toString(): String = "PlaylistEntry($kind, [redacted])"
}
