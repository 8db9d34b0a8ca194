/*
 * Implements a one-argument function whose behaviour is picked by the integer selector given at
 * construction, with receiver supplying the object the chosen branch works on. Each branch casts
 * receiver and the argument with as, so a selector paired with the wrong objects fails with
 * ClassCastException. Selectors 0 and 6 render single items for list text, 2 converts a playlist
 * entry and hands it to a catalog builder, and 7 reads a JSON object into TitleDetails. The rest
 * forward to a static a method of another class, and any selector outside 0 to 28 lands in the
 * final else.
 */
package app.serialization

import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import c8.t0_2
import com.monetization.ads.mediation.base.MediatedAdRequestError
import app.home.JsonStreamReader
import app.home.SourceChannel
import app.iptv.CatalogBuilder
import app.iptv.JsonToken
import app.iptv.PlaylistEntry
import app.iptv.TitleDetails
import app.importstate.ImportStateHolder
import app.ui.JobInvoker
import java.util.Locale
import java.util.regex.Pattern
import app.util3.AppUtils
import yads.aw2
import yads.bw2
import yads.cb1
import yads.cd1
import yads.d62
import yads.db2
import yads.dv0
import yads.fb1
import yads.gz5
import yads.ig
import yads.im1
import yads.je1
import yads.jj1
import yads.jv1
import yads.jz0
import yads.kj3
import yads.km3
import yads.lr
import yads.md2
import yads.mw2
import yads.no1
import yads.np3
import yads.nr5
import yads.qi1
import yads.qr1
import yads.qv3
import yads.r02
import yads.rs
import yads.t12
import yads.td4
import yads.tl0
import yads.to1
import yads.tv
import yads.u12
import yads.ur5
import yads.v12
import yads.x8

/**
 * Selector and receiver are set once, and invoke reads them but never changes them, so one
 * instance can be called many times.
 */
class IndexedFunction(@JvmField val selector: Int, @JvmField val receiver: Any?) : (Any?) -> Any? {

    /**
     * Builds a selector-7 instance with the invoker as receiver, so invoke parses title details.
     */
    constructor(invoker: JobInvoker, holder: ImportStateHolder) : this(7, invoker)

