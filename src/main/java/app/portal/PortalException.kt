package app.portal

import java.io.IOException

/** A portal.example request that the server answered with a status outside 200-299. */
class PortalException(message: String) : IOException(message)
