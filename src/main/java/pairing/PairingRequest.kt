package pairing

/**
 * What a pairing transfer asks the user to accept: the kind of list ("m3u", "xtream" or "file")
 * and the name shown for it, the host of a list address or the name of a file. The host is null
 * when the address has none.
 */
data class PairingRequest(val kind: String, val sourceName: String?)
