package app.listeners

/**
 * A button action that does nothing. Screens pass it to DialogViews.createButton when they set the
 * button's real click listener right afterwards; [id] only tells the places apart.
 */
class IntegerAction(val id: Int) : () -> Unit {
    override fun invoke() {
    }
}
