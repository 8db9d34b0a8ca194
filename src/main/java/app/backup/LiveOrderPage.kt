/*
 * Bundles one ChannelPage with its source, generation, list, categories and customized flag.
 */
package app.backup

data class LiveOrderPage(
    val sourceId: String,
    val generation: String,
    val listName: String?,
    val category: String?,
    val categories: List<String>,
    val page: ChannelPage,
    val customized: Boolean
)
