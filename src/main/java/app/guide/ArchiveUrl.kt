/*
 * Builds a catch-up URL for a finished programme on a channel, or returns null when no usable
 * archive URL exists. The channel entity supplies the URL template, the archive window in days and
 * the stream URL. The programme's start, end and duration in epoch seconds fill the placeholders.
 */
package app.guide

import app.home.SourceChannel
import java.net.URI

object ArchiveUrl {
    @JvmStatic
    fun archiveUrl(item: SourceChannel, programme: Programme): String? {
        val now = System.currentTimeMillis()
        val entry = item.toEntity()
        val template = entry.catchupTemplate
        // Rejects negative or empty time ranges and programmes that are still running. It also
        // rejects starts older than the window; for example, 2 archive days reaches back
        // 172,800,000 ms from now.
        if (programme.start < 0L ||
            programme.end <= programme.start ||
            now < 0L ||
            entry.archiveDays <= 0 ||
            template.isBlank() ||
            programme.end > now ||
            programme.start < now - entry.archiveDays * 86_400_000L
        ) return null
        val startSeconds = programme.start / 1000
        val endSeconds = programme.end / 1000
        val durationSeconds = (programme.end - programme.start) / 1000
        val resolved = template
            .replace("{utc}", startSeconds.toString())
            .replace("{utcend}", endSeconds.toString())
            .replace("{duration}", durationSeconds.toString())
        // Unknown placeholders left in the template make the URL unusable.
        if (resolved.contains('{') || resolved.contains('}')) return null
        // URI parse errors become null through runCatching. An omitted port reads as -1, so an
        // explicit :80 does not match a URL with no port.
        return runCatching {
            val source = URI(entry.url)
            val archive = URI(resolved)
            // The archive must be served over http(s) from the same host and port as the stream.
            val safeScheme = archive.scheme in listOf("http", "https")
            val sameAuthority = archive.host == source.host && archive.port == source.port
            if (safeScheme && sameAuthority) resolved else null
        }.getOrNull()
    }
}
