/*
 * Applies one restored channel's favorite flag and playback position to the catalogue. It finds
 * the type-2 record by source and ref, marks it, then reads its new and old identities and its
 * bound flag. Bound records update favorites and progress under the new identity. Unbound ones are
 * saved as a quarantine record under routeLabel.
 */
package app.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import catalogue.EncryptedCatalogue
import app.compat.CompatUtils
import app.backup.snapshot.ChannelRecord
import app.backup.snapshot.FavoriteRecord
import app.backup.snapshot.PlaybackPosition
import app.background.KeyStoreCipher

class RecordUpdater(val database: RestoreDatabase, val store: EncryptedCatalogue, val routeLabel: String) :
  Function4<Long, Long, Boolean, PlaybackPosition?, Unit> {
  override operator fun invoke(source: Long, ref: Long, isFavorite: Boolean, playback: PlaybackPosition?) {
    val id = this.database.readableDatabase.rawQuery(
      "SELECT id FROM records WHERE type=2 AND source=? AND ref=?",
      arrayOf(
        source.toString(),
        ref.toString(),
      ),
    ).use { cursor -> require(cursor.moveToFirst())
        cursor.getLong(0) }
        val channel = this.database.loadRecord(id) as ChannelRecord
        this.database.markRecord(id)
        val originalNamespace = channel.originalNamespace
    val values = this.database.readableDatabase.rawQuery(
      "SELECT new_identity,old_identity,bound FROM records WHERE id=?",
      arrayOf(
        id.toString(),
      ),
    ).use { cursor ->
      cursor.moveToFirst()
      Triple(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0)
    }
    val actNewIdentity = values.first
    val metaPayloadVersion = values.third
    // True when the record's bound column is non-zero.
    if (metaPayloadVersion) {
      if (isFavorite) {
        val ss = (this.store.backend as SQLiteDatabase).rawQuery(
          "SELECT 1 FROM favorites WHERE identity=?",
          arrayOf(actNewIdentity),
        ).use { it.moveToFirst() }
        // The favorite is inserted only if absent; insertOrThrow throws if the insert fails.
        if (!ss) {
          (this.store.backend as SQLiteDatabase).insertOrThrow("favorites", null, ContentValues().apply { put("identity", actNewIdentity) })
        }
      }
      if (playback != null) {
        val remoteUpdatedAtMs: Long = playback.updated
        val n = (this.store.backend as SQLiteDatabase).rawQuery(
          "SELECT updated FROM progress WHERE identity=?",
          arrayOf(actNewIdentity),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
        // The newer timestamp wins: stored 1000 and incoming 1500 replaces the row, while equal
        // timestamps keep the stored row.
        if (n == null || remoteUpdatedAtMs > n) {
          (this.store.backend as SQLiteDatabase).insertWithOnConflict(
            "progress",
            null,
            ContentValues().apply {
              put("identity", actNewIdentity)
              put("position", playback.position)
              put("duration", playback.duration)
              put("completed", if (playback.completed) 1 else 0)
              put(
                "updated",
                remoteUpdatedAtMs,
              )
            },
            5,
          ).also { if (it == -1L) check(false) }
        }
      }
    } else {
      // Keyed by "unbound:source:ref" and holding the old identity; a null or empty namespace is
      // stored as "unresolved".
      CompatUtils.saveQuarantineRecord(
        this.store.backend as SQLiteDatabase,
        this.store.sink as KeyStoreCipher,
        routeLabel,
        "unbound:$source:$ref",
        FavoriteRecord(
          0L,
          if (originalNamespace.isNullOrEmpty()) "unresolved" else originalNamespace,
          values.second,
          isFavorite,
          playback,
        ),
      )
    }
  }
}
