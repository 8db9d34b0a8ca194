package app.listpin

/** Reads the wall clock. */
object CurrentTimeMillisFunction : () -> Long {
    /**
     * Milliseconds since the epoch. The value can jump when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
