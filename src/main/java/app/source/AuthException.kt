package app.source

/**
 * The list's provider refused the account: Xtream's player_api.php answered without an accepted
 * user_info.auth, or with an expired, banned or disabled status. The import shows
 * xtream_auth_failed for it.
 */
class AuthException(message: String) : Exception(message)
