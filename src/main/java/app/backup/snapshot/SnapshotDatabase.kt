package app.backup.snapshot

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.background.DeviceStore
import app.background.KeyStoreCipher
import app.home.SourceConfig
import java.io.InputStream

/**
 * The catalogue as SnapshotExporter's kind 14 reads it for a backup: the database, its cipher,
 * and the records that are not read there directly. These are the backup reads that R8 merged into
 * app.playback.ExoPlayerForwarder (readSnapshotRecords, readLegacyRecords, readLocalSource), here
 * emitting the StoredRecords that the backup carries.
 */
class SnapshotDatabase(val db: SQLiteDatabase, val cipher: KeyStoreCipher, val context: Context) {

    /**
     * One favourite (type 3) and one progress (type 4) per identity of the snapshot of this
     * operation and source that has either, under its smallest ref.
     */
    fun exportSourceRecords(operation: String, source: Long, emit: (Any?) -> Any?, guard: () -> Any?) {
        db.rawQuery(
            "SELECT MIN(r.ref),f.identity,p.position,p.duration,p.completed,p.updated FROM backup_snapshot_channels r LEFT JOIN favorites f ON f.identity=r.identity LEFT JOIN progress p ON p.identity=r.identity WHERE r.operation=? AND r.source=? AND (f.identity IS NOT NULL OR p.identity IS NOT NULL) GROUP BY r.identity ORDER BY MIN(r.ref)",
            arrayOf(operation, source.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                guard()
                val ref = cursor.getLong(0)
                if (!cursor.isNull(1)) emit(RefRecord(source, ref))
                if (!cursor.isNull(2)) {
                    emit(PlaybackRecord(source, ref, cursor.getLong(2), cursor.getLong(3), cursor.getLong(5), cursor.getInt(4) != 0))
                }
            }
        }
    }

    /**
     * Favourites and progress that no channel of this operation's snapshot refers to, detached
     * (type 8) under the historical library, in identity order.
     */
    fun exportSharedRecords(operation: String, emit: (Any?) -> Any?, guard: () -> Any?) {
        db.rawQuery(
            "SELECT keys.identity,f.identity,p.position,p.duration,p.completed,p.updated,(SELECT MIN(ref) FROM backup_snapshot_channels r WHERE r.operation=? AND r.identity=keys.identity) FROM (SELECT identity FROM favorites UNION SELECT identity FROM progress) keys LEFT JOIN favorites f ON f.identity=keys.identity LEFT JOIN progress p ON p.identity=keys.identity ORDER BY keys.identity",
            arrayOf(operation),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                guard()
                if (!cursor.isNull(6)) continue
                val progress = if (cursor.isNull(2)) null else
                    PlaybackPosition(cursor.getLong(2), cursor.getLong(3), cursor.getLong(5), cursor.getInt(4) != 0)
                emit(FavoriteRecord(0L, "legacy-library:historical", cursor.getString(0), !cursor.isNull(1), progress))
            }
        }
    }

    /**
     * A local list's file as chunks (type 6) of up to 65536 bytes numbered from 0, then its end
     * (type 7). A "local" list's file is the protected copy among the paired lists; a "file" list
     * is read through its content URI.
     */
    fun exportLocalFile(config: SourceConfig, source: Long, emit: (Any?) -> Any?, guard: () -> Any?) {
        val stream: InputStream = if (config.kind == "local") {
            DeviceStore(context, 1).openProtectedFile(config.address)
        } else {
            val uri = Uri.parse(config.address)
            require(uri.scheme == "content")
            context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Local source unavailable")
        }
        stream.use {
            val buffer = ByteArray(65536)
            var total = 0L
            var count = 0L
            try {
                while (true) {
                    guard()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    val chunk = buffer.copyOf(read)
                    try { emit(BlobRecord(source, count, chunk)) } finally { chunk.fill(0) }
                    count = Math.addExact(count, 1L)
                    total = Math.addExact(total, read.toLong())
                }
                emit(TimeRecord(source, count, total))
            } finally {
                buffer.fill(0)
            }
        }
    }
}
