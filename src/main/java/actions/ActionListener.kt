package actions

/**
 * A click action that hands its bound argument to its handler; LandingView's section buttons pass
 * their kind (29) to the section handler.
 */
class ActionListener(
    val kind: Int,
    val handler: (Any?) -> Any?,
    val argument: Any?,
) : () -> Any? {
    override fun invoke(): Any? = handler(argument)
}
