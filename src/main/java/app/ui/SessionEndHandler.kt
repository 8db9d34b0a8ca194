/*
 * When a session ends, posts a recovery event for it, unless the session is no longer current or
 * it ended voluntarily.
 */
package app.ui

class SessionEndHandler(
    val sessionId: Long,
    val label: String?
) : Function1<DisconnectReason, Unit> {

    override fun invoke(endReason: DisconnectReason) {
        val manager = VpnManager.sessionManager
        // The currency check, the clearing of waitToken and the send all happen under one lock,
        // and trySend never suspends while the lock is held.
        synchronized(manager) {
            if (!manager.isTokenCurrent(sessionId) || endReason == DisconnectReason.Voluntary) {
                return
            }
            manager.waitToken = 0L
            manager.channel.trySend(
                OperationEvent(
                    sessionId,
                    VpnRecoveryHint(
                        // 4 was the default-argument mask: the reason is given, the delay is 0.
                        reason = if (endReason == DisconnectReason.AuthRejected) "auth" else "dropped",
                    ),
                    label
                )
            )
        }
    }
}
