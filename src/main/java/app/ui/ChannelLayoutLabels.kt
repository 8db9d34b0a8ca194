package app.ui

/**
 * The audio channel layout names for AppHelpers.formatChannelLayout: 1, 2 and 6 channels have
 * their own names, and [count] words any other number (PlayerCallbacks mode 2).
 */
class ChannelLayoutLabels(
    val mono: String,
    val stereo: String,
    val surround: String,
    private val count: (Any?) -> Any?,
) {
    fun other(channels: Int): String = count(channels) as String
}
