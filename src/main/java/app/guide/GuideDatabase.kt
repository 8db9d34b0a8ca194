/*
 * Stores a downloaded XMLTV programme guide in SQLite and answers schedule and channel-matching
 * queries against it. importGuide downloads the feed, unzips it when it is gzip, and parses it
 * into batches stored under a fresh random generation id. In one transaction it then deletes every
 * other generation and records that id as 'active', together with the scope, encrypted URL and
 * timestamps, in the settings table. Readers only see rows whose generation equals the 'active'
 * setting, so an import that fails removes its own rows and leaves the previous guide visible.
 * isStale reads the same settings to decide whether a new import is due.
 */
package app.guide

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.background.KeyStoreCipher
import app.ui.VpnManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParserException

/**
 * Schema version 2 adds guide_aliases. The helper is built from the application context, so it
 * never holds a shorter-lived context.
 */
class GuideDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "guide.db",
    null,
    2
) {
    override fun onCreate(db: SQLiteDatabase) {
        // Each programme row carries a generation and a scope, so the rows of an import in
        // progress sit beside the active guide until importGuide switches the 'active' setting.
        db.execSQL("CREATE TABLE programmes(id INTEGER PRIMARY KEY,generation TEXT NOT NULL,scope TEXT NOT NULL,channel TEXT NOT NULL,start INTEGER NOT NULL,end INTEGER NOT NULL,title TEXT NOT NULL,description TEXT NOT NULL)")
        // Serves the queries that filter by channel and time window.
        db.execSQL("CREATE INDEX programme_channel_time ON programmes(channel,start,end)")
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
        // The primary key includes rank, so one name and channel pair can be stored at several
        // ranks. INSERT OR IGNORE in insertGuideData drops exact repeats.
        db.execSQL("CREATE TABLE IF NOT EXISTS guide_aliases(generation TEXT NOT NULL,scope TEXT NOT NULL,name_key TEXT NOT NULL,channel TEXT NOT NULL,rank INTEGER NOT NULL,PRIMARY KEY(generation,scope,name_key,channel,rank))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases created at version 1 lack guide_aliases. IF NOT EXISTS makes this step
        // harmless if the table is already there.
        if(oldVersion<2) db.execSQL("CREATE TABLE IF NOT EXISTS guide_aliases(generation TEXT NOT NULL,scope TEXT NOT NULL,name_key TEXT NOT NULL,channel TEXT NOT NULL,rank INTEGER NOT NULL,PRIMARY KEY(generation,scope,name_key,channel,rank))")
    }

    // The guide URL is stored encrypted in the settings table.
    internal val cipher=KeyStoreCipher()

    /**
     * Returns the decrypted saved URL, or null if none is stored. When a scope is given, it also
     * returns null unless that scope equals the saved 'scope' setting. A null scope skips that
     * check.
     */
    fun getUrlForScope(scope:String?=null):String? {
        if(scope!=null) {
            val saved=readableDatabase.rawQuery("SELECT value FROM settings WHERE key='scope'",null).use { if(it.moveToFirst()) it.getString(0) else null }
            if(scope!=saved)return null
        }
        return readableDatabase.rawQuery("SELECT value FROM settings WHERE key='url'",null).use { if(it.moveToFirst()) cipher.decrypt(it.getString(0)) else null }
    }

    @Synchronized
    fun isStale(url:String,scope:String,now:Long):Boolean {
        // A URL or scope that differs from the last successful import always counts as stale.
        if(getUrlForScope(scope)!=url)return true
        val values=readableDatabase.rawQuery("SELECT key, value FROM settings WHERE key IN ('updated_at','coverage_end','matched_names')",null).use { cursor->
            buildMap {
                // A value that is not a number becomes null, and the checks below treat it like a
                // missing key.
                while(cursor.moveToNext())put(cursor.getString(0),cursor.getString(1).toLongOrNull())
            }
        }
        // Only importGuide writes matched_names, always as "1". Any other value marks the guide as
        // stale.
        if(values["matched_names"]!=1L)return true
        val updatedAt=values["updated_at"]?:return true
        val coverageEnd=values["coverage_end"]?:return true
        // Example: an update at 10:00 checked at 14:00 gives an age of 14,400,000 ms. The guide is
        // fresh if coverage_end is later than now. If coverage has run out, the age exceeds
        // 900,000 ms, so it is stale. A negative age, after the clock moves back, also counts as
        // stale.
        val age=now-updatedAt
        // Fresh for 12 hours; once coverage has run out, only for 15 minutes.
        return !(age in 0 until 43200000L && (coverageEnd > now || age < 900000L))
    }

    /**
     * Pages through one channel's programmes in the active generation that end after `after`,
     * ordered by start, 200 rows per page. The offset is the number of rows to skip, and the
     * channel is trimmed before matching.
     */
    fun getChannelProgrammes(after:Long,offset:Long,channel:String,scope:String):List<Programme> {
        return readableDatabase.rawQuery("SELECT channel,start,end,title,description FROM programmes WHERE generation=(SELECT value FROM settings WHERE key='active') AND channel=? AND scope=? AND end>? ORDER BY start LIMIT 200 OFFSET ?",arrayOf(channel.trim(),scope,after.toString(),offset.toString())).use { cursor->
            buildList {
                while(cursor.moveToNext()) add(Programme(cursor.getString(0),cursor.getLong(1),cursor.getLong(2),cursor.getString(3),cursor.getString(4)))
            }
        }
    }

    /**
     * Returns the programme count reported by the parser. It throws HttpStatusException for a
     * non-2xx response and EmptyGuideException when the count is zero.
     */
    @Synchronized @Throws(IOException::class, URISyntaxException::class, XmlPullParserException::class)
    fun importGuide(address:String,onEvent:()->Unit,scope:String,beforeWrite:()->Unit):Long {
        onEvent()
        beforeWrite()
        val uri=URI(address)
        // Only http or https addresses with a host pass. Otherwise require throws
        // IllegalArgumentException before any network or database work.
        require(uri.scheme in listOf("http","https") && !uri.host.isNullOrBlank())
        val generation=UUID.randomUUID().toString()
        // The connection uses the rewritten address, while validation and the stored URL use the
        // original one.
        val connection=URL(VpnManager.rewriteUrl(address)).openConnection() as HttpURLConnection
        connection.connectTimeout=15000
        connection.readTimeout=15000
        try {
            val responseCode=connection.responseCode
            if(responseCode !in 200..299)throw HttpStatusException(responseCode)
            val coverageEnd=Ref.LongRef()
            // mark(2) lets the first two bytes be read and then reset, so the parser still
            // receives the stream from its start.
            val count=connection.inputStream.buffered().also { it.mark(2) }.use { input->
                val signature=input.read()
                val second=input.read()
                input.reset()
                // GZIP magic bytes 0x1f 0x8b
                val stream=if(signature==31&&second==139) GZIPInputStream(input,32*1024) else input
                val db=writableDatabase
                val items=ArrayList<Programme>(1000)
                val aliases=ArrayList<Pair<String,String>>(1000)
                val parsed=stream.use { source->
                    // The collectors flush both buffers at 1000 entries, and coverageEnd keeps the
                    // latest end time of any parsed programme.
                    XmltvParser.parse(source,onEvent,ChannelCollector(db,onEvent,beforeWrite,generation,scope,aliases,items),GuideLambda(coverageEnd,items,onEvent,beforeWrite,db,aliases,generation,scope))
                }
                // Writes whatever is left below the batch threshold once parsing ends.
                if(items.isNotEmpty() || aliases.isNotEmpty()) {
                    insertGuideData(db,onEvent,beforeWrite,generation,scope,items,aliases)
                }
                parsed
            }
            // Throwing here sends control to the catch below, which removes this generation's
            // rows, so the old guide stays active.
            if(count==0L)throw EmptyGuideException()
            onEvent()
            beforeWrite()
            val db=writableDatabase
            // The deletes and settings writes share one transaction, so readers see either the old
            // generation or the new one, never a mix.
            db.beginTransaction()
            try {
                // Removes every other generation, including rows left over from earlier runs.
                db.delete("programmes","generation<>?",arrayOf(generation))
                db.delete("guide_aliases","generation<>?",arrayOf(generation))
                // CONFLICT_REPLACE overwrites existing keys. If an insert returns -1, check throws
                // IllegalStateException, and the transaction ends without being marked successful.
                mapOf(
                    "active" to generation,
                    "scope" to scope,
                    "url" to cipher.encrypt(address),
                    "updated_at" to System.currentTimeMillis().toString(),
                    "coverage_end" to coverageEnd.element.toString(),
                    "matched_names" to "1"
                ).forEach { (key,value)->
                    check(db.insertWithOnConflict("settings",null,ContentValues().apply { put("key",key);put("value",value) },SQLiteDatabase.CONFLICT_REPLACE)!=-1L)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return count
        } catch(exception:Exception) {
            // On any failure, only this generation's rows are deleted. The active guide and its
            // settings are left as they were.
            writableDatabase.delete("programmes","generation=?",arrayOf(generation))
            writableDatabase.delete("guide_aliases","generation=?",arrayOf(generation))
            throw exception
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }

    /**
     * Returns, for each requested channel, the programmes of the active generation that overlap
     * the window [start, end). Example: for the window 100–200, a programme from 50 to 150 is
     * included, but one from 200 to 300 is not.
     */
    @Synchronized fun getProgrammesForChannels(channels:Collection<String>,start:Long,end:Long,scope:String,onEvent:()->Unit):Map<String,List<Programme>> {
        require(start>=0 && end>start)
        // Blank and duplicate names are dropped. Every remaining key gets a list in the result,
        // even when it has no programmes.
        val keys=channels.filter { !it.isBlank() }.distinct()
        if(keys.isEmpty())return emptyMap()
        val result=keys.associateWith { mutableListOf<Programme>() }
        val db=readableDatabase
        // All chunked queries run inside one transaction, so they read the same database state.
        db.beginTransactionNonExclusive()
        try {
            // Each query binds 3 fixed values plus at most 400 channel names.
            keys.chunked(400).forEach { chunk->
                onEvent()
                db.rawQuery("SELECT channel,start,end,title,description FROM programmes WHERE generation=(SELECT value FROM settings WHERE key='active') AND scope=? AND end>? AND start<? AND end>start AND channel IN (${chunk.joinToString(",") { "?" }}) ORDER BY channel,start,id", arrayOf(scope,start.toString(),end.toString()) + chunk).use { cursor->
                    while(cursor.moveToNext()) {
                        onEvent()
                        val channel=cursor.getString(0)
                        // Each row's channel comes from the chunk's IN list, so getValue finds a
                        // list for it.
                        result.getValue(channel) += Programme(channel,cursor.getLong(1),cursor.getLong(2),cursor.getString(3),cursor.getString(4))
                    }
                }
            }
            db.setTransactionSuccessful()
            // Copies the results into read-only lists.
            return result.mapValues { it.value.toList() }
        } finally { db.endTransaction() }
    }

    /**
     * Maps each channel to a guide channel id. It tries the trimmed epgId first, then the alias
     * table. Channels without a single best match are left out, and the result is empty when no
     * generation is active.
     */
    @Synchronized fun matchChannels(channels:Collection<GuideChannel>,scope:String,onEvent:()->Unit):Map<GuideChannel,String> {
        val db=readableDatabase
        val generation=db.rawQuery("SELECT value FROM settings WHERE key='active'",null).use { if(!it.moveToFirst()) return emptyMap(); it.getString(0) }
        val exact=LinkedHashSet<String>()
        // Looks up trimmed, non-empty, distinct ids, at most 300 per query.
        channels.map { it.epgId.trim() }.filter(String::isNotEmpty).distinct().chunked(300).forEach { chunk->
            onEvent()
            db.rawQuery("SELECT DISTINCT channel FROM programmes WHERE generation=? AND scope=? AND channel IN (${chunk.joinToString(",") { "?" }})",arrayOf(generation,scope)+chunk).use { cursor->
                while(cursor.moveToNext()) exact+=cursor.getString(0)
            }
        }
        // Only channels whose id was not found directly go on to the alias lookup.
        val missing=channels.filterNot { exact.contains(it.epgId.trim()) }
        val names=LinkedHashMap<String,MutableMap<String,Int>>()
        missing.flatMap(GuideChannel::searchTerms).distinct().chunked(300).forEach { chunk->
            onEvent()
            // Builds names as search term to channel to lowest rank, where MIN(rank) is the best
            // rank at which that term was stored for that channel.
            db.rawQuery("SELECT name_key,channel,MIN(rank) FROM guide_aliases WHERE generation=? AND scope=? AND name_key IN (${chunk.joinToString(",") { "?" }}) GROUP BY name_key,channel",arrayOf(generation,scope)+chunk).use { cursor->
                while(cursor.moveToNext()) names.getOrPut(cursor.getString(0)) { mutableMapOf() }[cursor.getString(1)]=cursor.getInt(2)
            }
        }
        return buildMap {
            channels.forEach { channel->
                val key=channel.epgId.trim()
                if(key in exact) put(channel,key) else {
                    val aliases=channel.searchTerms()
                    if(aliases.isNotEmpty()) {
                        // Prefer channels matched by the primary name, then fall back to the last search term.
                        val best=names[aliases.first()].orEmpty().filterValues { it==0 }.ifEmpty { names[aliases.last()].orEmpty() }.keys
                        // Example: if the first term maps to A at rank 0 and B at rank 2, only A
                        // has rank 0, so A is chosen. If two channels both have rank 0,
                        // singleOrNull returns null and the channel stays unmatched.
                        best.singleOrNull()?.let { put(channel,it) }
                    }
                }
            }
        }
    }

    companion object {
    /**
     * Writes one batch of programmes and aliases in a single transaction. Both lists are cleared
     * only after the transaction is marked successful, so after a failure they keep their
     * contents.
     */
    fun insertGuideData(db:SQLiteDatabase,onEvent:()->Unit,beforeWrite:()->Unit,generation:String,scope:String,items:ArrayList<Programme>,aliases:ArrayList<Pair<String,String>>) {
        onEvent()
        beforeWrite()
        db.beginTransaction()
        try {
            // Generation and scope are bound once. The other parameters are rebound for each row
            // before it is inserted.
            db.compileStatement("INSERT INTO programmes(generation,scope,channel,start,end,title,description) VALUES(?,?,?,?,?,?,?)").use { statement->
                statement.bindString(1,generation)
                statement.bindString(2,scope)
                items.forEach { item->
                    statement.bindString(3,item.channel)
                    statement.bindLong(4,item.start)
                    statement.bindLong(5,item.end)
                    statement.bindString(6,item.title)
                    statement.bindString(7,item.description)
                    statement.executeInsert()
                }
            }
            db.compileStatement("INSERT OR IGNORE INTO guide_aliases(generation,scope,name_key,channel,rank) VALUES(?,?,?,?,?)").use { statement->
                statement.bindString(1,generation)
                statement.bindString(2,scope)
                // Each pair is a channel and a name. The name is expanded through
                // GuideChannel.searchTerms, and each term's index becomes its rank, so rank 0 is
                // the first term, which matchChannels treats as the primary name.
                aliases.forEach { (channel,name)->
                    statement.bindString(4,channel)
                    GuideChannel("",name).searchTerms().forEachIndexed { rank,term->
                        statement.bindString(3,term)
                        statement.bindLong(5,rank.toLong())
                        statement.executeInsert()
                    }
                }
            }
            db.setTransactionSuccessful()
            // Emptying the lists lets the callers reuse them for the next batch.
            items.clear()
            aliases.clear()
        } finally { db.endTransaction() }
    }
    }
}
