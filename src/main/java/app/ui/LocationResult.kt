package app.ui

import com.valvitix.direct.R

internal data class LocationResult(val message: Int, val locations: List<Location>) {
    /**
     * Given only locations, the message defaults to the vpn_trial_missing string resource.
     */
    constructor(locations: List<Location>) : this(R.string.vpn_trial_missing, locations)

    // Hash and text list the locations before the message.
    override fun hashCode(): Int = locations.hashCode() * 31 + message.hashCode()

    override fun toString(): String = "LocationResult(locations=$locations, message=$message)"
}
