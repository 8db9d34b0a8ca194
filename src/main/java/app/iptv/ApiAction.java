/*
 * Lists the API requests, each paired with an action string. The two info requests also carry the
 * name of an id parameter, and AUTHENTICATE carries neither.
 */
package app.iptv;

public enum ApiAction {
    AUTHENTICATE(null, null),
    LIVE_CATEGORIES("get_live_categories", null),
    LIVE_STREAMS("get_live_streams", null),
    MOVIE_CATEGORIES("get_vod_categories", null),
    MOVIE_STREAMS("get_vod_streams", null),
    MOVIE_INFO("get_vod_info", "vod_id"),
    SERIES_CATEGORIES("get_series_categories", null),
    SERIES("get_series", null),
    SERIES_INFO("get_series_info", "series_id");
    public final String action;
    public final String param;

    ApiAction(String action, String param) {
        this.action = action;
        this.param = param;
    }

}
