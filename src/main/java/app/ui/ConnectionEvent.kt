package app.ui

import com.valvitix.direct.R

/**
 * The regions the VPN location picker groups countries by, in the order the picker lists them
 * (a TreeMap keyed by region keeps this order). countryCodes holds the ISO 3166 codes of a region,
 * one space apart; a country in none of them falls under OTHER.
 */
enum class ConnectionEvent(val titleRes: Int, val countryCodes: String) {
    EUROPE(
        R.string.vpn_region_europe,
        "AD AL AT BA BE BG BY CH CY CZ DE DK EE ES FI FO FR GB GI GR HR HU IE IM IS IT LI LT LU LV MC MD ME MK MT NL NO PL PT RO RS RU SE SI SK SM UA VA",
    ),
    AMERICAS(
        R.string.vpn_region_americas,
        "AR BO BR BS CA CL CO CR CU DO EC GT HN HT JM MX NI PA PE PR PY SV TT US UY VE",
    ),
    ASIA_PACIFIC(
        R.string.vpn_region_asia_pacific,
        "AU BD CN HK ID IN JP KH KR KZ LK MM MN MY NP NZ PH PK SG TH TW UZ VN",
    ),
    MIDDLE_EAST_AFRICA(
        R.string.vpn_region_middle_east_africa,
        "AE BH DZ EG GH IL IQ JO KE KW LB MA NG OM QA SA TN TR ZA",
    ),
    OTHER(R.string.vpn_trial_other, ""),
}
