/*
 * Receives each parsed programme and buffers it in a shared list. Once 1000 are held, it writes
 * them with the shared alias list through GuideDatabase.insertGuideData.
 */
package app.guide

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref

class GuideLambda(
    private val plugins: Ref.LongRef,
    private val batch: ArrayList<Programme>,
    private val updateGroupId: () -> Unit,
    private val checkRunningStatus: () -> Unit,
    private val database: SQLiteDatabase,
    private val aliases: ArrayList<Pair<String, String>>,
    private val listId: String,
    private val scope: String,
) : (Programme) -> Unit {
    override fun invoke(programme: Programme) {
        // Track the latest programme end seen so far
        plugins.element = maxOf(plugins.element, programme.end)
        batch.add(programme)
        if (batch.size == 1000) {
            GuideDatabase.insertGuideData(database, updateGroupId, checkRunningStatus, listId, scope, batch, aliases)
        }
    }
}
