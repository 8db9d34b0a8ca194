package app.sync

/**
 * A pairing session as ActivityTaskCoroutine creates it: its id (32 hex characters), the read
 * token that ApiEndpoint sends as the Bearer token for read, ack and cancel, and the write token
 * that the connect page receives with the id (PairingFlow).
 */
class Credentials(val id: String, val token: String, val write: String)
