package app.player

/**
 * The live channels played last, shared by every player screen of the process. Callers lock on it
 * and read the fields right after remember(), so the three values belong together.
 */
class LiveChannelMemory {
    var generation: String? = null
        private set
    var currentChannelId: Long? = null
        private set
    var previousChannelId: Long? = null
        private set

    /**
     * Makes channelId current; the channel that was current becomes the previous one. Playing the
     * current channel again changes nothing, and a new source generation forgets the previous
     * channel, since its id may name another entry after a reload.
     */
    fun remember(channelId: Long, generation: String) {
        if (generation != this.generation) {
            this.generation = generation
            previousChannelId = null
        } else if (channelId != currentChannelId) {
            previousChannelId = currentChannelId
        }
        currentChannelId = channelId
    }
}
