package app.guide

import java.io.IOException

/**
 * The guide server answered outside 200..299 (GuideDatabase.importGuide); GuideActivity shows the
 * code with guide_http_failure.
 */
class HttpStatusException(val statusCode: Int) : IOException("Guide request failed: HTTP $statusCode")
