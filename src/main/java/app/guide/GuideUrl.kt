package app.guide

import app.home.SourceConfig
import app.iptv.XtreamEndpoints

/**
 * The guide address a source offers by itself: an Xtream server serves its XMLTV guide as
 * xmltv.php beside player_api.php, with the same credentials. Other kinds name none, so null.
 */
fun guideUrlFor(source: SourceConfig): String? {
    if (source.kind != "xtream") return null
    val endpoints = XtreamEndpoints(source.address, source.username, source.password, 0)
    return "${endpoints.baseUrl}/xmltv.php?username=${XtreamEndpoints.urlEncode(endpoints.username)}&password=${XtreamEndpoints.urlEncode(endpoints.password)}"
}
