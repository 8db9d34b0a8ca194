package app.backup

import android.content.ContentValues
import app.backup.snapshot.ChannelRecord
import app.backup.snapshot.StoredRecord

/**
 * Second pass of RestoreDatabase.bindNamespace, after remapRecordTransaction: an episode takes the
 * remapped group of its series. The series is the channel row of the same source whose
 * parent_lookup is the hash of the episode's parent and whose namespace_lookup is the hash of the
 * episode's scope. Without exactly one such series the episode keeps its parent unchanged.
 */
class ChannelParentStep(private val store: RestoreDatabase) : (Long, StoredRecord) -> Unit {
    override fun invoke(id: Long, record: StoredRecord) {
        val channel = record as ChannelRecord
        if (channel.kind != "episode") return
        val database = store.writableDatabase
        val parents = if (channel.parent.isBlank()) emptyList() else database.rawQuery(
            "SELECT new_parent FROM records WHERE type=2 AND source=? AND id<>? AND parent_lookup=? AND namespace_lookup=?",
            arrayOf(channel.source.toString(), id.toString(), RestoreDatabase.sha256Hex(channel.parent), RestoreDatabase.sha256Hex(channel.scope))
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        val newParent = parents.singleOrNull() ?: channel.parent
        check(database.update("records", ContentValues().apply { put("new_parent", newParent) }, "id=?", arrayOf(id.toString())) == 1)
    }
}
