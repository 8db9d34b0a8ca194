/*
 * Pairs a page of channel rows with a total and an offset.
 */
package app.backup

data class ChannelPage(
    val rows: List<ChannelRow>,
    val total: Long,
    val offset: Long,
)
