package dev.valvitix.prototype

/**
 * Where the licence lives: LicenseSync posts license.php to this host through ManagementClient.
 */
object LicenseEndpoints {
    const val BASE_URL = "https://management.example"
}
