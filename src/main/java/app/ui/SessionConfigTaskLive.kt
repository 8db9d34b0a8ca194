package app.ui

// The live part of SessionConfigTask.kt: fetchGuide, which guideFetchCase (GuideCoroutineLive.kt)
// calls. SessionConfigTask.kt stays as it came, out of the build; its other members have no
// caller and name another version's classes.

import app.home.SourceChannel
import app.home.SourceConfig
import dev.valvitix.prototype.GuideActivity
import kotlin.coroutines.coroutineContext

class SessionConfigTask {
    suspend fun fetchGuide(
        activity: GuideActivity,
        expected: Pair<*, *>?,
        source: SourceConfig?,
        url: String,
        guide: SourceChannel
    ): Long {
        val context = coroutineContext
        val channel = activity.getGrnApplication().repository.loadPair(activity.intent.getLongExtra("channel_id", -1L))
        // This throws IllegalStateException if the channel, generation or source changed after
        // expected was captured. A missing channel_id extra looks up -1.
        check(
            channel == expected &&
                activity.getGrnApplication().repository.currentGeneration() == expected?.first &&
                activity.getGrnApplication().repository.activeSource(false) == source
        )
        val loader = activity.getGrnApplication().guideSync
        return loader.importGuideFromUrl(url, guide.scope, ContextCallback(19, context))
    }
}
