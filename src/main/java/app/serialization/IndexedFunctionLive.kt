/*
 * The part of IndexedFunction.kt that the app uses: selector 7, the reader of an Xtream get_vod_info
 * or get_series_info answer that Selection.loadDetails hands to XtreamFetcher. R8 merged it with
 * copies of library and ad-SDK internals that no project code reaches; IndexedFunction.kt stays
 * beside this file as it came, out of the build.
 */
package app.serialization

import app.home.JsonStreamReader
import app.iptv.JsonTokenKind
import app.iptv.TitleDetails
import app.ui.JobInvoker
import app.ui.categories.TaggedHolder
import java.util.Locale
import java.util.regex.Pattern
import app.util3.AppUtils

/**
 * The selector picks the branch, and receiver and p1 must match that branch's casts. Selectors
 * whose bodies stayed in IndexedFunction.kt throw IllegalArgumentException.
 */
class IndexedFunction(@JvmField val selector: Int, @JvmField val receiver: Any?) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (this.selector) {
            // Reads exactly one JSON object, parsing only an object-valued "info" member and
            // skipping every other value so the reader stays aligned. If several "info" objects
            // appear, the last one wins. The result is null when none has a usable field.
            7 -> {
                val element = receiver as JobInvoker
                val p1Iterator = p1 as JsonStreamReader
                val pkt2 = p1Iterator.jsonReader
                p1Iterator.beginObject()

                var mutableList: TitleDetails? = null
                while (pkt2.hasNext()) {
                    element.invoke()
                    // nextName is consumed on every pass, so the else branch only has to skip the
                    // value. An "info" whose value is not an object is skipped the same way.
                    if (pkt2.nextName() == "info" && p1Iterator.peek() == JsonTokenKind.OBJECT) {
                        val mutableMap = TaggedHolder.readJsonMap(p1Iterator)
                        val nullableStr = app.iptv.AppUtils.trimToNull((mutableMap["plot"] as String?))
                        // "description" is used only when "plot" is missing or blank.
                        val plot: String? = if (nullableStr == null) {
                            app.iptv.AppUtils.trimToNull((mutableMap["description"] as String?))
                        } else {
                            nullableStr
                        }

                        val trimmedGenre = app.iptv.AppUtils.trimToNull((mutableMap["genre"] as String?))
                        // The first non-null key wins. Trimming happens after the choice, so a
                        // blank "releasedate" is not replaced by "year"; it gives a null year.
                        val releaseDateStr = (mutableMap["releasedate"] as String?)
                            ?: (mutableMap["releaseDate"] as String?)
                            ?: (mutableMap["release_date"] as String?)
                            ?: (mutableMap["year"] as String?)

                        val trimmedReleaseDate = app.iptv.AppUtils.trimToNull(releaseDateStr)
                        val year: String? = if (trimmedReleaseDate != null) {
                            // Takes the first standalone four-digit year from 1900 to 2099, so
                            // "2014-05-01" gives "2014". Text with no such year gives null.
                            val yearPattern = Pattern.compile("\\b(19|20)\\d{2}\\b")
                            val matcher = yearPattern.matcher(trimmedReleaseDate)

                            val match = AppUtils.findMatch(matcher, 0, trimmedReleaseDate)
                            if (match != null) {
                                match.value
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                        val trimmedRating = app.iptv.AppUtils.trimToNull((mutableMap["rating"] as String?))
                        val rating: String? = if (trimmedRating != null) {
                            // Commas become dots so that "7,5" parses as 7.5. Locale.ROOT keeps
                            // the output separator a dot. Zero, negative and non-numeric ratings
                            // become null.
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

                        val durationSecsRawStr = (mutableMap["duration_secs"] as String?)
                        val durationRawStr = (mutableMap["duration"] as String?)
                        val episodeRunRawStr = (mutableMap["episode_run_time"] as String?)

                        // Seconds first, then "m:s" / "h:m:s", then episode run time in minutes.
                        val durationSecsParsed: Long? = app.iptv.AppUtils.trimToNull(durationSecsRawStr)?.let { secsStr ->
                            val parsed = secsStr.toLongOrNull()
                            if (parsed != null && parsed > 0L) parsed else null
                        }

                        val durationSeconds: Long? = durationSecsParsed ?: run {
                            val candidate = app.iptv.AppUtils.trimToNull(durationRawStr)
                            val parsedFromColon: Long? = if (candidate != null) {
                                // Only two or three parts are accepted, and all must be numeric.
                                // "45:10" gives 2710 s and "1:30:00" gives 5400 s. One bad part
                                // discards the whole value.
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
                                    finalResolved.size == 2 -> finalResolved[0] * 60L + finalResolved[1]
                                    finalResolved.size == 3 -> finalResolved[0] * 3600L + finalResolved[1] * 60L + finalResolved[2]
                                    else -> null
                                }

                                if (secondsByColon != null && secondsByColon > 0L) secondsByColon else null
                            } else {
                                null
                            }

                            // episode_run_time is in minutes, so 42 gives 2520 s.
                            parsedFromColon ?: run {
                                val candidateEpisodeRun = app.iptv.AppUtils.trimToNull(episodeRunRawStr)
                                candidateEpisodeRun?.let { value ->
                                    value.toLongOrNull()?.takeIf { it > 0L }?.times(60L)
                                }
                            }
                        }

                        val formattedDuration: String? = durationSeconds?.let { secs ->
                            val hours = secs / 3600L
                            var minutes = secs % 3600L / 60L
                            when {
                                hours > 0L && minutes > 0L -> "$hours h $minutes min"
                                hours > 0L -> "$hours h"
                                else -> {
                                    minutes = maxOf(minutes, 1L)
                                    "$minutes min"
                                }
                            }
                        }

                        // "actors" is used only when "cast" is absent, not when it is blank.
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

                        // Compared by equals with an all-null instance, so an info object with no
                        // usable field yields null.
                        mutableList = if (title == TitleDetails(null, null, null, null, null, null, null)) {
                            null
                        } else {
                            title
                        }

                    } else {
                        p1Iterator.skipValue()
                    }
                }
                // Consumes the closing brace, so the reader ends just past this object.
                p1Iterator.endObject()
                return mutableList
            }
            else -> throw IllegalArgumentException("IndexedFunction selector $selector")
        }
    }
}
