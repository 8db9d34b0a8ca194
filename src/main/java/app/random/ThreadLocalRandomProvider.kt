/*
 * Hands out whichever Random randomHolder currently holds on each call.
 */
package app.random

import java.util.Random

class ThreadLocalRandomProvider : RandomProvider() {
  @JvmField val randomHolder: ChannelRef = ChannelRef(0)

  override fun currentRandom(): Random = randomHolder.get()
}
