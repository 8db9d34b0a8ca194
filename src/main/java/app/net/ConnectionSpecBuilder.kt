/*
 * Builds SQLite queries for a continue-watching list. buildWinnersQuery produces a CTE named
 * winners together with its bind arguments, and findWinner and searchPage append a select over
 * that CTE and turn each row into a ContinueRow with readWinner. The query methods need
 * cipherSuites to hold a SQLiteDatabase and tlsVersions to hold a TaggedHolder, and only the
 * four-argument constructor sets both. The two boolean flags are bound into every query as "1" or
 * "0" arguments.
 */
package app.net

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.backup.ContinuePage
import app.backup.ContinueRow
import app.backup.ItemKind
import app.backup.Relation
import app.ui.categories.TaggedHolder

class ConnectionSpecBuilder {
    /**
     * Bound as "1" or "0" in buildSourceFilter, where 1 lets any row of the selected source pass
     * and 0 also requires that source to be the free one. Both setters also require this flag to
     * be true.
     */
    var cleartextPermitted: Boolean = false
    /**
     * Bound as "1" or "0", where 0 drops rows whose adult column is not 0.
     */
    var allowAdult: Boolean = false

    /**
     * Holds the TaggedHolder read by buildSourceFilter, or a String array after
     * setTlsVersionNames.
     */
    var tlsVersions: Any? = null

    constructor(
        cipherSuites: SQLiteDatabase?,
        cleartextPermitted: Boolean,
        allowAdult: Boolean,
        tlsVersions: TaggedHolder?
    ) {
        this.cipherSuites = cipherSuites
        this.cleartextPermitted = cleartextPermitted
        this.allowAdult = allowAdult
        this.tlsVersions = tlsVersions
    }

    /**
     * Holds the SQLiteDatabase the queries run on, or a String array after setCipherSuiteNames.
     */
    var cipherSuites: Any? = null

    /**
     * Sets cleartextPermitted so that both setters pass their checks, while both holders stay
     * null.
     */
    constructor() {
        this.cleartextPermitted = true
    }

    /**
     * Leaves every field at its default, so both flags are false and either setter throws.
     */
    constructor(ignored: Int)

    companion object {
        // Reads columns by position in the select order shared by findWinner and searchPage.
        // Column 4 is the favorites membership test, and any nonzero value means favorite.
        @JvmStatic
        fun readWinner(cursor: Cursor): ContinueRow =
            ContinueRow(
                displayId = cursor.getLong(0),
                playbackId = cursor.getLong(1),
                name = cursor.getString(2),
                group = cursor.getString(3),
                favorite = cursor.getInt(4) != 0,
                resumePosition = cursor.getLong(5),
                updated = cursor.getLong(6),
                episodeName = cursor.getString(7),
                season = cursor.getInt(8),
                episode = cursor.getInt(9),
                duration = cursor.getLong(10)
            )
    }

    /**
     * Returns a WHERE fragment that limits rows under alias s to the current generation of the
     * selected saved source, followed by the TaggedHolder clause. The fragment holds one
     * placeholder for the cleartextPermitted flag. The alias is spliced into SQL text, so only the
     * four fixed aliases are accepted.
     */
    fun buildSourceFilter(s: String): String {
        require(s in setOf("c", "e", "s", "r")) {
            "Failed requirement."
        }
        return "$s.generation IN " +
            "(SELECT current_generation FROM saved_sources " +
            "WHERE id=(SELECT value FROM metadata WHERE key='selected_source') " +
            "AND (CAST(? AS INTEGER)=1 OR id=(SELECT value FROM metadata WHERE key='free_source'))) " +
            "AND " + (this.tlsVersions as TaggedHolder).buildWhereClause(s)
    }

    fun setCipherSuiteNames(vararg cipherSuites: String) {
        // Fails unless cleartextPermitted is true. The array is cloned so that later writes to the
        // caller's array don't reach this field.
        require(cleartextPermitted) { "no cipher suites for cleartext connections" }
        require(cipherSuites.isNotEmpty()) { "At least one cipher suite is required" }
        val copy = cipherSuites.clone()
        this.cipherSuites = copy
    }