    override fun invoke(p1: Any?): Any? {
        when (this.selector) {
            0 -> {
                val element = receiver as PluginSerialDescriptor
                val index = p1 as Int

                // Used by PluginSerialDescriptor.toString. For index 1 of a descriptor with
                // elements "id" and "title", where "title" has a descriptor named "kotlin.String",
                // this yields "title: kotlin.String". An index past the arrays throws.
                val name = element.elementNames[index]
                val annotation = element.elementDescriptors[index].getName()
                return "$name: $annotation"
            }
            // Same "name: text" shape as selector 0, built from the receiver's e entry and
            // i(index).a() for the given index.
            1 -> {
                val element = receiver as t0_2
                val index = p1 as Int

                val name = element.e[index]
                val annotation = element.i(index).a()
                return "$name: $annotation"
            }
            2 -> {
                val element = receiver as CatalogBuilder
                val item = p1 as PlaylistEntry

                // Copies every field of the PlaylistEntry one to one into a new SourceChannel and
                // passes it to the CatalogBuilder. The branch returns Unit whatever the builder
                // returns.
                element.invoke(
                    SourceChannel(
                        name = item.name,
                        group = item.group,
                        url = item.url,
                        kind = item.kind,
                        externalId = item.externalId,
                        icon = item.icon,
                        parent = item.parent,
                        number = item.number,
                        index = item.index,
                        scope = item.scope,
                        parentName = item.parentName,
                        epgId = item.epgId,
                        archiveDays = item.archiveDays,
                        catchupTemplate = item.catchupTemplate,
                        enabled = item.enabled,
                        rating = item.rating
                    )
                )
                return Unit
            }
            // Selectors 3 to 5 and 8 to 28 only cast and forward, returning whatever the target's
            // static a returns.
            3 -> return com.monetization.ads.mediation.appopenad.b_2.a(
                receiver as md2,
                p1 as np3
            )
            4 -> return com.monetization.ads.mediation.appopenad.b_2.a(
                receiver as com.monetization.ads.mediation.appopenad.b_2,
                p1 as np3
            )
            5 -> return com.monetization.ads.mediation.interstitial.c_2.a(
                receiver as com.monetization.ads.mediation.interstitial.c_2,
                p1 as np3
            )
            6 -> {
                val element = receiver as AbstractCollection<*>
                val item = p1

                // This is an identity check, not equality. An element that is the collection
                // itself prints as "(this Collection)" instead of recursing into the collection's
                // own text, and a null element prints as "null".
                if (item === element) {
                    return "(this Collection)"
                } else {
                    return item.toString()
                }
            }
            7 -> {
                val element = receiver as JobInvoker
                // Expects the reader to be at the start of a JSON object. It consumes the whole
                // object, including its closing brace, and returns the details from its "info"
                // member, or null.
                val p1Iterator = p1 as JsonStreamReader
                // Keys are read through the wrapper's reader field, while values are opened,
                // peeked and skipped through the wrapper itself.
                val pkt2 = p1Iterator.reader
                p1Iterator.beginObject()

                var mutableList: TitleDetails? = null
                while (pkt2.hasNext()) {
                    // The receiver is invoked once per key, before that key is read, including
                    // keys whose values are skipped.
                    element.invoke()
                    // nextName runs before peek, so peek sees the value's token. A key other than
                    // "info", or an "info" that is not an object, has its value skipped. If
                    // several "info" objects appear, the last one decides the result.
                    if (pkt2.nextName() == "info" && p1Iterator.peek() == JsonToken.OBJECT) {
                        val mutableMap = ImportStateHolder.readStringMap(p1Iterator)
                        // "description" is used only when trimToNull returns null for "plot". A
                        // non-string value under any key read here makes the as String? cast
                        // throw.
                        val nullableStr = app.iptv.AppUtils.trimToNull((mutableMap["plot"] as String?))
                        val plot: String? = if (nullableStr == null) {
                            app.iptv.AppUtils.trimToNull((mutableMap["description"] as String?))
                        } else {
                            nullableStr
                        }

                        val trimmedGenre = app.iptv.AppUtils.trimToNull((mutableMap["genre"] as String?))
                        // The first non-null of four keys is taken before trimming, so a present
                        // but empty "releasedate" is chosen over a filled "year".
                        val releaseDateStr = (mutableMap["releasedate"] as String?)
                            ?: (mutableMap["releaseDate"] as String?)
                            ?: (mutableMap["release_date"] as String?)
                            ?: (mutableMap["year"] as String?)

                        val trimmedReleaseDate = app.iptv.AppUtils.trimToNull(releaseDateStr)
                        val year: String? = if (trimmedReleaseDate != null) {
                            // The pattern takes a standalone four-digit year from 1900 to 2099,
                            // found from position 0. For example, "2019-05-03" gives "2019". Text
                            // with no such year leaves year null.
                            val yearPattern = Pattern.compile("\\b(19|20)\\d{2}\\b")
                            val matcher = yearPattern.matcher(trimmedReleaseDate)

                            val match = AppUtils.findMatch(matcher, 0, trimmedReleaseDate)
                            if (match != null) {
                                match.matcher.group()
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                        val trimmedRating = app.iptv.AppUtils.trimToNull((mutableMap["rating"] as String?))
                        val rating: String? = if (trimmedRating != null) {
                            // A comma decimal separator is accepted, so "6,5" becomes 6.5 and is
                            // shown as "6.5", and "7" is shown as "7.0". Locale.ROOT keeps the dot
                            // on any device. Zero, negative or unparsable ratings give null.
                            val normalizedRating = trimmedRating.replace(',', '.')
                            val ratingVal = try {
                                val doubleRatingOpt = if (normalizedRating.toDoubleOrNull() != null) {
                                    normalizedRating.toDouble()
                                } else {
                                    null
                                }
                                doubleRatingOpt
                            } catch (e: NumberFormatException) {
                                null
                            }

                            if (ratingVal != null && ratingVal > 0.0) {
                                String.format(Locale.ROOT, "%.1f", ratingVal)
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                        // All three raw duration sources are read up front. A later source is
                        // consulted only when the earlier ones yield no positive value.
                        val durationSecsRawStr = (mutableMap["duration_secs"] as String?)
                        val durationRawStr = (mutableMap["duration"] as String?)
                        val episodeRunRawStr = (mutableMap["episode_run_time"] as String?)

                        // Seconds first, then "m:s" / "h:m:s", then episode run time in minutes.
                        val durationSecsParsed: Long? = app.iptv.AppUtils.trimToNull(durationSecsRawStr)?.let { secsStr ->
                            val parsed = secsStr.toLongOrNull()
                            // "duration_secs" counts only if it parses as a whole number above
                            // zero, such as "5400". A value like "0" or "90.5" falls through to
                            // "duration".
                            if (parsed != null && parsed > 0L) parsed else null
                        }

                        val durationSeconds: Long? = durationSecsParsed ?: run {
                            val candidate = app.iptv.AppUtils.trimToNull(durationRawStr)
                            val parsedFromColon: Long? = if (candidate != null) {
                                // Every colon-separated part must parse as a whole number after
                                // trimming; one bad part drops the colon format entirely.
                                val segments: List<String> = candidate.split(':')
                                val mappedSegments: List<Long?> = segments.map { s ->
                                    s.trim().toLongOrNull()
                                }
                                val resolvedList: MutableList<Long> = mutableListOf()
                                var allNonNull = true
                                for (v in mappedSegments) {
                                    if (v == null) {
                                        allNonNull = false
                                        break
                                    }
                                    resolvedList.add(v)
                                }
                                val finalResolved = if (allNonNull) resolvedList else null

                                val secondsByColon: Long? = when {
                                    finalResolved == null -> null
                                    // Two parts read as minutes and seconds, and three as hours,
                                    // minutes and seconds. For example, "45:10" gives 2710 and
                                    // "1:30:00" gives 5400. A bare "95" has one part and yields
                                    // null here.
                                    finalResolved.size == 2 -> finalResolved[0] * 60L + finalResolved[1]
                                    finalResolved.size == 3 -> finalResolved[0] * 3600L + finalResolved[1] * 60L + finalResolved[2]
                                    else -> null
                                }

                                // A zero total such as "0:00" is treated as absent, letting
                                // episode run time apply.
                                if (secondsByColon != null && secondsByColon > 0L) secondsByColon else null
                            } else {
                                null
                            }

                            parsedFromColon ?: run {
                                val candidateEpisodeRun = app.iptv.AppUtils.trimToNull(episodeRunRawStr)
                                // Episode run time is in minutes, so "42" gives 2520 seconds. Zero
                                // or non-numeric values give null.
                                candidateEpisodeRun?.let { value ->
                                    value.toLongOrNull()?.takeIf { it > 0L }?.times(60L)
                                }
                            }
                        }

                        val formattedDuration: String? = durationSeconds?.let { secs ->
                            val hours = secs / 3600L
                            // Seconds are shown as hours and whole minutes, and leftover seconds
                            // are dropped. For example, 5400 gives "1 h 30 min", 3600 gives "1 h"
                            // and 2710 gives "45 min".
                            var minutes = secs % 3600L / 60L
                            when {
                                hours > 0L && minutes > 0L -> "$hours h $minutes min"
                                hours > 0L -> "$hours h"
                                else -> {
                                    // A duration under one minute, such as 30 seconds, is raised
                                    // to "1 min" so a positive duration never prints as "0 min".
                                    minutes = maxOf(minutes, 1L)
                                    "$minutes min"
                                }
                            }
                        }

                        // "actors" is used only when "cast" is absent; an empty "cast" is still
                        // chosen over it.
                        val trimmedCast = app.iptv.AppUtils.trimToNull(
                            (mutableMap["cast"] as String?) ?: (mutableMap["actors"] as String?)
                        )
                        val trimmedDirector = app.iptv.AppUtils.trimToNull((mutableMap["director"] as String?))

                        val title = TitleDetails(
                            plot = plot,
                            genre = trimmedGenre,
                            year = year,
                            rating = rating,
                            duration = formattedDuration,
                            cast = trimmedCast,
                            director = trimmedDirector
                        )

                        // An "info" object that yields none of the seven fields gives null rather
                        // than an empty TitleDetails. Otherwise the new details replace any
                        // earlier result.
                        mutableList = if (title == TitleDetails(null, null, null, null, null, null, null)) {
                            null
                        } else {
                            title
                        }

                    } else {
                        // Skipping the whole value keeps the reader on the next key, whatever
                        // shape the skipped value has.
                        p1Iterator.skipValue()
                    }
                }
                // Consumes the closing brace so the caller's reader continues after this object.
                p1Iterator.endObject()
                // Stays null when no "info" object was found.
                return mutableList
            }
            8 -> return bw2.a(
                receiver as j7.Resumable,
                p1 as aw2
            )
            9 -> return cb1.a(
                receiver as fb1,
                p1 as kotlin.Long
            )
            10 -> return cd1.a(
                receiver as je1,
                p1 as Boolean
            )
            11 -> return db2.a(
                receiver as db2,
                p1 as Int
            )
            12 -> return gz5.a(
                receiver as gz5,
                p1 as td4
            )
            13 -> return ig.a(
                receiver as ig,
                p1 as Throwable
            )
            14 -> return im1.a(
                receiver as dv0,
                p1 as d62
            )
            15 -> return jv1.a(
                receiver as jv1,
                p1 as String
            )
            16 -> return jz0.a(
                receiver,
                p1 as List<*>
            )
            17 -> return kj3.a(
                receiver as kj3,
                p1 as qv3
            )
            18 -> return km3.a(
                receiver as km3,
                p1 as MediatedAdRequestError
            )
            19 -> return lr.a(
                receiver as lr,
                p1 as Throwable
            )
            20 -> return mw2.a(
                receiver as mw2,
                p1 as x8
            )
            21 -> return no1.a(
                receiver as to1,
                p1 as Boolean
            )
            22 -> return qi1.a(
                receiver as jj1,
                p1 as Boolean
            )
            23 -> return qr1.a(
                receiver as r02,
                p1 as Spanned
            )
            24 -> return rs.a(
                receiver as View,
                p1 as Double
            )
            25 -> return rs.a(
                receiver as ViewGroup,
                p1 as Boolean
            )
            26 -> return t12.a(
                receiver as t12,
                p1 as u12
            )
            27 -> return tl0.a(
                receiver as tl0,
                p1 as Int
            )
            // Selector 28 and the final else, which catches every other value, are the last
            // forwarding cases.
            28 -> return ur5.a(
                receiver as ur5,
                p1 as nr5
            )
            else -> return v12.a(
                receiver as v12,
                p1 as tv
            )
        }
    }
}
