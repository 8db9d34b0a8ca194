package app.ui

import app.home.SourceChannel
import app.home.SourceConfig
import app.iptv.ApiAction
import app.iptv.NetworkSource
import app.iptv.TitleDetails
import app.iptv.XtreamEndpoints
import app.iptv.XtreamFetcher
import app.serialization.IndexedFunction
import app.ui.categories.TaggedHolder
import kotlin.coroutines.CoroutineContext

/**
 * Pairs a channel with its source config; the source may be null.
 */
data class Selection(
    val source: SourceConfig?,
    val item: SourceChannel
) {
    /**
     * The title's details from the Xtream get_vod_info or get_series_info answer
     * (TaskRunner.loadTitleDetails shows them). Non-xtream or missing sources yield null rather
     * than an error; cancelling [context] stops the request and the parsing.
     */
    fun loadDetails(context: CoroutineContext): TitleDetails? {
        val config = source
        if (config == null || config.kind != "xtream") return null
        val account = NetworkSource("xtream", config.address, config.username, config.password)
        val kind = item.kind
        require(kind == "movie" || kind == "series")
        // The stable id ends in "movie:<number>" or "series:<number>", as ContentListParser writes
        // it; the number must be all digits.
        val identity = item.externalId.substringAfterLast('|')
        val id = identity.substringAfterLast(':', identity)
        require(Regex("[0-9]+").matches(id))
        val action = if (kind == "movie") ApiAction.MOVIE_INFO else ApiAction.SERIES_INFO
        val checker = JobInvoker(0, context)
        return XtreamFetcher.execute(
            XtreamEndpoints(account.address, account.username, account.password, 0),
            TaggedHolder(account, action, id),
            checker::invoke,
            IndexedFunction(7, checker),
        ) as TitleDetails?
    }
}