    /**
     * Returns the latest in-progress episode row for the series whose channel id is id, or null
     * when no row qualifies.
     */
    fun findWinner(id: Long, generation: String): ContinueRow? {
        val db = cipherSuites as SQLiteDatabase
        val winners = buildWinnersQuery(generation, ItemKind.SERIES)

        // winners.parent stores the resolved series owner identity
        val where = "EXISTS (SELECT 1 FROM channels r " +
            "WHERE r.id=? AND r.kind='series' " +
            "AND r.generation=winners.generation AND r.scope=winners.scope " +
            "AND (CASE WHEN r.parent='' THEN r.identity ELSE r.parent END)=winners.parent AND " +
            buildSourceFilter("r") +
            " AND (CAST(? AS INTEGER)=1 OR r.adult=0))"

        val sql = winners.cte +
            "SELECT display_id,playback_id,name,category," +
            "identity IN (SELECT identity FROM favorites)," +
            "position,updated,episode_name,season,episode,duration " +
            "FROM winners WHERE " + where + " " +
            "ORDER BY updated DESC,playback_id DESC LIMIT 1"

        // The bind order follows the SQL text: first the winners arguments, then id for r.id, then
        // the cleartextPermitted flag inside buildSourceFilter, then the allowAdult flag.
        val args = (
            winners.args +
                listOf(
                    id.toString(),
                    if (cleartextPermitted) "1" else "0",
                    if (allowAdult) "1" else "0"
                )
            ).toTypedArray()

        // The ORDER BY updated and playback_id descending with LIMIT 1 leaves at most one row, and
        // only that first row is read.
        var result: ContinueRow? = null
        db.rawQuery(sql, args).use { cursor ->
            if (cursor.moveToFirst()) {
                result = readWinner(cursor)
            }
        }
        return result
    }

    /**
     * Returns one page of up to 100 matching rows, along with the total match count, the offset
     * actually used and every distinct nonblank category among the matches.
     */
    fun searchPage(
        generation: String,
        kind: ItemKind?,
        offset: Long,
        query: String,
        category: String?
    ): ContinuePage {
        val db = cipherSuites as SQLiteDatabase
        val winners = buildWinnersQuery(generation, kind)
        val cte = winners.cte

        // Backslashes are escaped first so that the ones added for % and _ are not doubled. With
        // ESCAPE '\' the query text then matches literally, so a_b becomes the pattern %a\_b%.
        val needle = query.replace("\\", "\\\\")
        val escapedNeedle = needle.replace("%", "\\%").replace("_", "\\_")
        val searchPattern = "%$escapedNeedle%"
        val patterns = ArrayList<String>(3)
        // The same pattern fills the three LIKE placeholders for name, episode_name and category.
        for (i in 0 until 3) {
            patterns.add(searchPattern)
        }
        val patternArgs = winners.args + patterns

        val searchWhere =
            "(name LIKE ? ESCAPE '\\' OR " +
                "episode_name LIKE ? ESCAPE '\\' OR " +
                "category LIKE ? ESCAPE '\\')" +
                (if (category != null) " AND category=?" else "")

        val countSql = cte + "SELECT COUNT(*) FROM winners WHERE $searchWhere"
        // The category value, when given, binds last to match the trailing category=? clause.
        val countArgs = (
            patternArgs +
                listOfNotNull(category)
            ).toTypedArray()

        val total: Long = db.rawQuery(countSql, countArgs).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(0)
        }

        // The offset is clamped between 0 and the start of the last 100-row page. For example, a
        // total of 250 gives maxOffset 2, so 900 becomes 200 and -5 becomes 0, while 150 stays
        // 150.
        val clamped = if (total == 0L) {
            0L
        } else {
            val maxOffset = (total - 1L) / 100L
            offset.coerceIn(0L, maxOffset * 100L)
        }

        // Categories are collected from all matching rows, ignoring the category filter
        val categorySql = cte +
            "SELECT DISTINCT category FROM winners WHERE " +
            "(name LIKE ? ESCAPE '\\' OR " +
            "episode_name LIKE ? ESCAPE '\\' OR " +
            "category LIKE ? ESCAPE '\\') AND category<>'' " +
            "ORDER BY category COLLATE NOCASE,category"

