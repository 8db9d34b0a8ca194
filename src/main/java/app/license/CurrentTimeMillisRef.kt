/*
 * Singleton function returning System.currentTimeMillis wherever a () -> Long clock is expected.
 */
package app.license

object CurrentTimeMillisRef : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
