package app.ui

/**
 * How the VPN access is shared, as the location picker's notice shows it: the device that holds
 * the connection (null when none is named), whether that is this device, whether it is in use,
 * and how many devices share the access out of how many allowed.
 */
data class VpnShareInfo(
    val deviceName: String?,
    val ownDevice: Boolean,
    val active: Boolean,
    val shared: Boolean,
    val deviceCount: Int,
    val deviceLimit: Int,
    // The share invitations waiting for this device, and the names of the devices in use
    // (AppHelpers.parseSubscriptionInfo).
    val invitations: List<PendingInvitation> = emptyList(),
    val deviceNames: List<String> = emptyList(),
)