        // Only the winners and pattern arguments are bound here, since this query has no category
        // placeholder.
        val categories: List<String> = db.rawQuery(
            categorySql,
            patternArgs.toTypedArray()
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getString(0))
                }
            }
        }

        val listSql = cte +
            "SELECT display_id,playback_id,name,category," +
            "identity IN (SELECT identity FROM favorites)," +
            "position,updated,episode_name,season,episode,duration " +
            "FROM winners WHERE $searchWhere " +
            "ORDER BY updated DESC,playback_id DESC LIMIT ? OFFSET ?"

        // The page size of 100 and the clamped offset bind to LIMIT and OFFSET after the filter
        // arguments.
        val listArgs = countArgs + arrayOf(100L.toString(), clamped.toString())

        val rows: List<ContinueRow> = db.rawQuery(listSql, listArgs).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(readWinner(cursor))
                }
            }
        }

        return ContinuePage(rows, total, clamped, categories)
    }

    /**
     * Returns the winners CTE and its arguments in bind order. For MOVIES there is one row per
     * in-progress movie. Any other kind, null included, yields the most recently updated
     * in-progress episode for each generation, scope and parent group.
     */
    fun buildWinnersQuery(generation: String, kind: ItemKind?): Relation {
        val adultBit = if (allowAdult) "1" else "0"
        val tlsBit = if (cleartextPermitted) "1" else "0"

        if (kind == ItemKind.MOVIES) {
            val cte = (
                "WITH winners AS (\n" +
                    "                SELECT c.id display_id,c.id playback_id,c.name,c.category,c.identity,\n" +
                    "                    p.position,p.duration,p.updated,'' episode_name,0 season,0 episode\n" +
                    "                FROM channels c JOIN progress p ON p.identity=c.identity\n" +
                    "                WHERE c.generation=? AND c.kind='movie' AND p.completed=0 AND p.position>0\n" +
                    "                    AND " + buildSourceFilter("c") + " AND (CAST(? AS INTEGER)=1 OR c.adult=0)\n" +
                    "            ) "
                ).trimIndent()
            return Relation(cte, listOf(generation, tlsBit, adultBit))
        }

        // When adult rows are excluded, the owner lookup skips adult series as well, so the owner
        // is the lowest-id non-adult series.
        val ownerAdultClause = if (allowAdult) "" else " AND s2.adult=0"

        // A series matches an episode when its parent, or its identity if the parent is empty,
        // equals the episode's parent. Only the matching series with the lowest id is joined, so
        // each episode gives at most one eligible row. winners then keeps a row only if no other
        // row in its group has a later updated value, with ties going to the higher playback_id.
        val cte = (
            "WITH eligible AS (\n" +
                "                SELECT s.id display_id,e.id playback_id,s.name,s.category,s.identity,\n" +
                "                    p.position,p.duration,p.updated,e.name episode_name,e.season,e.episode,\n" +
                "                    e.generation,e.scope,e.parent\n" +
                "                FROM channels e JOIN progress p ON p.identity=e.identity\n" +
                "                JOIN channels s ON s.generation=e.generation AND s.kind='series'\n" +
                "                    AND s.scope=e.scope AND (CASE WHEN s.parent='' THEN s.identity ELSE s.parent END)=e.parent\n" +
                "                WHERE e.generation=? AND e.kind='episode' AND e.scope<>'' AND e.parent<>''\n" +
                "                    AND p.completed=0 AND p.position>0\n" +
                "                    AND " + buildSourceFilter("e") + " AND " + buildSourceFilter("s") + "\n" +
                "                    AND (CAST(? AS INTEGER)=1 OR (e.adult=0 AND s.adult=0))\n" +
                "                    AND s.id=(SELECT MIN(s2.id) FROM channels s2\n" +
                "                        WHERE s2.generation=s.generation AND s2.kind='series'\n" +
                "                            AND s2.scope=s.scope AND (CASE WHEN s2.parent='' THEN s2.identity ELSE s2.parent END)=e.parent" +
                ownerAdultClause + ")\n" +
                "            ), winners AS (\n" +
                "                SELECT a.* FROM eligible a WHERE NOT EXISTS (\n" +
                "                    SELECT 1 FROM eligible b WHERE b.generation=a.generation\n" +
                "                        AND b.scope=a.scope AND b.parent=a.parent\n" +
                "                        AND (b.updated>a.updated OR (b.updated=a.updated AND b.playback_id>a.playback_id))\n" +
                "                )\n" +
                "            ) "
            ).trimIndent()

        val tlsFlag = tlsBit
        // The arguments line up with the placeholders: generation, the flag for buildSourceFilter
        // on e, the same flag again for s, and then the allowAdult flag.
        return Relation(cte, listOf(generation, tlsFlag, tlsFlag, adultBit))
    }

    fun setTlsVersionNames(vararg tlsVersions: String) {
        // Applies the same checks and cloning as setCipherSuiteNames.
        require(cleartextPermitted) { "no TLS versions for cleartext connections" }
        require(tlsVersions.isNotEmpty()) { "At least one TLS version is required" }
        val copy = tlsVersions.clone()
        this.tlsVersions = copy
    }
}
