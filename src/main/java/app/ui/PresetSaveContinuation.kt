/*
 * Suspend function object that forwards its three arguments, after the two stored values, to
 * ContentLoader.probeSource and returns the result.
 */
package app.ui

class PresetSaveContinuation(
    val playlistId: ContentLoader,
    val playlistLookup: String
) : suspend (String, String, Boolean) -> Any? {
    override suspend fun invoke(name: String, value2: String, value3: Boolean): Any? =
        ContentLoader.probeSource(playlistId, playlistLookup, name, value2, value3)
}
