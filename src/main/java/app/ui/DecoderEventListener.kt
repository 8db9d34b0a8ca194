package app.ui

/**
 * Player event listener that records the names of the active decoders.
 *
 * @param owner StringPair reference to store decoder names
 */
class DecoderEventListener(
    val owner: StringPair,
) : d1.b_2 {
    /**
     * f clears the audio name, and k clears the video name.
     */
    override fun f(eventTime: d1.a_2, decoderCounters: c1.c_2) {
        owner.audioDecoderName = null
    }

    override fun g(eventTime: d1.a_2, decoderName: String) {
        owner.videoDecoderName = decoderName
    }

    override fun h(eventTime: d1.a_2, decoderName: String) {
        // Cleared only if the name still matches, so a newer decoder recorded in between is kept.
        if (owner.audioDecoderName == decoderName) {
            owner.audioDecoderName = null
        }
    }

    override fun i(eventTime: d1.a_2, decoderName: String) {
        if (owner.videoDecoderName == decoderName) {
            owner.videoDecoderName = null
        }
    }

    override fun j(eventTime: d1.a_2, decoderName: String) {
        owner.audioDecoderName = decoderName
    }

    override fun k(eventTime: d1.a_2, decoderCounters: c1.c_2) {
        owner.videoDecoderName = null
    }

    /**
     * n resets both names at once.
     */
    override fun n(eventTime: d1.a_2) {
        owner.videoDecoderName = null
        owner.audioDecoderName = null
    }
}
