/*
 * Runs one of two jobs, chosen by mode. Mode 0 returns a page of guide programme entries, taken
 * either from an in-memory list or from the guide store. Mode 1 records watch progress for a movie
 * or episode in the database. The two public constructors reuse the private fields differently. In
 * mode 1, timeMs holds the duration and activity holds the source id. In mode 0, app holds the
 * item list.
 */
package app.ui

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.home.SourceChannel as CatalogItem
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.GuideActivity
import app.backup.WatchProgress as Progress

class ProgressSyncJob private constructor(
    private val mode: Int,
    private val channel: CatalogItem,
    private val position: Long,
    private val timeMs: Long,
    private val complete: Boolean,
    private val app: Any?,
    private val activity: Any?
) {
    /**
     * Mode 1: duration goes into timeMs, and sourceId goes into the field named activity.
     */
    constructor(
        application: GrnApplication,
        channel: CatalogItem,
        position: Long,
        duration: Long,
        complete: Boolean,
        sourceId: String?
    ) : this(1, channel, position, duration, complete, application, sourceId)

    /**
     * Mode 0: offset becomes position, time becomes timeMs, and items goes into app.
     */
    constructor(
        items: List<Any?>?,
        offset: Long,
        activity: GuideActivity,
        channel: CatalogItem,
        complete: Boolean,
        time: Long
    ) : this(0, channel, offset, time, complete, items, activity)

    suspend fun run(): Any? {
        return when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val syncedItems = app as List<Any?>?

                if (syncedItems != null) {
                    // Filters first, then skips position matches, then keeps at most 200. For
                    // example, a position of 400 yields matches 400 to 599, counting from zero.
                    // The clamp keeps the drop count within Int range.
                    syncedItems.asSequence()
                        .filter(TimestampFilter(complete, timeMs) as (Any?) -> Boolean)
                        .drop((position.coerceAtMost(Int.MAX_VALUE.toLong())).toInt())
                        .take(200)
                        .toList()
                } else {
                    // Unless complete, reach back one week before the given time
                    ((activity as GuideActivity).application as GrnApplication).guideSync
                        .guideStore
                        .getChannelProgrammes(if (complete) timeMs else timeMs - 604800000, position, channel.epgId, channel.scope)
                }
            }

            else -> {
                val database = (app as GrnApplication).repository
                val sourceId = activity as String?
                if (setOf("movie", "episode").contains(channel.kind) && timeMs > 0L) {
                    // A negative position is stored as 0.
                    val stored = position.coerceAtLeast(0L)
                    // Watching 95% of the duration counts as completed
                    val completed = complete || position >= timeMs * 0.95
                    val db = database.writableDatabase
                    // The existence check and the write share one transaction. endTransaction in
                    // the finally block rolls back unless the transaction was marked successful.
                    db.beginTransaction()
                    try {
                        // A null sourceId skips the check. Otherwise nothing is written once the
                        // current source differs from the one the job was created for.
                        if (sourceId == null || database.currentSourceId() == sourceId) {
                            // Confirms the channel exists in the current generation of the
                            // selected source. That source must also be the free source, unless
                            // the access flag is 1.
                            val known = db.rawQuery(
                                "SELECT 1 FROM channels WHERE identity=? AND generation IN (SELECT current_generation FROM saved_sources WHERE id=(SELECT value FROM metadata WHERE key='selected_source') AND (CAST(? AS INTEGER)=1 OR id=(SELECT value FROM metadata WHERE key='free_source'))) LIMIT 1",
                                arrayOf(channel.uniqueKey(), database.accessFlag())
                            ).use { it.moveToFirst() }
                            // Writes only when the stored progress differs, which avoids redundant
                            // updates.
                            if (known && database.progressOf(channel) != Progress(stored, timeMs, completed)) {
                                val values = ContentValues()
                                values.put("identity", channel.uniqueKey())
                                values.put("position", stored)
                                values.put("duration", timeMs)
                                values.put("completed", if (completed) 1 else 0)
                                values.put("updated", System.currentTimeMillis())
                                // CONFLICT_REPLACE replaces any row that conflicts on a unique
                                // key. A result of -1 throws before the commit is marked, so the
                                // transaction rolls back.
                                if (db.insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                                    throw IllegalStateException("Progress was not stored")
                                }
                                // Reached only after a successful insert. On every other path the
                                // transaction ends without being marked successful.
                                db.setTransactionSuccessful()
                            }
                        }
                    } finally {
                        db.endTransaction()
                    }
                }
                Unit
            }
        }
    }
}
