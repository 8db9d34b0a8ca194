package app.backup

import app.home.SourceChannel
import app.util3.AppUtils

/**
 * Yields the channels of [generation], decrypted, for SourceDatabase's repair scan. [kind] keeps one
 * kind (null keeps every kind). [group] keeps one episode group, as EpisodeStagingTask swaps it in:
 * its episodes, and the series that own it, paired as AppContainer and ConnectionSpecBuilder pair
 * them (a series with an empty parent owns the episodes whose parent is its identity).
 */
suspend fun SequenceScope<SourceChannel>.scanSourceChannels(kind: String?, group: EpisodeGroup?, database: SourceDatabase, generation: String) {
    val where = StringBuilder("generation=?")
    val args = arrayListOf(generation)
    if (kind != null) {
        where.append(" AND kind=?")
        args.add(kind)
    }
    if (group != null) {
        where.append(" AND scope=? AND (CASE WHEN kind='series' AND parent='' THEN identity ELSE parent END)=?")
        args.add(group.scope)
        args.add(group.parent)
    }
    database.database.rawQuery("SELECT name,category,secret FROM channels WHERE $where ORDER BY id", args.toTypedArray()).use { cursor ->
        while (cursor.moveToNext()) {
            yield(AppUtils.parseChannelEntry(cursor.getString(0), cursor.getString(1), database.cipher.decrypt(cursor.getString(2))))
        }
    }
}
