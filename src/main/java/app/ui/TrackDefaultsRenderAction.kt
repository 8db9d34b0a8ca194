/*
 * Captures the arguments for PlaybackSettingsActivity.render so the call can be handed around as a
 * () -> Unit. Each invoke repeats the render with the same captured lists and selection reference.
 */
package app.ui

import dev.valvitix.prototype.PlaybackSettingsActivity
import kotlin.jvm.internal.Ref

internal class TrackDefaultsRenderAction(
    private val index: Int,
    private val onSelected: () -> Unit,
    private val activity: PlaybackSettingsActivity,
    private val trackKey: String,
    private val defaults: List<*>,
    private val tracks: List<*>,
    private val selectedRef: Ref.ObjectRef<*>,
) : () -> Unit {
    override fun invoke() {
        PlaybackSettingsActivity.render(index, onSelected, activity, trackKey, defaults, tracks, selectedRef)
    }
}
