package app.net

import java.io.IOException

/** A list request kept being redirected. The import shows import_redirect_loop. */
class RedirectLoopException : IOException()
