package app.ui

/**
 * An invitation to share another owner's VPN access (AppHelpers.parseSubscriptionInfo): its id,
 * who sent it and the name of the share.
 */
data class PendingInvitation(val id: String, val inviter: String, val shareName: String)
