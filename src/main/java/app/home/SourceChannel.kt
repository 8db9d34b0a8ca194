/*
 * Holds one playable channel or item from a source and turns it into a PlaylistEntry for storage,
 * a string key for identity, or JSON. Its fields match PlaylistEntry one for one, though several
 * are renamed, so toEntity and the adapter's constructor call must keep the same pairing.
 */
package app.home

import app.iptv.PlaylistEntry
import app.util3.DrawableUtil
import org.json.JSONObject

data class SourceChannel(
    val name: String,
    val group: String,
    val url: String,
    val kind: String = "live",
    val externalId: String = "",
    val icon: String = "",
    val parent: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val scope: String = "",
    val parentName: String = "",
    val epgId: String = "",
    val catchupDays: Int = 0,
    val catchupTemplate: String = "",
    val adult: Boolean = false,
    val number: Int? = null
) {

    /**
     * Maps fields back by renaming them: season becomes number, episode becomes index, catchupDays
     * becomes archiveDays, adult becomes enabled and number becomes rating.
     */
    fun toEntity(): PlaylistEntry {
        return PlaylistEntry(
            name = name,
            group = group,
            url = url,
            kind = kind,
            externalId = externalId,
            icon = icon,
            parent = parent,
            number = season,
            index = episode,
            scope = scope,
            parentName = parentName,
            epgId = epgId,
            archiveDays = catchupDays,
            catchupTemplate = catchupTemplate,
            enabled = adult,
            rating = number
        )
    }

    fun uniqueKey(): String {
        // Only scope, kind, externalId and url feed the key, so two channels that differ only in
        // name or group get the same key.
        return DrawableUtil.channelKey(scope, kind, externalId, url)
    }

    fun toJson(): String {
        // The JSON does not include name, group or number.
        return JSONObject()
            .put("url", url)
            .put("kind", kind)
            .put("externalId", externalId)
            .put("icon", icon)
            .put("parent", parent)
            .put("season", season)
            .put("episode", episode)
            .put("scope", scope)
            .put("parentName", parentName)
            .put("epgId", epgId)
            .put("catchupDays", catchupDays)
            .put("catchupTemplate", catchupTemplate)
            .put("adult", adult)
            .toString()
    }

    override fun toString(): String {
        return "SourceChannel($kind, [redacted])"
    }
}
