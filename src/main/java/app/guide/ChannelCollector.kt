/*
 * Buffers each channel id and display-name pair from the parser into a shared alias list. Once
 * 1000 are held, it passes that list and the shared programme list to
 * GuideDatabase.insertGuideData.
 */
package app.guide

import android.database.sqlite.SQLiteDatabase

class ChannelCollector(
    private val database: SQLiteDatabase,
    private val updateGroupId: () -> Unit,
    private val checkRunningStatus: () -> Unit,
    private val listId: String,
    private val scope: String,
    private val aliases: ArrayList<Pair<String, String>>,
    private val programmes: ArrayList<Programme>
) : (String, String) -> Unit {
    override fun invoke(id: String, name: String) {
        aliases.add(id to name)
        if (aliases.size == 1000) {
            GuideDatabase.insertGuideData(database, updateGroupId, checkRunningStatus, listId, scope, programmes, aliases)
        }
    }
}
