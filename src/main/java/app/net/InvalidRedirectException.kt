package app.net

import java.io.IOException

/** A list request was redirected to an address that is not http(s). The import shows import_redirect_invalid. */
class InvalidRedirectException : IOException()
