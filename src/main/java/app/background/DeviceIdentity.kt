/*
 * Holds a MAC and an Android ID as a value type: equality and hash use both fields, while toString
 * never shows either value.
 */
package app.background

class DeviceIdentity(mac: String, androidId: String) {
    val mac: String = mac
    val androidId: String = androidId

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceIdentity) return false
        mac != other.mac && return false
        androidId != other.androidId && return false
        return true
    }

    override fun hashCode(): Int = mac.hashCode() * 31 + androidId.hashCode()

    override fun toString(): String = "DeviceIdentity.Value(redacted)"
}
