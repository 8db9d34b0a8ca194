package app.ui

import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * Player event listener that records the names of the active decoders.
 *
 * @param owner StringPair reference to store decoder names
 */
class DecoderEventListener(
    val owner: StringPair,
) : AnalyticsListener {
    /**
     * onAudioDisabled clears the audio name, and onVideoDisabled clears the video name.
     */
    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        owner.audioDecoderName = null
    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        owner.videoDecoderName = decoderName
    }

    override fun onAudioDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        // Cleared only if the name still matches, so a newer decoder recorded in between is kept.
        if (owner.audioDecoderName == decoderName) {
            owner.audioDecoderName = null
        }
    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        if (owner.videoDecoderName == decoderName) {
            owner.videoDecoderName = null
        }
    }

    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        owner.audioDecoderName = decoderName
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        owner.videoDecoderName = null
    }

    /**
     * onPlayerReleased resets both names at once.
     */
    override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
        owner.videoDecoderName = null
        owner.audioDecoderName = null
    }
}

/** The video decoder's name, kept in the pair's key slot; null while none is initialised. */
var StringPair.videoDecoderName: String?
    get() = key
    set(value) {
        key = value
    }

/** The audio decoder's name, kept in the pair's value slot; null while none is initialised. */
var StringPair.audioDecoderName: String?
    get() = this.value
    set(value) {
        this.value = value
    }
